/*
 * STAND-IN for the handheld's device service (com.zalrafen.service), which drives its readers
 * and scanners: not the device's software. What is "on the device" (a card, an NFC card, a
 * finger, eyes, a document) is put there by the caller; every answer is computed from that and
 * from the request.
 */
package com.zalrafen.stubs;

import static com.zalrafen.sdk.ServiceConstants.*;
import static com.zalrafen.stubs.StandIns.send;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.sdk.DocumentData;
import com.zalrafen.sdk.MRZData;
import com.zalrafen.sdk.PersonalData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceServiceStub extends Handler {
    /** Card and document states in the status-change notices. */
    public static final int ABSENT = 0, PRESENT = 1;

    private final Bundle configuration;
    private final Map<String, String> preferences = new HashMap<>();
    /** Where unasked notices go: the client that spoke last. */
    private Messenger client;
    private Messenger waitingGrab;
    private String waitingScanType;
    private String cardAtr;
    private byte[] card, nfcCard;
    private Bitmap finger, leftEye, rightEye, face;
    private String[] mrzLines;
    private PersonalData personalData;
    private DocumentData documentData;

    /** What the last USB file access and camera flash requests set; null before any. */
    public Boolean usbFileAccess, flashState;

    DeviceServiceStub(Bundle configuration) {
        super(Looper.getMainLooper());
        this.configuration = configuration;
    }

    public void insertCard(String atr, byte[] contents) {
        card = contents;
        cardAtr = atr;
        cardNotice(ABSENT, PRESENT);
    }

    public void removeCard() {
        card = null;
        cardNotice(PRESENT, ABSENT);
    }

    public void putNfcCard(byte[] contents) {
        nfcCard = contents;
    }

    public void removeNfcCard() {
        nfcCard = null;
    }

    /** Puts a finger on the scanner; a grab that waits for one is answered now. */
    public void putFinger(Bitmap image) {
        finger = image;
        if (waitingGrab != null) {
            send(waitingGrab, GRAB_FINGERPRINT, RESULT_OK, grab(waitingScanType));
            waitingGrab = null;
        }
    }

    public void putEyes(Bitmap left, Bitmap right) {
        leftEye = left;
        rightEye = right;
    }

    /** Puts a passport on the MRZ and ePassport readers: its two TD3 MRZ lines and its chip's data. */
    public void putDocument(String mrzLine1, String mrzLine2, Bitmap portrait, PersonalData personal,
                            DocumentData document) {
        mrzLines = new String[]{mrzLine1, mrzLine2};
        face = portrait;
        personalData = personal;
        documentData = document;
        documentNotice(ABSENT, PRESENT);
    }

    public void removeDocument() {
        mrzLines = null;
        documentNotice(PRESENT, ABSENT);
    }

    public void screenOff() {
        send(client, SCREEN_OFF, SCREEN_OFF, new Bundle());
    }

    public void shutDown() {
        send(client, SYSTEM_OFF, SYSTEM_OFF, new Bundle());
    }

    @Override
    public void handleMessage(Message msg) {
        client = msg.replyTo;
        Bundle in = msg.getData();
        Bundle out = new Bundle();
        int result = RESULT_OK;
        switch (msg.what) {
            case GET_CONFIGURATION:
                out = configuration;
                break;
            case CARD_OPEN_COMMAND:
                result = configured(CARD_READER);
                break;
            case OPEN_MRZ:
                result = configured(MRZ_READER);
                break;
            case CARD_CLOSE_COMMAND:
            case CLOSE_MRZ:
            case EPASS_CARD_CLOSE:
                result = SYSTEM_NORMAL;
                break;
            case CLOSE_FINGERPRINT:
                waitingGrab = null;
                result = SYSTEM_NORMAL;
                break;
            case EPASS_CARD_OPEN:
                break;
            case READ_CARD:
                out.putByteArray("data", card);
                result = status(out, card != null, 0x9000);
                break;
            case WRITE_CARD:
                result = status(out, card != null, 0x9000);
                if (result == RESULT_OK) {
                    card = in.getByteArray("data");
                }
                break;
            case CARD_COMMAND:
                result = cardCommand(in.getParcelable(APDU), out);
                break;
            case EPASS_CARD_COMMAND:
                ApduCommand apdu = in.getParcelable(APDU);
                result = status(out, mrzLines != null, apdu.INS == (byte) 0xA4 ? 0x9000 : 0x6D00);
                break;
            case READ_NFC:
                if (nfcCard == null) {
                    out.putString(NFC_STATUS_STRING, "no card on the NFC reader");
                    result = RESULT_FAIL;
                    break;
                }
                nfcStatus("card found");
                nfcStatus("reading " + nfcCard.length + " bytes");
                out.putByteArray(NFC_DATA, nfcCard);
                out.putString(NFC_STATUS_STRING, "read " + nfcCard.length + " bytes");
                break;
            case GRAB_FINGERPRINT:
                if (finger == null) {
                    waitingGrab = msg.replyTo;
                    waitingScanType = in.getString("ScanType");
                    out.putString(FP_HINT, "place a finger on the scanner");
                    result = RESULT_INTERMEDIATE;
                } else {
                    out = grab(in.getString("ScanType"));
                }
                break;
            case CANCEL_CAPTURE:
                if (waitingGrab != null) {
                    out.putString(FP_HINT, "cancelled");
                    send(waitingGrab, GRAB_FINGERPRINT, RESULT_FAIL, out);
                    waitingGrab = null;
                }
                return;
            case CAPTURE_IRISES:
                result = captureIrises(in.getString("EyeSelection"), out);
                break;
            case CONVERT_JPEG:
                Bitmap image = StandIns.read(in.getString(FACE_PNG));
                if (image == null) {
                    result = RESULT_FAIL;
                    break;
                }
                String jpeg = StandIns.beside(in.getString(FACE_PNG), ".jpg");
                out.putString(FACE_PNG, StandIns.write(image, jpeg, Bitmap.CompressFormat.JPEG,
                        in.getInt(FACE_QUALITY)));
                break;
            case ENABLE_FILE_ACCESS_OVER_USB:
                usbFileAccess = in.getBoolean(USB_FILE_ACCESS);
                return;
            case CAMERA_FLASH_CONTROL:
                flashState = in.getBoolean(FLASH_STATE);
                return;
            case CONVERT_FMD:
                Bitmap bitmap = in.getParcelable(FP_BITMAP);
                if (bitmap == null) {
                    result = RESULT_FAIL;
                    break;
                }
                out.putByteArray(FMD_DATA_1, FingerprintCompatibility.exportTemplates(
                        TemplateFormat.valueOf(in.getString(FP_FORMAT)), StandIns.template(bitmap)));
                break;
            case COMPARE_FMD:
                try {
                    FingerprintTemplate probe = FingerprintCompatibility.importTemplate(in.getByteArray(FMD_DATA_1));
                    FingerprintTemplate candidate = FingerprintCompatibility.importTemplate(in.getByteArray(FMD_DATA_2));
                    out.putFloat(FP_SCORE, (float) new FingerprintMatcher(probe).match(candidate));
                } catch (RuntimeException e) {
                    result = RESULT_FAIL;
                }
                break;
            case GET_PREFERENCES:
                String key = in.getString(PREFERENCES_KEY);
                out.putString(PREFERENCES_KEY, key);
                out.putString(PREFERENCES_VALUE, preferences.get(key));
                result = preferences.containsKey(key) ? RESULT_OK : RESULT_FAIL;
                break;
            case SET_PREFERENCES:
                preferences.put(in.getString(PREFERENCES_KEY), in.getString(PREFERENCES_VALUE));
                out = in;
                break;
            case READ_MRZ:
                result = readMrz(out);
                break;
            case ICAO_READER_READ:
                result = readIcao(in, out);
                break;
            default:
                return;
        }
        send(msg.replyTo, msg.what, result, out);
    }

    private int configured(String capability) {
        return configuration.getBoolean(capability) ? RESULT_OK : RESULT_FAIL;
    }

    /** Puts the two status bytes of sw; FAIL with none when the card or document is missing. */
    private static int status(Bundle out, boolean present, int sw) {
        if (!present) {
            return RESULT_FAIL;
        }
        out.putByte("sw1", (byte) (sw >> 8));
        out.putByte("sw2", (byte) sw);
        return RESULT_OK;
    }

    private int cardCommand(ApduCommand apdu, Bundle out) {
        if (card != null && apdu.INS == (byte) 0xB0) {
            // ISO 7816-4 READ BINARY takes an offset from P1-P2, but this stub ignores it and
            // always reads from the card's first byte. An Le of 0, or one not below the card's
            // length, returns the whole contents; Le 16 on a 64-byte card returns bytes 0 to 15.
            out.putByteArray("data", apdu.Le > 0 && apdu.Le < card.length ? Arrays.copyOf(card, apdu.Le) : card);
            return status(out, true, 0x9000);
        }
        if (card != null && apdu.INS == (byte) 0xD6) {
            // ISO 7816-4 UPDATE BINARY writes the data at the P1-P2 offset and keeps the other
            // bytes, but this stub replaces the whole card with the command data.
            card = apdu.data;
            return status(out, true, 0x9000);
        }
        return status(out, card != null, 0x6D00);
    }

    private void nfcStatus(String text) {
        Bundle update = new Bundle();
        update.putString(NFC_STATUS_STRING, text);
        send(client, NFC_STATUS_UPDATE, RESULT_INTERMEDIATE, update);
    }

    private Bundle grab(String scanType) {
        Bundle out = new Bundle();
        fingerImage(out, finger, FP_BITMAP, FP_ISO, FP_FILEPATH, "fingerprint.png");
        if (TWO_FINGERS_SPLIT.equals(scanType)) {
            int half = finger.getWidth() / 2;
            fingerImage(out, Bitmap.createBitmap(finger, 0, 0, half, finger.getHeight()),
                    FP_BITMAP_FINGER1, FP_ISO_FINGER1, FP_FINGER1_FILEPATH, "finger1.png");
            fingerImage(out, Bitmap.createBitmap(finger, half, 0, finger.getWidth() - half, finger.getHeight()),
                    FP_BITMAP_FINGER2, FP_ISO_FINGER2, FP_FINGER2_FILEPATH, "finger2.png");
            out.putString(TWO_FINGERS_SPLIT, TWO_FINGERS_SPLIT);
        }
        out.putString(FP_HINT, "captured " + scanType);
        return out;
    }

    private static void fingerImage(Bundle out, Bitmap image, String bitmapKey, String isoKey,
                                    String pathKey, String name) {
        out.putParcelable(bitmapKey, image);
        out.putByteArray(isoKey, FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
                StandIns.template(image)));
        out.putString(pathKey, StandIns.write(image, name, Bitmap.CompressFormat.PNG, 100));
    }

    private int captureIrises(String selection, Bundle out) {
        boolean left = !RIGHT_EYE.equals(selection), right = !LEFT_EYE.equals(selection);
        if ((left && leftEye == null) || (right && rightEye == null)) {
            out.putString(IRIS_STATUS, "no eyes in front of the scanner");
            return RESULT_FAIL;
        }
        if (left) {
            out.putParcelable(IRIS_LEFT_BITMAP, leftEye);
            out.putString(IRIS_LEFT_FILEPATH, StandIns.write(leftEye, "iris_left.png", Bitmap.CompressFormat.PNG, 100));
        }
        if (right) {
            out.putParcelable(IRIS_RIGHT_BITMAP, rightEye);
            out.putString(IRIS_RIGHT_FILEPATH, StandIns.write(rightEye, "iris_right.png", Bitmap.CompressFormat.PNG, 100));
        }
        out.putString(IRIS_STATUS, "captured " + selection);
        return RESULT_OK;
    }

    private int readMrz(Bundle out) {
        if (mrzLines == null) {
            out.putString(MRZ_STATUS_STRING, "no document on the reader");
            return RESULT_FAIL;
        }
        String raw = mrzLines[0] + "\n" + mrzLines[1];
        MRZData mrz = parseMrz();
        out.putByteArray(MRZ_DATA_RAW_BYTES, raw.getBytes());
        out.putString(MRZ_DATA_RAW_STRING, raw);
        out.putString(MRZ_DATA_PARSED_STRING, "documentCode=" + mrz.documentCode
                + "\nissuingState=" + mrz.issuingState + "\nsurname=" + mrz.surname
                + "\ngivenNames=" + mrz.givenNames + "\ndocumentNumber=" + mrz.documentNumber
                + "\nnationality=" + mrz.nationality + "\ndateOfBirth=" + mrz.dateOfBirth
                + "\nsex=" + mrz.sex + "\nexpiration=" + mrz.expiration);
        out.putString(MRZ_STATUS_STRING, "MRZ read");
        return RESULT_OK;
    }

    /** The fields of the two TD3 lines, filler characters dropped. */
    private MRZData parseMrz() {
        String first = mrzLines[0], second = mrzLines[1];
        String[] names = first.substring(5).split("<<", 2);
        MRZData mrz = new MRZData();
        mrz.documentCode = field(first, 0, 2);
        mrz.issuingState = field(first, 2, 5);
        mrz.surname = names[0].replace('<', ' ').trim();
        mrz.givenNames = names.length > 1 ? names[1].replace('<', ' ').trim() : "";
        mrz.documentNumber = field(second, 0, 9);
        mrz.nationality = field(second, 10, 13);
        mrz.dateOfBirth = field(second, 13, 19);
        mrz.sex = field(second, 20, 21);
        mrz.expiration = field(second, 21, 27);
        return mrz;
    }

    private static String field(String line, int start, int end) {
        return line.substring(start, end).replace("<", "");
    }

    /**
     * Basic access control with the three values asked for, then the chip's data groups stage by
     * stage, then OK.
     */
    private int readIcao(Bundle in, Bundle out) {
        MRZData mrz = mrzLines == null ? null : parseMrz();
        // ICAO 9303 basic access control derives keys from these three fields and their check
        // digits and then authenticates with the chip. This stub only compares the strings with
        // the parsed MRZ fields, which leave the check digits out.
        if (mrz == null || !mrz.documentNumber.equals(in.getString(DOCUMENT_NUMBER))
                || !mrz.dateOfBirth.equals(in.getString(DATE_OF_BIRTH))
                || !mrz.expiration.equals(in.getString(EXPIRATION))) {
            out.putString(ICAO_STATUS_STRING, mrz == null ? "no document on the reader"
                    : "basic access control failed");
            return RESULT_FAIL;
        }
        Bundle bac = new Bundle();
        bac.putString(ICAO_DATA, mrz.documentNumber);
        icaoStage(RESULT_INTERMEDIATE_BAC_DONE, String.class, bac, "BAC done");
        Bundle stage = new Bundle();
        stage.putParcelable(ICAO_DATA, mrz);
        icaoStage(RESULT_INTERMEDIATE_DGI_1, MRZData.class, stage, "DG1 read");
        stage = new Bundle();
        stage.putParcelable(ICAO_DATA, face);
        icaoStage(RESULT_INTERMEDIATE_DGI_2, Bitmap.class, stage, "DG2 read");
        stage = new Bundle();
        stage.putParcelable(ICAO_DATA, personalData);
        icaoStage(RESULT_INTERMEDIATE_DGI_11, PersonalData.class, stage, "DG11 read");
        stage = new Bundle();
        stage.putParcelable(ICAO_DATA, documentData);
        icaoStage(RESULT_INTERMEDIATE_DGI_12, DocumentData.class, stage, "DG12 read");
        return RESULT_OK;
    }

    private void icaoStage(int code, Class<?> type, Bundle stage, String status) {
        stage.putString(DATA_TYPE, type.getSimpleName());
        stage.putString(ICAO_STATUS_STRING, status);
        send(client, ICAO_READER_READ, code, stage);
    }

    private void cardNotice(int previous, int current) {
        Bundle notice = new Bundle();
        notice.putString(CARD_ATR, cardAtr);
        notice.putInt(CARD_PREVIOUS_STATUS, previous);
        notice.putInt(CARD_CURRENT_STATUS, current);
        send(client, CARD_STATUS_CHANGE, RESULT_OK, notice);
    }

    private void documentNotice(int previous, int current) {
        for (int what : new int[]{MRZ_STATUS_CHANGE, SCARD_STATUS_CHANGE}) {
            Bundle notice = new Bundle();
            notice.putInt(MRZ_PREVIOUS_STATUS, previous);
            notice.putInt(MR_CURRENT_STATUS, current);
            send(client, what, RESULT_OK, notice);
        }
    }
}
