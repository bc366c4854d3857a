/*
 * STAND-IN for the handheld's algorithms service (com.zalrafen.algorithms): not the device's
 * software. Image conversions, qualities, and a subject store for enrol and match, computed
 * from the files the requests name; fingerprints are compared by SourceAFIS, irises and faces
 * by a plain pixel similarity. No licence is to be had here: the licence check always fails.
 */
package com.zalrafen.stubs;

import static com.zalrafen.sdk.ServiceConstants.*;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.zalrafen.biometrics.FaceQuality;
import com.zalrafen.biometrics.FingerQuality;
import com.zalrafen.biometrics.IrisQuality;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AlgorithmsServiceStub extends Handler {
    /** SourceAFIS's threshold for a false match rate of 0.01 %. */
    private static final double FINGERPRINT_THRESHOLD = 40;
    /** Pixel similarity (0 to 100) from which two irises or faces are the same. */
    private static final int SIMILARITY_THRESHOLD = 90;

    private final List<Subject> subjects = new ArrayList<>();

    /** An enrolled subject: what it was enrolled with, read when it was enrolled. */
    private static class Subject {
        long id;
        String name, gps, facePath;
        FingerprintTemplate fingerprint;
        Bitmap leftIris, rightIris, face;
    }

    AlgorithmsServiceStub() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle in = msg.getData();
        Bundle out = new Bundle();
        int result = RESULT_OK;
        switch (msg.what) {
            case CONVERT_WSQ:
                result = convertToWsq(in.getString(FP_FILEPATH), in.getFloat(WSQ_BITRATE), out);
                break;
            case CONVERT_KIND7:
                boolean left = kind7(in.getString(IRIS_LEFT_FILEPATH), KIND7_LEFT_FILEPATH, IRIS_QUALITY_LEFT, out);
                boolean right = kind7(in.getString(IRIS_RIGHT_FILEPATH), KIND7_RIGHT_FILEPATH, IRIS_QUALITY_RIGHT, out);
                result = left || right ? RESULT_OK : RESULT_FAIL;
                break;
            case GET_FACE_QUALITY:
                Bitmap face = StandIns.read(in.getString(FACE_FILEPATH));
                if (face == null) {
                    result = RESULT_FAIL;
                    break;
                }
                double[] measures = measure(face);
                double[] quality = new double[FaceQuality.NUM_ELEMENTS];
                quality[FaceQuality.iBRIGHTNESS] = measures[0];
                quality[FaceQuality.iCONTRAST] = measures[1];
                quality[FaceQuality.iSHARPNESS] = measures[2];
                quality[FaceQuality.iOVERALL_QUALITY] = (measures[0] + measures[1] + measures[2]) / 3;
                out.putDoubleArray(FACE_QUALITY, quality);
                break;
            case GET_FINGER_QUALITY:
                result = fingerQuality(StandIns.read(in.getString(FP_FILEPATH)), out);
                break;
            case CHECK_ALGORITHM_LICENSES:
                result = RESULT_FAIL;
                break;
            case ENROLL_BIOMETRICS:
                result = enroll(in, out);
                break;
            case MATCH_BIOMETRICS:
                result = match(read(in), out);
                break;
            default:
                return;
        }
        StandIns.send(msg.replyTo, msg.what, result, out);
    }

    /**
     * Writes the image's grey levels, quantised to fewer levels the lower the bitrate, in a plain
     * stand-in format (a text header line, then a byte a pixel): this is not WSQ.
     */
    private static int convertToWsq(String path, float bitrate, Bundle out) {
        Bitmap image = StandIns.read(path);
        if (image == null) {
            return RESULT_FAIL;
        }
        int levels = 2 + Math.round(bitrate * 254);
        byte[] grey = StandIns.grey(image);
        for (int i = 0; i < grey.length; i++) {
            grey[i] = (byte) ((grey[i] & 0xFF) * levels / 256 * 255 / (levels - 1));
        }
        String wsq = StandIns.beside(path, ".wsq");
        try (FileOutputStream file = new FileOutputStream(wsq)) {
            file.write(("STAND-IN WSQ " + image.getWidth() + "x" + image.getHeight() + " " + levels + " levels\n")
                    .getBytes(StandardCharsets.US_ASCII));
            file.write(grey);
        } catch (IOException e) {
            return RESULT_FAIL;
        }
        out.putString(WSQ_FILEPATH, wsq);
        return RESULT_OK;
    }

    /** A centred grey crop of the eye image, half its size, written beside it, and its quality. */
    private static boolean kind7(String path, String pathKey, String qualityKey, Bundle out) {
        Bitmap eye = StandIns.read(path);
        if (eye == null) {
            return false;
        }
        int w = eye.getWidth() / 2, h = eye.getHeight() / 2;
        // ISO/IEC 19794-6 kind 7 is a cropped and masked iris image, but this stub masks nothing
        // and takes the middle half of each side wherever the iris lies, so a 640x480 eye gives
        // the 320x240 block starting at 160,120.
        byte[] grey = StandIns.grey(Bitmap.createBitmap(eye, w / 2, h / 2, w, h));
        int[] pixels = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            pixels[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
        }
        Bitmap crop = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        out.putString(pathKey, StandIns.write(crop, StandIns.beside(path, "_kind7.png"),
                Bitmap.CompressFormat.PNG, 100));
        double[] measures = measure(crop);
        int[] quality = new int[IrisQuality.NUM_ELEMENTS];
        quality[IrisQuality.iCONTRAST] = (int) Math.round(measures[1]);
        quality[IrisQuality.iSHARPNESS] = (int) Math.round(measures[2]);
        quality[IrisQuality.iOVERALL_QUALITY] = (int) Math.round((measures[1] + measures[2]) / 2);
        quality[IrisQuality.iWIDTH] = w;
        quality[IrisQuality.iHEIGHT] = h;
        out.putIntArray(qualityKey, quality);
        return true;
    }

    private static int fingerQuality(Bitmap image, Bundle out) {
        if (image == null) {
            return RESULT_FAIL;
        }
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, StandIns.template(image));
        double[] measures = measure(image);
        FingerQuality quality = new FingerQuality();
        quality.g = (int) Math.round((measures[1] + measures[2]) / 2);
        quality.impressionType = "LIVE_SCAN_PLAIN";
        quality.patternClass = "UNKNOWN";
        quality.position = "UNKNOWN";
        quality.ridgeCountsType = "NONE";
        quality.width = image.getWidth();
        quality.height = image.getHeight();
        quality.horizontalResolution = 500;
        quality.verticalResolution = 500;
        // byte 27 of an ISO 19794-2 record holds the first finger view's minutiae count
        quality.templateQuality = Math.min(100, (iso[27] & 0xFF) * 5);
        quality.formatSize = iso.length;
        out.putStringArray(FINGER_QUALITY, quality.toArray());
        return RESULT_OK;
    }

    /** Brightness, contrast and sharpness of an image, each from 0 to 100. */
    private static double[] measure(Bitmap image) {
        byte[] grey = StandIns.grey(image);
        int w = image.getWidth();
        double sum = 0, squares = 0, gradient = 0;
        for (int i = 0; i < grey.length; i++) {
            int g = grey[i] & 0xFF;
            sum += g;
            squares += g * g;
            if (i % w > 0) {
                gradient += Math.abs(g - (grey[i - 1] & 0xFF));
            }
        }
        double mean = sum / grey.length;
        double deviation = Math.sqrt(Math.max(0, squares / grey.length - mean * mean));
        return new double[]{mean * 100 / 255, Math.min(100, deviation * 100 / 128),
                Math.min(100, gradient / grey.length * 100 / 64)};
    }

    /** The biometrics in the files that a request names; null where a file can't be read. */
    private static Subject read(Bundle in) {
        Subject subject = new Subject();
        Bitmap fingerprint = StandIns.read(in.getString(FP_FILEPATH));
        subject.fingerprint = fingerprint == null ? null : StandIns.template(fingerprint);
        subject.leftIris = StandIns.read(in.getString(IRIS_LEFT_FILEPATH));
        subject.rightIris = StandIns.read(in.getString(IRIS_RIGHT_FILEPATH));
        subject.face = StandIns.read(in.getString(FACE_FILEPATH));
        subject.facePath = in.getString(FACE_FILEPATH);
        return subject;
    }

    private int enroll(Bundle in, Bundle out) {
        Subject subject = read(in);
        if (subject.fingerprint == null && subject.leftIris == null && subject.rightIris == null
                && subject.face == null) {
            out.putString(STATUS_STRING, "no readable biometric file");
            return RESULT_FAIL;
        }
        subject.id = subjects.size() + 1;
        subject.name = in.getString(SUBJECT_NAME);
        subject.gps = in.getString(SUBJECT_GPS);
        subjects.add(subject);
        out.putString(STATUS_STRING, "enrolled subject " + subject.id);
        return RESULT_OK;
    }

    /** The enrolled subject that the probe is most like, when any modality matches. */
    private int match(Subject probe, Bundle out) {
        int best = -1;
        for (Subject subject : subjects) {
            int fp = probe.fingerprint == null || subject.fingerprint == null ? 0
                    : (int) Math.round(new FingerprintMatcher(probe.fingerprint).match(subject.fingerprint));
            int iris = Math.max(similarity(probe.leftIris, subject.leftIris), similarity(probe.rightIris, subject.rightIris));
            int face = similarity(probe.face, subject.face);
            boolean matches = fp >= FINGERPRINT_THRESHOLD || iris >= SIMILARITY_THRESHOLD || face >= SIMILARITY_THRESHOLD;
            if (matches && fp + iris + face > best) {
                best = fp + iris + face;
                out.putLong(SUBJECT_ID, subject.id);
                out.putString(SUBJECT_NAME, subject.name);
                out.putString(SUBJECT_GPS, subject.gps);
                out.putInt(SUBJECT_FPMATCH, fp);
                out.putInt(SUBJECT_IRISMATCH, iris);
                out.putInt(SUBJECT_FACEMATCH, face);
                out.putString(SUBJECT_FACEIMAGE, subject.facePath);
            }
        }
        return best < 0 ? RESULT_FAIL : RESULT_OK;
    }

    /** 100 less the mean grey difference in percent, both images scaled to 32 by 32; 0 without both. */
    private static int similarity(Bitmap a, Bitmap b) {
        if (a == null || b == null) {
            return 0;
        }
        byte[] ga = StandIns.grey(Bitmap.createScaledBitmap(a, 32, 32, true));
        byte[] gb = StandIns.grey(Bitmap.createScaledBitmap(b, 32, 32, true));
        long difference = 0;
        for (int i = 0; i < ga.length; i++) {
            difference += Math.abs((ga[i] & 0xFF) - (gb[i] & 0xFF));
        }
        return (int) Math.round(100 - difference * 100.0 / 255 / ga.length);
    }
}
