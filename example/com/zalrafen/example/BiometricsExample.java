package com.zalrafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
        StandIns.install(application, configuration);

        Biometrics biometrics = new BiometricsManager(application);
        biometrics.initializeBiometrics((result, versionName, minimumVersion) ->
                System.out.println("initialized: " + result + ", service " + versionName
                        + ", minimum " + minimumVersion));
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

        biometrics.finalizeBiometrics(true);
        idle();
        System.out.println("finalized");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
