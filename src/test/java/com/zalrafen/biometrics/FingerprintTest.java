/*
 * Tests fingerprint capture and processing in BiometricsManager. It covers single and split grabs,
 * closing and cancelling a grab, converting images to FMD templates, comparing templates, writing
 * WSQ files and computing finger quality. fmd() converts one bitmap and returns the data argument
 * of the last callback, which is null on failure.
 */
package com.zalrafen.biometrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.FmdFormat;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.biometrics.Biometrics.ScanType;
import com.zalrafen.stubs.StandIns;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class FingerprintTest extends StandInTest {

    private byte[] fmd(Bitmap bitmap, FmdFormat format) {
        manager.convertToFmd(bitmap, format, listener(Biometrics.OnConvertToFmdListener.class));
        idle();
        return (byte[]) last().get(1);
    }

    @Test
    public void grabWaitsForAFingerThenAnswersItsImage() {
        // A null scan type is accepted and reported as SINGLE_FINGER in the final hint; with no
        // finger present, the first answer is INTERMEDIATE with a prompt and null data.
        manager.grabFingerprint(null, listener(Biometrics.OnFingerprintGrabbedListener.class));
        idle();
        assertEquals(asList("onFingerprintGrabbed", ResultCode.INTERMEDIATE, null, null, null,
                "place a finger on the scanner"), heard.get(0));
        Bitmap finger = StandIns.fingerprint(1);
        standIns.device.putFinger(finger);
        idle();
        List<Object> grab = last();
        assertEquals(asList(ResultCode.OK, finger), grab.subList(0, 2));
        assertTrue(((byte[]) grab.get(2)).length > 28);
        assertTrue(new File((String) grab.get(3)).isFile());
        assertEquals("captured SINGLE_FINGER", grab.get(4));
    }

    @Test
    public void splitGrabAnswersEachFinger() {
        standIns.device.putFinger(StandIns.fingerprint(1));
        manager.grabFingerprint(ScanType.TWO_FINGERS_SPLIT, listener(Biometrics.OnFingerprintGrabbedFullListener.class));
        idle();
        List<Object> grab = last();
        assertEquals(ResultCode.OK, grab.get(0));
        // The split grab answers the full 300-pixel-wide image followed by two halves of 150
        // pixels each.
        assertEquals(300, ((Bitmap) grab.get(1)).getWidth());
        assertEquals(150, ((Bitmap) grab.get(2)).getWidth());
        assertEquals(150, ((Bitmap) grab.get(3)).getWidth());
        for (int i = 4; i <= 9; i++) {
            assertNotNull(grab.get(i));
        }
        assertTrue(new File((String) grab.get(9)).isFile());
    }

    @Test
    public void closeTellsTheGrabListenerOnceThenClearsIt() {
        manager.grabFingerprint(ScanType.SINGLE_FINGER, listener(Biometrics.OnFingerprintGrabbedListener.class));
        manager.closeFingerprintReader();
        idle();
        standIns.device.screenOff();
        idle();
        // After closing, the listener hears NORMAL once and the later screenOff adds nothing,
        // which leaves the waiting prompt and the close as the only two calls.
        assertEquals(asList("onCloseFingerprintReader", CloseReasonCode.NORMAL), heard.get(1));
        assertEquals(2, heard.size());
    }

    @Test
    public void cancelEndsAWaitingGrab() {
        manager.grabFingerprint(ScanType.SINGLE_FINGER, listener(Biometrics.OnFingerprintGrabbedListener.class));
        manager.cancelCapture();
        idle();
        assertEquals(asList(ResultCode.FAIL, null, null, null, "cancelled"), last());
    }

    @Test
    public void convertToFmdMakesATemplateInTheAskedFormat() {
        Bitmap finger = StandIns.fingerprint(1);
        byte[] iso = fmd(finger, FmdFormat.ISO_19794_2_2005);
        byte[] ansi = fmd(finger, FmdFormat.ANSI_378_2004);
        // ISO templates start with the ASCII bytes FMR; a null format gives the same bytes as ANSI
        // 378, and a null bitmap gives FAIL with null data.
        assertEquals("FMR", new String(iso, 0, 3));
        assertFalse(java.util.Arrays.equals(iso, ansi));
        assertArrayEquals(ansi, fmd(finger, null));
        assertEquals(null, fmd(null, FmdFormat.ANSI_378_2004));
        assertEquals(ResultCode.FAIL, last().get(0));
    }

    @Test
    public void compareFmdScoresTheSameFingerFarAboveAnother() {
        byte[] first = fmd(StandIns.fingerprint(1), FmdFormat.ISO_19794_2_2005);
        byte[] again = fmd(StandIns.fingerprint(1), FmdFormat.ISO_19794_2_2005);
        byte[] other = fmd(StandIns.fingerprint(2), FmdFormat.ISO_19794_2_2005);
        manager.compareFmd(first, again, FmdFormat.ISO_19794_2_2005, listener(Biometrics.OnCompareFmdListener.class));
        idle();
        float same = (float) last().get(1);
        manager.compareFmd(first, other, FmdFormat.ISO_19794_2_2005, listener(Biometrics.OnCompareFmdListener.class));
        idle();
        assertEquals(ResultCode.OK, last().get(0));
        // The same finger must score above 40 and more than four times the score against a
        // different finger; for example, 60 against 12 passes because 60 > 48.
        assertTrue(same > 40 && same > 4 * (float) last().get(1));
    }

    @Test
    public void convertToWsqWritesTheFileAndRefusesABadBitrate() throws Exception {
        String path = png(StandIns.fingerprint(1), "wsq-finger.png");
        manager.convertToWsq(path, 1.5f, listener(Biometrics.OnConvertToWsqListener.class));
        // A bitrate of 1.5 is refused at once, before any idle(), while 0.75 writes the WSQ file
        // beside the PNG under the same name.
        assertEquals(asList(ResultCode.FAIL, null), last());
        manager.convertToWsq(path, 0.75f, listener(Biometrics.OnConvertToWsqListener.class));
        idle();
        // heard holds only the refusal and one success, so the valid request answers exactly once.
        assertEquals(2, heard.size());
        assertEquals(asList(ResultCode.OK, path.replace(".png", ".wsq")), last());
        // The WSQ file must exceed 300 × 360 = 108000 bytes.
        assertTrue(new File(path.replace(".png", ".wsq")).length() > 300 * 360);
    }

    @Test
    public void fingerQualityIsComputedFromTheImage() throws Exception {
        manager.getFingerQuality(png(StandIns.fingerprint(1), "quality-finger.png"),
                listener(Biometrics.OnGetFingerQualityListener.class));
        manager.getFingerQuality("/no/such/file.png", listener(Biometrics.OnGetFingerQualityListener.class));
        idle();
        // The first answer belongs to the real image and carries the FingerQuality as its third
        // argument; the missing file answers FAIL with a null quality.
        FingerQuality quality = (FingerQuality) heard.get(0).get(2);
        // Width and height match the 300 by 360 fingerprint image.
        assertEquals(asList(300, 360), asList(quality.width, quality.height));
        assertTrue(quality.g > 0 && quality.templateQuality > 0);
        assertEquals(asList(ResultCode.FAIL, null), last());
    }
}
