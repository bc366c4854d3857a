package com.zalrafen.biometrics;

/**
 * Class containing face quality results.
 */
public class FaceQuality {

    /**
     * Overall quality.
     */
    public double overallQuality;

    /**
     * Brightness.
     */
    public double brightness;

    /**
     * Contrast.
     */
    public double contrast;

    /**
     * Sharpness.
     */
    public double sharpness;

    /**
     * Reads each slot through the index constants below, so the array must hold at least
     * NUM_ELEMENTS (4) entries.
     */
    public static FaceQuality fromArray(double[] values) {
        FaceQuality quality = new FaceQuality();

        quality.overallQuality = values[iOVERALL_QUALITY];
        quality.brightness = values[iBRIGHTNESS];
        quality.contrast = values[iCONTRAST];
        quality.sharpness = values[iSHARPNESS];

        return quality;
    }

    /**
     * Slot layout read by fromArray: four slots, 0 through 3.
     */
    public static final int NUM_ELEMENTS = 4;
    public static final int iOVERALL_QUALITY = 0;
    public static final int iBRIGHTNESS = 1;
    public static final int iCONTRAST = 2;
    public static final int iSHARPNESS = 3;
}
