/*
 * Names a channel's acoustic environment; getValue returns the enum name, so renaming a constant
 * changes its config key prefix.
 */
package com.ixtefen.android.vodka.model.unity;

/**
 * Acoustic environment of a channel. COMPLEX applies the server's COMPLEX_AUDIO_* overrides.
 */
public enum ChannelEnvType {
    SIMPLE,
    COMPLEX;

    /** The name, used as the prefix of this environment's server config keys. */
    public String getValue() {
        return name();
    }
}
