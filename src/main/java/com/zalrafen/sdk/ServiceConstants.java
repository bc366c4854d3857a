/*
 * Gathers the constants shared with the service: Intent action strings, a package name, numeric
 * result, operation and close reason codes, and string keys for callback result data. The private
 * constructor prevents instances. Several groups reuse the names of enums in Biometrics, such as
 * the fingerprint scanner types, scan types, FMD formats and eye selections.
 */
package com.zalrafen.sdk;

/**
 * This class contains constants that are used by the service.
 */
public final class ServiceConstants {

    /**
     * The Intent action that must be used when binding to the service.
     */
    public static final String CREDENCE_SERVICE = "com.zalrafen.service.SERVICE";

    /**
     * The Intent action that must be used when capturing images with the
     * camera.
     */
    public static final String CREDENCE_IMAGE_CAPTURE = "com.zalrafen.camera.IMAGE_CAPTURE";

    /**
     * The Intent action that must be used when connecting to Algorithms
     * Service.
     */
    public static final String ALGORITHMS_SERVICE = "com.zalrafen.algorithms.SERVICE";

    /**
     * Equals the prefix of the ALGORITHMS_SERVICE action string.
     */
    public static final String ALGORITHMS_PACKAGE = "com.zalrafen.algorithms";

    // ////////////////////////////////////////////////////////////
    // RESULT CODES
    // ////////////////////////////////////////////////////////////

    /** Operation was successful */
    public static final int RESULT_OK = 1;
    /** Operation failed */
    public static final int RESULT_FAIL = 2;
    /** Operation is incomplete */
    public static final int RESULT_INTERMEDIATE = 3;

    /** Can Key provided by user */
    public static final int RESULT_INTERMEDIATE_CAN_READ = 4;
    /** Basic Access Control (BAC) is complete */
    public static final int RESULT_INTERMEDIATE_BAC_DONE = 5;
    /** (DG1) Machine Readable Zone (MRZ) is read */
    public static final int RESULT_INTERMEDIATE_DGI_1 = 6;
    /** (DG2) Portrait (possibly) read */
    public static final int RESULT_INTERMEDIATE_DGI_2 = 7;
    /** (DG11) Ancillary Personal Data (name, address, phone) read */
    public static final int RESULT_INTERMEDIATE_DGI_11 = 8;
    /** (DG12) Ancillary Document Data (IssueDate, IssueAuthority) read */
    public static final int RESULT_INTERMEDIATE_DGI_12 = 9;
    /** (DG3) Any Fingerprints read */
    public static final int RESULT_INTERMEDIATE_DGI_3 = 10;
    /** (DG7) Signature image read */
    public static final int RESULT_INTERMEDIATE_DGI_7 = 11;
    /** Extended Access Control (EAC) is complete */
    public static final int RESULT_INTERMEDIATE_EAC = 12;

    // ////////////////////////////////////////////////////////////
    // OPERATION CODES
    // ////////////////////////////////////////////////////////////
    public static final int GET_CONFIGURATION = 1;
    /**
     * Operation codes run from 1 to 40 with no gaps, so they overlap the result codes; 1 is both
     * GET_CONFIGURATION and RESULT_OK, and a bare int only has meaning once the reader knows which
     * kind it is.
     */
    public static final int READ_CARD = 2;
    public static final int WRITE_CARD = 3;
    public static final int GRAB_FINGERPRINT = 4;
    public static final int CAPTURE_IRISES = 5;
    public static final int CONVERT_WSQ = 6;
    public static final int CONVERT_KIND7 = 7;
    public static final int GET_FACE_QUALITY = 8;
    public static final int GET_FINGER_QUALITY = 9;
    public static final int FACE_CAMERA_PREVIEW = 10;
    public static final int FACE_CAMERA_CAPTURE = 11;
    public static final int CARD_COMMAND = 12;
    public static final int CHECK_ALGORITHM_LICENSES = 13;
    public static final int CONVERT_JPEG = 14;
    public static final int ENABLE_FILE_ACCESS_OVER_USB = 15;
    public static final int CONVERT_FMD = 16;
    public static final int COMPARE_FMD = 17;
    public static final int READ_NFC = 18;
    public static final int NFC_STATUS_UPDATE = 19;
    public static final int ENROLL_BIOMETRICS = 20;
    public static final int MATCH_BIOMETRICS = 21;
    public static final int CARD_STATUS_CHANGE = 22;
    public static final int GET_CARD_STATUS = 23;
    public static final int CARD_OPEN_COMMAND = 24;
    public static final int CAMERA_FLASH_CONTROL = 25;
    public static final int READ_MRZ = 26;
    public static final int CARD_CLOSE_COMMAND = 27;
    public static final int GET_PREFERENCES = 28;
    public static final int SET_PREFERENCES = 29;
    public static final int OPEN_MRZ = 30;
    public static final int CLOSE_MRZ = 31;
    public static final int EPASS_CARD_OPEN = 32;
    public static final int EPASS_CARD_COMMAND = 33;
    public static final int EPASS_CARD_CLOSE = 34;
    public static final int MRZ_STATUS_CHANGE = 35;
    public static final int CLOSE_FINGERPRINT = 36;
    public static final int SCARD_STATUS_CHANGE = 37;
    public static final int ICAO_READER_OPEN = 38;
    public static final int ICAO_READER_READ = 39;
    public static final int ICAO_READER_CLOSE = 40;

    // ////////////////////////////////////////////////////////////
    // CLOSE REASON CODES
    // ////////////////////////////////////////////////////////////

    public static final int SYSTEM_NORMAL = 94;
    /**
     * Close reasons use 94 to 99, above every operation and result code here, so they cannot
     * collide with them. TIMED_OUT, SCREEN_OFF and SYSTEM_OFF echo Biometrics.CloseReasonCode
     * names, while ON_PAUSE and CANCEL_CAPTURE have no enum counterpart there.
     */
    public static final int TIMED_OUT = 95;
    public static final int SCREEN_OFF = 96;
    public static final int SYSTEM_OFF = 97;
    public static final int ON_PAUSE = 98;
    public static final int CANCEL_CAPTURE = 99;

    // ////////////////////////////////////////////////////////////
    // Keys for callback result data
    // ////////////////////////////////////////////////////////////

    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    /**
     * Together with DOCUMENT_NUMBER and DATE_OF_BIRTH, these key names line up with the docNumber,
     * dob and expiry arguments of readICAODocument.
     */
    public static final String EXPIRATION = "EXPIRATION";
    public static final String DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String ICAO_DATA = "ICAO_DATA";
    public static final String ICAO_STATUS_STRING = "ICAO_STATUS_STRING";
    /**
     * Names match the versionName and versionCode arguments of onInitialized.
     */
    public static final String VERSION_NAME = "VERSION_NAME";
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    /**
     * FINGERPRINT_SCANNER names presence and FINGERPRINT_SCANNER_TYPE names the model; the model
     * strings are NONE through FAP45 below.
     */
    public static final String FINGERPRINT_SCANNER = "FINGERPRINT_SCANNER";
    public static final String FINGERPRINT_SCANNER_TYPE = "FINGERPRINT_SCANNER_TYPE";
    public static final String CARD_READER = "CARD_READER";
    public static final String FACE_CAMERA = "FACE_CAMERA";
    public static final String IRIS_SCANNER = "IRIS_SCANNER";
    public static final String USB_CAMERA = "USB_CAMERA";
    public static final String USB_FILE_ACCESS = "USB_FILE_ACCESS";
    public static final String FMD_MATCHER = "FMD_MATCHER";
    public static final String NFC_CARD = "NFC_CARD";
    public static final String MRZ_READER = "MRZ_READER";
    public static final String EPASSPORT_READER = "EPASSPORT_READER";
    public static final String FACE_FILEPATH = "FACE_FILEPATH";
    public static final String FACE_JPEG = "FACE_JPEG";
    public static final String FACE_PNG = "FACE_PNG";
    public static final String FACE_QUALITY = "FACE_QUALITY";
    public static final String USE_FLASH = "USE_FLASH";
    /**
     * Same names as the FingerprintScannerType values, with each value equal to its name.
     */
    public static final String NONE = "NONE";
    public static final String FAP10 = "FAP10";
    public static final String FAP20 = "FAP20";
    public static final String FAP30 = "FAP30";
    public static final String FAP45 = "FAP45";
    /**
     * Same names as the ScanType values, listed in a different order.
     */
    public static final String SINGLE_FINGER = "SINGLE_FINGER";
    public static final String TWO_FINGERS = "TWO_FINGERS";
    public static final String TWO_FINGERS_SPLIT = "TWO_FINGERS_SPLIT";
    public static final String ROLL_SINGLE_FINGER = "ROLL_SINGLE_FINGER";

    /**
     * These FP_ keys mirror the arguments of OnFingerprintGrabbedFullListener: the whole capture
     * plus finger1 and finger2 for the bitmap, file path and ISO data, and FP_HINT for the hint.
     */
    public static final String FP_BITMAP = "FP_BITMAP";
    public static final String FP_BITMAP_FINGER1 = "FP_BITMAP_FINGER1";
    public static final String FP_BITMAP_FINGER2 = "FP_BITMAP_FINGER2";
    public static final String FP_FILEPATH = "FP_FILEPATH";
    public static final String FP_FINGER1_FILEPATH = "FP_FINGER1_FILEPATH";
    public static final String FP_FINGER2_FILEPATH = "FP_FINGER2_FILEPATH";
    public static final String FP_ISO = "FP_ISO";
    public static final String FP_ISO_FINGER1 = "FP_ISO_FINGER1";
    public static final String FP_ISO_FINGER2 = "FP_ISO_FINGER2";
    public static final String FP_HINT = "FP_HINT";
    public static final String WSQ_FILEPATH = "WSQ_FILEPATH";
    /**
     * Names the float bitrate that convertToWsq takes.
     */
    public static final String WSQ_BITRATE = "WSQ_BITRATE";
    public static final String FINGER_QUALITY = "FINGER_QUALITY";
    /**
     * These keys follow convertToFmd and compareFmd: the template, its format, the two templates
     * to compare and the resulting score.
     */
    public static final String FP_FMD = "FP_FMD";
    public static final String FP_FORMAT = "FP_FORMAT";
    public static final String FMD_DATA_1 = "FMD_DATA_1";
    public static final String FMD_DATA_2 = "FMD_DATA_2";
    public static final String FP_SCORE = "FP_SCORE";
    /**
     * Equal to the FmdFormat names.
     */
    public static final String ANSI_378_2004 = "ANSI_378_2004";
    public static final String ISO_19794_2_2005 = "ISO_19794_2_2005";
    /**
     * One declaration defines all the remaining keys, and the eye selection strings match the
     * EyeSelection names. Most values equal their names, but not all: SUBJECT_NAME, SUBJECT_ID and
     * STATUS_STRING hold values with spaces, the GPS, match and face image keys drop the SUBJECT
     * prefix, and MR_CURRENT_STATUS holds MRZ_CURRENT_STATUS. Code must therefore use the
     * constants and never rebuild a key from its name.
     */
    public static final String BOTH_EYES = "BOTH_EYES",
            LEFT_EYE = "LEFT_EYE",
            RIGHT_EYE = "RIGHT_EYE",
            IRIS_LEFT_BITMAP = "IRIS_LEFT_BITMAP",
            IRIS_RIGHT_BITMAP = "IRIS_RIGHT_BITMAP",
            IRIS_LEFT_FILEPATH = "IRIS_LEFT_FILEPATH",
            IRIS_RIGHT_FILEPATH = "IRIS_RIGHT_FILEPATH",
            IRIS_STATUS = "IRIS_STATUS",
            IRIS_QUALITY_LEFT = "IRIS_QUALITY_LEFT",
            IRIS_QUALITY_RIGHT = "IRIS_QUALITY_RIGHT",
            KIND7_LEFT_FILEPATH = "KIND7_LEFT_FILEPATH",
            KIND7_RIGHT_FILEPATH = "KIND7_RIGHT_FILEPATH",
            APDU = "APDU",
            PROTOCOL_T0_T1 = "PROTOCOL_T0_T1",
            NFC_DATA = "NFC_DATA",
            NFC_STATUS_STRING = "NFC_STATUS_STRING",

            SUBJECT_NAME = "SUBJECT NAME",
            SUBJECT_ID = "SUBJECT ID",
            STATUS_STRING = "STATUS STRING",
            SUBJECT_GPS = "GPS",
            SUBJECT_FPMATCH = "FPMATCH",
            SUBJECT_IRISMATCH = "IRISMATCH",
            SUBJECT_FACEMATCH = "FACEMATCH",
            SUBJECT_FACEIMAGE = "FACEIMAGE",

            CARD_PREVIOUS_STATUS = "CARD_PREVIOUS_STATUS",
            CARD_CURRENT_STATUS = "CARD_CURRENT_STATUS",
            CARD_ATR = "CARD_ATR",

            FLASH_STATE = "FLASH_STATE",
            MRZ_STATUS_STRING = "MRZ_STATUS_STRING",
            MRZ_DATA_RAW_STRING = "MRZ_DATA_RAW_STRING",
            MRZ_DATA_RAW_BYTES = "MRZ_DATA_RAW_BYTES",
            MRZ_DATA_PARSED_STRING = "MRZ_DATA_PARSED_STRING",

            MRZ_PREVIOUS_STATUS = "MRZ_PREVIOUS_STATUS",
            MR_CURRENT_STATUS = "MRZ_CURRENT_STATUS",

            PREFERENCES_KEY = "PREFERENCES_KEY",
            PREFERENCES_VALUE = "PREFERENCES_VALUE";

    /**
     * Private, disabled constructor.
     */
    private ServiceConstants() {
    }
}
