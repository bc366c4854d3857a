/*
 * Holds finger quality results and converts them to and from a 12-entry String array whose slot
 * positions are fixed by the private index constants at the end of the class. fromArray parses the
 * numeric slots with Integer.parseInt and copies the text slots as they are. toArray writes every
 * field back into the same slot, so a round trip through both keeps every value.
 */
package com.zalrafen.biometrics;

/**
 * Class containing finger quality results.
 */
public class FingerQuality {

    /**
     * Overall quality.
     */
    public int g;

    /**
     * Impression type.
     */
    public String impressionType = "";

    /**
     * Ridge pattern classification.
     */
    public String patternClass = "";

    /**
     * CBEFF product type.
     */
    public int cbeffProductType;

    /**
     * Finger position.
     */
    public String position = "";

    /**
     * Ridge count type.
     */
    public String ridgeCountsType = "";

    /**
     * Fingerprint image width in pixels.
     */
    public int width;

    /**
     * Fingerprint image height in pixels.
     */
    public int height;

    /**
     * Horizontal resolution in Ppi.
     */
    public int horizontalResolution;

    /**
     * Vertical resolution in Ppi.
     */
    public int verticalResolution;

    /**
     * Template quality metric.
     */
    public int templateQuality;

    /**
     * Total size of encoded fingerprint metadata.
     */
    public int formatSize;

    /**
     * values needs at least 12 entries, or an ArrayIndexOutOfBoundsException follows. A
     * non-numeric or null entry in a numeric slot throws NumberFormatException. For example,
     * values[6] = "500" sets width to 500, and entries past index 11 are ignored.
     */
    public static FingerQuality fromArray(String[] values) {
        FingerQuality quality = new FingerQuality();

        quality.g = Integer.parseInt(values[iG]);
        quality.impressionType = values[iIMPRESSION_TYPE];
        quality.patternClass = values[iPATTERN_CLASS];
        quality.cbeffProductType = Integer.parseInt(values[iCBEFF_PRODUCT_TYPE]);
        quality.position = values[iPOSITION];
        quality.ridgeCountsType = values[iRIDGE_COUNTS_TYPE];
        quality.width = Integer.parseInt(values[iWIDTH]);
        quality.height = Integer.parseInt(values[iHEIGHT]);
        quality.horizontalResolution = Integer.parseInt(values[iHORIZONTAL_RESOLUTION]);
        quality.verticalResolution = Integer.parseInt(values[iVERTICAL_RESOLUTION]);
        quality.templateQuality = Integer.parseInt(values[iTEMPLATE_QUALITY]);
        quality.formatSize = Integer.parseInt(values[iFORMAT_SIZE]);

        return quality;
    }

    /**
     * For a freshly built object, the numeric slots hold "0" and the text slots hold "".
     */
    public String[] toArray() {
        String[] values = new String[NUM_ELEMENTS];

        values[iG] = Integer.toString(g);
        values[iIMPRESSION_TYPE] = impressionType;
        values[iPATTERN_CLASS] = patternClass;
        values[iCBEFF_PRODUCT_TYPE] = Integer.toString(cbeffProductType);
        values[iPOSITION] = position;
        values[iRIDGE_COUNTS_TYPE] = ridgeCountsType;
        values[iWIDTH] = Integer.toString(width);
        values[iHEIGHT] = Integer.toString(height);
        values[iHORIZONTAL_RESOLUTION] = Integer.toString(horizontalResolution);
        values[iVERTICAL_RESOLUTION] = Integer.toString(verticalResolution);
        values[iTEMPLATE_QUALITY] = Integer.toString(templateQuality);
        values[iFORMAT_SIZE] = Integer.toString(formatSize);

        return values;
    }

    /**
     * NUM_ELEMENTS must stay one more than the highest index, 11. Static initialisation runs
     * before fromArray or toArray can execute, so declaring these after the methods does not
     * matter.
     */
    private static int NUM_ELEMENTS = 12;
    private static int iG = 0;
    private static int iIMPRESSION_TYPE = 1;
    private static int iPATTERN_CLASS = 2;
    private static int iCBEFF_PRODUCT_TYPE = 3;
    private static int iPOSITION = 4;
    private static int iRIDGE_COUNTS_TYPE = 5;
    private static int iWIDTH = 6;
    private static int iHEIGHT = 7;
    private static int iHORIZONTAL_RESOLUTION = 8;
    private static int iVERTICAL_RESOLUTION = 9;
    private static int iTEMPLATE_QUALITY = 10;
    private static int iFORMAT_SIZE = 11;
}
