/*
 * Runs one full session of the Biometrics API under Robolectric and prints each answer. It
 * installs StandIns with a device configuration, initializes a BiometricsManager and reads the
 * reported capabilities. It then grabs a fingerprint, converts it to an ISO FMD, compares that FMD
 * with itself and finalizes. Each asynchronous call is followed by idle(), so the listener has run
 * before the next step reads its result. Results pass between steps through one-element arrays,
 * because lambdas and anonymous classes can only capture effectively final locals.
 */
package com.zalrafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library against the stand-in services, as an app on the handheld would:
 * mvn -B -q test -Dtest=BiometricsExample
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricsExample {

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        Bundle configuration = new Bundle();
        configuration.putString("VERSION_NAME", "3.1.0");
        configuration.putInt("VERSION_CODE", 31);
        configuration.putString("DEVICE_ID", "ZR-000117");
        configuration.putString("PRODUCT_NAME", "Zalrafen Handheld");
        configuration.putString("FINGERPRINT_SCANNER_TYPE", "FAP45");
        configuration.putBoolean("FINGERPRINT_SCANNER", true);
        configuration.putBoolean("CARD_READER", true);
        configuration.putBoolean("FMD_MATCHER", true);
        // The configuration is installed before the manager is built, so the service it binds to
        // answers with these values; ConnectionTest shows a version code of 2 fails initialization
        // while 7 succeeds.
        StandIns standIns = StandIns.install(application, configuration);

        Biometrics biometrics = new BiometricsManager(application);
        biometrics.initializeBiometrics((result, versionName, minimumVersion) ->
                System.out.println("initialized: " + result + ", service " + versionName
                        + ", minimum " + minimumVersion));
        // Lets the initialization listener run, so the service configuration is in place before
        // the getters below read it.
        idle();
        System.out.println("SDK version:            " + biometrics.getSDKVersion());
        System.out.println("device library version: " + biometrics.getDeviceLibraryVersion());
        System.out.println("device id:              " + biometrics.getDeviceId());
        System.out.println("product name:           " + biometrics.getProductName());
        System.out.println("card reader:            " + biometrics.hasCardReader());
        System.out.println("NFC card:               " + biometrics.hasNfcCard());
        System.out.println("fingerprint scanner:    " + biometrics.hasFingerprintScanner());
        System.out.println("fingerprint type:       " + biometrics.getFingerprintScannerType());
        System.out.println("iris scanner:           " + biometrics.hasIrisScanner());
        System.out.println("USB file access:        " + biometrics.hasUsbFileAccessEnabling());
        System.out.println("MRZ reader:             " + biometrics.hasMrzReader());
        System.out.println("FMD matcher:            " + biometrics.hasFmdMatcher());

        // The finger is placed before grabbing so the grab can finish in the next idle();
        // FingerprintTest shows that with no finger the listener first hears INTERMEDIATE with a
        // null image and template.
        standIns.device.putFinger(StandIns.fingerprint(1));
        // One-element holder because the anonymous listener cannot assign a captured local; the
        // bitmap is read by convertToFmd after idle().
        Bitmap[] grabbed = new Bitmap[1];
        biometrics.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, new Biometrics.OnFingerprintGrabbedListener() {
            @Override
            public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bitmap, byte[] iso,
                                             String filePath, String hint) {
                System.out.println("fingerprint: " + result + ", " + hint + ", file " + filePath
                        + ", ISO template of " + iso.length + " bytes");
                grabbed[0] = bitmap;
            }

            @Override
            public void onCloseFingerprintReader(Biometrics.CloseReasonCode reason) {
                System.out.println("fingerprint reader closed: " + reason);
            }
        });
        idle();
        byte[][] fmd = new byte[1][];
        biometrics.convertToFmd(grabbed[0], Biometrics.FmdFormat.ISO_19794_2_2005, (result, data) -> {
            System.out.println("FMD: " + result + ", " + data.length + " bytes");
            fmd[0] = data;
        });
        idle();
        // FingerprintTest expects two templates of the same finger to score above 40 and more than
        // four times a different finger.
        biometrics.compareFmd(fmd[0], fmd[0], Biometrics.FmdFormat.ISO_19794_2_2005, (result, score) ->
                System.out.println("FMD compared with itself: " + result + ", score " + score));
        idle();

        // As ConnectionTest checks, true both unbinds the connection and stops the device service.
        biometrics.finalizeBiometrics(true);
        idle();
        System.out.println("finalized");
    }

    /**
     * Runs the tasks currently due on the main looper, which is where this run's listener calls
     * are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
