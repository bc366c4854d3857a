/*
 * Declares the device-feature contract for fingerprint, iris, smart card, NFC, MRZ, ePassport,
 * image conversion, quality checks and biometric-store operations, along with the enums and
 * listener interfaces these operations use. Most operations return void and report their outcome
 * to a listener argument, so results arrive through callbacks such as onCardRead rather than as
 * return values. The PERIPHERAL queries, cameraFlashControl, getProductName and hasFmdMatcher
 * answer directly instead. The card reader, MRZ and ePassport groups each pair an open command,
 * which takes a status listener whose close callback carries a CloseReasonCode, with a close
 * command that takes no arguments.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * This interface must be implemented by any class that provides
 * functionality can be enumerated as an peripheral device feature.
 */
public interface Biometrics {

    /* Close reason codes */
    enum CloseReasonCode {
        /**
         * The reader was closed normally.
         */
        NORMAL,
        /**
         * The reader was closed because it timed out.
         */
        TIMEDOUT,
        /**
         * The reader was closed because the screen was turned off while the reader
         * was open.
         */
        SCREEN_OFF,
        /**
         * The reader was closed because the system shut down.
         */
        SYSTEM_OFF,
    }

    /* Result codes */
    enum ResultCode {
        /**
         * The operation completed with a positive result.
         */
        OK,
        /**
         * The operation completed with a negative result.
         */
        FAIL,
        /**
         * The operation completed with partial results.
         */
        INTERMEDIATE,
    }

    /**
     * Returned by getFingerprintScannerType; each constant name also exists as a string constant
     * in ServiceConstants, where the value equals the name.
     */
    enum FingerprintScannerType {
        NONE,
        FAP10,
        FAP45,
        FAP30,
        FAP20,
    }

    /**
     * Available fingerprint scan types.
     */
    enum ScanType {
        /**
         * Passed to grabFingerprint. ServiceConstants holds string constants with the same four
         * names but lists them in a different order, so the names match but the ordinals do not.
         */
        SINGLE_FINGER,
        TWO_FINGERS,
        ROLL_SINGLE_FINGER,
        TWO_FINGERS_SPLIT,
    }

    /**
     * Iris eye selection
     */
    enum EyeSelection {
        /**
         * Both left and right eye.
         */
        BOTH_EYES,
        /**
         * Only left eye.
         */
        LEFT_EYE,
        /**
         * Only right eye.
         */
        RIGHT_EYE,
    }

    /**
     * Fingerprint minutiae formats.
     */
    enum FmdFormat {
        /**
         * Template format for convertToFmd and compareFmd. compareFmd takes a single format for
         * both byte arrays, so a caller cannot give the two templates different formats.
         */
        ANSI_378_2004,
        ISO_19794_2_2005,
    }

    /**
     * Passed to cardOpenCommand; the open callback carries a ResultCode, and the close callback
     * carries a reason such as TIMEDOUT or SCREEN_OFF.
     */
    interface CardReaderStatusListner {
        void onCardReaderOpen(Biometrics.ResultCode resultCode);
        void onCardReaderClosed(Biometrics.CloseReasonCode closeReasonCode);
    }

    /**
     * Stage reached while reading an ICAO document, delivered through onICAODocumentRead. Apart
     * from NONE, each value matches a RESULT_INTERMEDIATE_ constant in ServiceConstants whose
     * number is the ordinal plus three: CAN_READ has ordinal 1 and its constant is 4, and EAC has
     * ordinal 9 and its constant is 12. DGI_3 and DGI_7 come after DGI_12 in both lists.
     */
    enum ICAOReadIntermediateCode {
        NONE,
        CAN_READ,
        BAC_DONE,
        DGI_1,
        DGI_2,
        DGI_11,
        DGI_12,
        DGI_3,
        DGI_7,
        EAC,
    }

    /**
     * ePassport counterpart of CardReaderStatusListner, passed to ePassportOpenCommand.
     */
    interface EpassportReaderStatusListner {
        void onEpassportReaderOpen(Biometrics.ResultCode resultCode);
        void onEpassportReaderClosed(Biometrics.CloseReasonCode closeReasonCode);
    }

    interface MRZStatusListener {
        void onMRZOpen(Biometrics.ResultCode resultCode);
        void onMRZClose(Biometrics.CloseReasonCode closeReasonCode);
    }

    /**
     * Receives the outcome of initializeBiometrics, with the version code delivered as a String
     * like the version name.
     */
    interface OnInitializedListener {
        void onInitialized(Biometrics.ResultCode resultCode, String versionName,
                           String versionCode);
    }

    /**
     * Registered through registerCardStatusListener rather than passed to a single command; it
     * reports the card ATR together with the previous and current status as plain ints.
     */
    interface OnCardStatusListener {
        void onCardStatusChange(String atr, int previousStatus, int currentStatus);
    }

    /**
     * sw1 and sw2 are the two ISO 7816 status bytes that end a card response, passed separately
     * from the data bytes.
     */
    interface OnCardReadListener {
        void onCardRead(Biometrics.ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    interface OnCardWrittenListener {
        void onCardWritten(Biometrics.ResultCode resultCode, byte sw1, byte sw2, byte[] response);
    }

    /**
     * Result of cardCommand, with the same status-byte and response layout as card writes.
     */
    interface OnCardCommandListener {
        void onCardCommandComplete(Biometrics.ResultCode resultCode, byte sw1, byte sw2, byte[] response);
    }

    /**
     * Result of ektpCardReadCommand. Its method name starts with a capital O, unlike the other
     * listeners, so implementations must match that spelling.
     */
    interface OnEktpCardReadListener {
        void OnEktpCardRead(Biometrics.ResultCode resultCode, String statusString, byte[] data);
    }

    interface OnNfcUpdateListener {
        void onNfcUpdateStatus(Biometrics.ResultCode resultCode, String statusString);
    }

    /**
     * Single-image result of grabFingerprint. The same listener also receives
     * onCloseFingerprintReader, so one object handles both the capture and the reader shutdown.
     */
    interface OnFingerprintGrabbedListener {
        void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] isoData, String filePath, String hint);
        void onCloseFingerprintReader(Biometrics.CloseReasonCode closeReasonCode);
    }

    /**
     * Wider grabFingerprint result: it gives the bitmap, ISO data and file path of the whole
     * capture, plus separate finger1 and finger2 versions of each.
     */
    interface OnFingerprintGrabbedFullListener {
        void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap fpBitmap,
                                  Bitmap finger1bitmap, Bitmap finger2bitmap,
                                  byte[] fpIso, byte[] finger1Iso, byte[] finger2Iso,
                                  String filePath,
                                  String finger1FilePath, String finger2FilePath,
                                  String hint);
        void onCloseFingerprintReader(Biometrics.CloseReasonCode closeReasonCode);
    }

    /**
     * Result of captureIrises; the signature has left and right slots for every EyeSelection.
     */
    interface OnIrisesCapturedListener {
        void onIrisesCaptured(Biometrics.ResultCode resultCode, Bitmap leftEyeBitmap,
                              Bitmap rightEyeBitmap, String leftImagePath, String rightImagePath, String status);
    }

    /**
     * Result of convertToKind7, with a path and an IrisQuality for each side.
     */
    interface OnConvertToKind7Listener {
        void onConvertToKind7(Biometrics.ResultCode resultCode, String leftPath, IrisQuality leftQuality, String rightPath, IrisQuality rightQuality);
    }

    interface OnConvertToWsqListener {
        void onConvertToWsq(Biometrics.ResultCode resultCode, String path);
    }

    /**
     * Enroll and match results report an int errorCode instead of a ResultCode, unlike the other
     * listeners.
     */
    interface OnEnrollListener {
        void onEnroll(int errorCode, String statusString);
    }

    /**
     * Result of matchBiometric: a referenceId, separate int scores for fingerprint, iris and face,
     * and the subject metadata as a string.
     */
    interface OnMatchListener {
        void onMatch(int errorCode, String statusString, long referenceId, String status, int fpScore, int irisScore, int faceScore, String subjectMetadata);
    }

    interface OnConvertToJpegListener {
        void onConvertToJpeg(Biometrics.ResultCode resultCode, String faceImagePath);
    }

    /**
     * Delivers a FaceQuality; the finger counterpart delivers a FingerQuality, which converts to
     * and from a 12-string array.
     */
    interface OnGetFaceQualityListener {
        void onGetFaceQuality(Biometrics.ResultCode resultCode, FaceQuality faceQuality);
    }

    interface OnGetFingerQualityListener {
        void onGetFingerQuality(Biometrics.ResultCode resultCode, FingerQuality fingerQuality);
    }

    interface OnCheckAlgorithmLicensesListener {
        void onCheckAlgorithmLicenses(Biometrics.ResultCode resultCode);
    }

    interface OnConvertToFmdListener {
        void onConvertToFmd(Biometrics.ResultCode resultCode, byte[] fmdData);
    }

    /**
     * The compareFmd score is a float, unlike the int scores in onMatch.
     */
    interface OnCompareFmdListener {
        void onCompareFmd(Biometrics.ResultCode resultCode, float score);
    }

    /**
     * The MRZ result gives the raw bytes, the raw text and a parsed text form in one call.
     */
    interface OnMrzReadListener {
        void onMrzRead(Biometrics.ResultCode resultCode, String statusString, byte[] rawMrzData, String rawMrzString, String parsedMrzString);
    }

    interface OnMrzDocumentStatusListener {
        void onMrzDocumentStatusChange(int previousStatus, int currentStatus);
    }

    /**
     * One listener type serves both setPreferences and getPreferences, so the name and value come
     * back in the callback either way.
     */
    interface PreferencesListener {
        void onPreferences(Biometrics.ResultCode resultCode, String preferenceName, String preferenceValue);
    }

    interface OnEpassportCardStatusListener {
        void onEpassportCardStatusChange(int previousStatus, int currentStatus);
    }

    interface OnEpassportCommandListener {
        void onEpassportCommandComplete(Biometrics.ResultCode resultCode, byte sw1, byte sw2, byte[] response);
    }

    /**
     * data is typed Object, so the receiver must check its runtime type; readCode tells which
     * stage this call reports.
     */
    interface ICAODocumentListener {
        void onICAODocumentRead(Biometrics.ResultCode resultCode, Biometrics.ICAOReadIntermediateCode readCode, String statusString, Object data);
    }

    //==============
    // INITIALIZATION
    //==============
    void initializeBiometrics(Biometrics.OnInitializedListener listener);
    /**
     * Counterpart of initializeBiometrics; it takes a flag instead of a listener, so it reports no
     * result.
     */
    void finalizeBiometrics(boolean fullRelease);

    //==============
    // PERIPHERAL
    //==============
    String getSDKVersion();
    String getDeviceLibraryVersion();
    String getDeviceId();
    boolean hasCardReader();
    boolean hasNfcCard();
    boolean hasFingerprintScanner();
    boolean hasIrisScanner();
    boolean hasUsbFileAccessEnabling();
    boolean hasMrzReader();
    /**
     * Gives the scanner model, where hasFingerprintScanner gives only a boolean.
     */
    FingerprintScannerType getFingerprintScannerType();

    //==============
    // OPERATIONS
    //==============
    void cancelCapture();
    /**
     * Answers with a boolean instead of through a listener.
     */
    boolean cameraFlashControl(boolean status);

    //==============
    // CARD READER
    //==============
    void cardOpenCommand(Biometrics.CardReaderStatusListner statusListener);
    void cardCloseCommand();
    void readCard(Biometrics.OnCardReadListener listener);
    void writeCard(byte[] data, Biometrics.OnCardWrittenListener listener);
    void cardCommand(ApduCommand apduCmd, boolean shouldGetResponse, Biometrics.OnCardCommandListener listener);
    void registerCardStatusListener(OnCardStatusListener listener);

    //==============
    // EKTP READER
    //==============
    void ektpCardReadCommand(int type, byte[] inputData, Biometrics.OnEktpCardReadListener listener);

    //==============
    // NFC
    //==============
    void updateNfcStatus(Biometrics.OnNfcUpdateListener listener);

    //==============
    // FINGERPRINT
    //==============
    void grabFingerprint(Biometrics.ScanType scanType, Biometrics.OnFingerprintGrabbedListener listener);
    /**
     * The overload is chosen by listener type, so a bare null listener makes the call ambiguous
     * and must be cast to one of the two types.
     */
    void grabFingerprint(Biometrics.ScanType scanType, Biometrics.OnFingerprintGrabbedFullListener listener);
    /**
     * Both fingerprint listener types declare onCloseFingerprintReader, which takes a
     * CloseReasonCode.
     */
    void closeFingerprintReader();

    //========
    // IRIS
    //========
    void captureIrises(Biometrics.EyeSelection eyeSelection, Biometrics.OnIrisesCapturedListener listener);

    //==================
    // IMAGE MANIPULATION
    //==================
    void convertToKind7(String leftImage, String rightImage, Biometrics.OnConvertToKind7Listener listener);
    /**
     * Like convertToJpeg, this takes a file path rather than a Bitmap, unlike convertToFmd.
     */
    void convertToWsq(String imagePath, float bitrate, Biometrics.OnConvertToWsqListener listener);
    void convertToJpeg(String faceImagePath, int compressionLevel, Biometrics.OnConvertToJpegListener listener);

    //==========
    // QUALITY
    //==========
    void getFaceQuality(String faceImagePath, Biometrics.OnGetFaceQualityListener listener);
    void getFingerQuality(String fpImagePath, Biometrics.OnGetFingerQualityListener listener);
    void checkAlgorithmLicenses(Biometrics.OnCheckAlgorithmLicensesListener listener);
    void enableFileAccessOverUsb(boolean enable);

    //========
    // FMD
    //========
    String getProductName();
    boolean hasFmdMatcher();
    void convertToFmd(Bitmap fpBitmap, Biometrics.FmdFormat fmdFormat, Biometrics.OnConvertToFmdListener listener);
    void compareFmd(byte[] fmdData1, byte[] fmdData2, Biometrics.FmdFormat fmdFormat, Biometrics.OnCompareFmdListener listener);

    //========
    // MRZ
    //========
    void openMRZ(Biometrics.MRZStatusListener statusListener);
    void closeMRZ();
    /**
     * The registered listener and the one passed to readMRZ share the OnMrzReadListener type.
     */
    void registerMrzReadListener(Biometrics.OnMrzReadListener onMrzReadLister);
    void readMRZ(Biometrics.OnMrzReadListener listener);
    void registerMrzDocumentStatusListener(Biometrics.OnMrzDocumentStatusListener listener);

    //========
    // PREFERENCES
    //========
    void setPreferences(String name, String value, Biometrics.PreferencesListener listener);
    void getPreferences(String name, Biometrics.PreferencesListener listener);

    //========
    // EPASSPORT
    //========
    void registerEpassportCardStatusListener(Biometrics.OnEpassportCardStatusListener listener);
    void ePassportOpenCommand(Biometrics.EpassportReaderStatusListner statusListener);
    void ePassportCloseCommand();
    void ePassportCommand(ApduCommand apduCmd, boolean shouldGetResponse, Biometrics.OnEpassportCommandListener listener);
    /**
     * Takes the document number, date of birth and expiry as strings; the stages of the read
     * arrive as ICAOReadIntermediateCode values.
     */
    void readICAODocument(String docNumber, String dob, String expiry, Biometrics.ICAODocumentListener listener);

    //========
    // BIOMETRIC STORE
    //========
    void enrollBiometric(String name, String gps, String fingerprintFileName, String leftIrisFileName, String rightIrisFileName, String faceFileName, Biometrics.OnEnrollListener listener);
    /**
     * Takes the same four file names as enrollBiometric, without the name and gps.
     */
    void matchBiometric(String fingerprintFileName, String leftIrisFileName, String rightIrisFileName, String faceFileName, Biometrics.OnMatchListener listener);
}
