/*
 * Holds an audio type paired with a voice id, and compares instances by both. isEqualTo and equals
 * give the same answer for any two instances, and hashCode uses the same two fields, so equal
 * objects hash alike in hash-based collections.
 */
package com.daltedex.telecom.actionmanager.playback;

import android.text.TextUtils;

public class LocalAudioInfo {

    /**
     * Both fields are public and mutable; changing either after the object is put in a hash-based
     * collection changes its hash code.
     */
    public LocalAudioType localAudioType;

    public String voiceId;

    public LocalAudioInfo(LocalAudioType localAudioType, String voiceId) {
        this.localAudioType = localAudioType;
        this.voiceId = voiceId;
    }

    /**
     * Null-safe on both sides: a null argument gives false, and two null voice ids count as equal.
     */
    public boolean isEqualTo(LocalAudioInfo localAudioInfo) {
        return localAudioInfo != null && localAudioInfo.localAudioType == localAudioType && TextUtils.equals(localAudioInfo.voiceId, voiceId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof LocalAudioInfo)) {
            return false;
        }

        LocalAudioInfo that = (LocalAudioInfo) o;

        if (localAudioType != that.localAudioType) {
            return false;
        }
        return voiceId != null ? voiceId.equals(that.voiceId) : that.voiceId == null;

    }

    @Override
    public int hashCode() {
        int result = localAudioType != null ? localAudioType.hashCode() : 0;
        // Standard 31-multiplier combination; a null type or voice id contributes 0.
        result = 31 * result + (voiceId != null ? voiceId.hashCode() : 0);
        return result;
    }
}
