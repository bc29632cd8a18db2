package com.ixmezo.bcreign.lib.enums;

/**
 * The possible modes when the pod is at boot.
 */
public enum BootMode {
    /**
     * This is ordinal 0. Reordering the constants changes every ordinal.
     */
    BOOT_MODE_UNKNOWN,
    BOOT_MODE_APP,
    BOOT_MODE_OTAU
}
