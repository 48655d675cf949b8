package com.wellebex.servicegmu;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * The offline-package folders in the app's sandbox.
 */
public class Constant {
    public static final String LightStreamDirectory = GmuUtils.getSandBoxPathNoSlash();
    /** Where a diff zip is unpacked. */
    public static final String StreamDiffDirectory = LightStreamDirectory + "/streamdiff";
    /** Siblings named with a suffix, e.g. streamdifftemp_abc_1.0.2, where the new version is built. */
    public static final String StreamDiffTempDirectory = LightStreamDirectory + "/streamdifftemp";
}
