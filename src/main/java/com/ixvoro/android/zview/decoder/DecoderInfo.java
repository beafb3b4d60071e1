/*
 * Identifies a decoder by name and version, with equality and hashing based on the joined id
 * string.
 */
package com.ixvoro.android.zview.decoder;

/**
 * 解码器名称与版本; id 由两者决定
 */
public final class DecoderInfo {
    private final String name;
    private final String version;

    public DecoderInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getId() {
        return name + "-" + version;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the joined string, so the name "a-b" with version "c" equals the
        // name "a" with version "b-c".
        return o instanceof DecoderInfo && getId().equals(((DecoderInfo) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
