package com.zalrafen.biometrics;

/**
 * Class containing iris quality results.
 */
public class IrisQuality {

    /**
     * Overall quality.
     */
    public int overallQuality;

    /**
     * Contrast.
     */
    public int contrast;

    /**
     * Sharpness.
     */
    public int sharpness;

    /**
     * Iris image width in pixels.
     */
    public int width;

    /**
     * Iris image height in pixels.
     */
    public int height;

    /**
     * Reads each slot through the index constants below, so the array must hold at least
     * NUM_ELEMENTS (5) entries.
     */
    public static IrisQuality fromArray(int[] values) {
        IrisQuality quality = new IrisQuality();

        quality.overallQuality = values[iOVERALL_QUALITY];
        quality.contrast = values[iCONTRAST];
        quality.sharpness = values[iSHARPNESS];
        quality.width = values[iWIDTH];
        quality.height = values[iHEIGHT];

        return quality;
    }

    /**
     * Slot layout read by fromArray: five slots, 0 through 4.
     */
    public static final int NUM_ELEMENTS = 5;
    public static final int iOVERALL_QUALITY = 0;
    public static final int iCONTRAST = 1;
    public static final int iSHARPNESS = 2;
    public static final int iWIDTH = 3;
    public static final int iHEIGHT = 4;
}
