/*
 * Describes the voice-input callout for the guide-view library. It uses the same anchor, fit
 * position and offsets as the scan-input component; only the inflated layout, guide_voice_input,
 * differs.
 */
package com.bratator.courier.widget.guide

import android.view.LayoutInflater
import android.view.View

import com.binioter.guideview.Component
import com.bratator.courier.R

class VoiceInputComponent : Component {
    override fun getView(inflater: LayoutInflater): View {
        // Inflated with a null parent, so the root's layout params are not applied from a
        // container.
        return inflater.inflate(R.layout.guide_voice_input, null)
    }

    override fun getAnchor(): Int {
        return Component.ANCHOR_BOTTOM
    }
    override fun getFitPosition(): Int {
        return 48
    }

    override fun getXOffset(): Int {
        return -5
    }

    override fun getYOffset(): Int {
        return 0
    }
}
