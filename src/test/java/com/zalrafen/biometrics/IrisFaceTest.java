package com.zalrafen.biometrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zalrafen.biometrics.Biometrics.EyeSelection;
import com.zalrafen.biometrics.Biometrics.ResultCode;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class IrisFaceTest extends StandInTest {

    /** A 64 by 64 image: a background of the given grey with a darker disc of the given radius. */
    static Bitmap image(int shade, int radius) {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels nearer than radius to (32, 32) get a quarter of the shade, so image(200, 12)
            // is grey 200 with a grey-50 disc about 24 pixels across; multiplying by 0x010101
            // copies the grey into red, green and blue.
            int grey = Math.hypot(i % 64 - 32, i / 64 - 32) < radius ? shade / 4 : shade;
            pixels[i] = 0xFF000000 | grey * 0x010101;
        }
        return Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void captureIrisesAnswersTheAskedEyes() {
        Bitmap left = image(200, 12), right = image(180, 14);
        standIns.device.putEyes(left, right);
        // A null selection gives both eyes. The answer's arguments are the result, the left and
        // right bitmaps, the left and right paths, then the status.
        manager.captureIrises(null, listener(Biometrics.OnIrisesCapturedListener.class));
        idle();
        List<Object> both = last();
        assertEquals(asList(ResultCode.OK, left, right), both.subList(0, 3));
        assertTrue(new File((String) both.get(3)).isFile() && new File((String) both.get(4)).isFile());
        assertEquals("captured BOTH_EYES", both.get(5));
        manager.captureIrises(EyeSelection.RIGHT_EYE, listener(Biometrics.OnIrisesCapturedListener.class));
        idle();
        assertEquals(asList(ResultCode.OK, null, right), last().subList(0, 3));
    }

    @Test
    public void captureIrisesFailsWithNoEyes() {
        manager.captureIrises(EyeSelection.LEFT_EYE, listener(Biometrics.OnIrisesCapturedListener.class));
        idle();
        assertEquals(asList(ResultCode.FAIL, null, null, null, null, "no eyes in front of the scanner"), last());
    }

    @Test
    public void convertToKind7WritesCropsWithTheirQuality() throws Exception {
        manager.convertToKind7(png(image(200, 12), "left.png"), png(image(200, 30), "right.png"),
                listener(Biometrics.OnConvertToKind7Listener.class));
        idle();
        List<Object> kind7 = last();
        assertEquals(ResultCode.OK, kind7.get(0));
        assertTrue(((String) kind7.get(1)).endsWith("left_kind7.png") && new File((String) kind7.get(3)).isFile());
        IrisQuality left = (IrisQuality) kind7.get(2), right = (IrisQuality) kind7.get(4);
        assertEquals(asList(32, 32), asList(left.width, left.height));
        assertTrue(left.contrast > 0 && left.contrast != right.contrast);
    }

    @Test
    public void faceQualityIsComputedFromTheImage() throws Exception {
        Biometrics.OnGetFaceQualityListener listener = listener(Biometrics.OnGetFaceQualityListener.class);
        // The three requests are queued before one idle() and answered in order, so heard.get(0)
        // and get(1) hold the bright and dark answers; index 2 is the quality, after the method
        // name and result.
        manager.getFaceQuality(png(image(220, 20), "bright.png"), listener);
        manager.getFaceQuality(png(image(60, 20), "dark.png"), listener);
        manager.getFaceQuality("/no/such/face.png", listener);
        idle();
        FaceQuality bright = (FaceQuality) heard.get(0).get(2), dark = (FaceQuality) heard.get(1).get(2);
        assertTrue(dark.brightness < bright.brightness && dark.overallQuality > 0);
        assertEquals(asList(ResultCode.FAIL, null), last());
    }

    @Test
    public void convertToJpegWritesAtTheAskedQuality() throws Exception {
        String face = png(image(220, 20), "face.png");
        manager.convertToJpeg(face, 50, null);
        idle();
        File jpeg = new File(face.replace(".png", ".jpg"));
        assertFalse(jpeg.exists());
        manager.convertToJpeg(face, 95, listener(Biometrics.OnConvertToJpegListener.class));
        idle();
        assertEquals(asList(ResultCode.OK, jpeg.getPath()), last());
        long fine = jpeg.length();
        // Rewriting the same file at quality 10 must give fewer bytes than at 95.
        manager.convertToJpeg(face, 10, listener(Biometrics.OnConvertToJpegListener.class));
        idle();
        assertTrue(jpeg.length() < fine);
    }

    @Test
    public void usbAccessAndFlashReachTheDevice() {
        assertNull(standIns.device.usbFileAccess);
        manager.enableFileAccessOverUsb(true);
        assertTrue(manager.cameraFlashControl(false));
        idle();
        assertEquals(asList(true, false), asList(standIns.device.usbFileAccess, standIns.device.flashState));
    }
}
