/*
 * Checks how BiometricsManager connects and disconnects. Initialization must report the service
 * configuration through the getters, and a version code below three must be refused. Requests made
 * before the service is bound must still be answered, and finalization must release the service.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalrafen.biometrics.Biometrics.ResultCode;

import com.zalrafen.stubs.StandIns;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class ConnectionTest extends StandInTest {

    @Test
    public void initializeAnswersTheServiceConfiguration() {
        connect(configuration(7));
        assertEquals(Arrays.asList("onInitialized", ResultCode.OK, "2.4.1", "1.03"), heard.get(0));
        assertTrue(manager.biometricsInitialized());
        assertEquals("2.4.1", manager.getSDKVersion());
        assertEquals("HH-0042", manager.getDeviceId());
        assertEquals("Handheld Pro", manager.getProductName());
        assertEquals(Biometrics.FingerprintScannerType.FAP45, manager.getFingerprintScannerType());
        assertTrue(manager.hasCardReader() && manager.hasNfcCard() && manager.hasFingerprintScanner()
                && manager.hasIrisScanner() && manager.hasMrzReader() && manager.hasFmdMatcher()
                && manager.hasUsbFileAccessEnabling());
    }

    @Test
    public void initializeFailsBelowVersionCodeThree() {
        connect(configuration(2));
        assertEquals(ResultCode.FAIL, heard.get(0).get(1));
    }

    @Test
    public void requestBeforeConnectionIsSentOnConnect() {
        // Building the manager directly skips connect(), so initialize and setPreferences are both
        // issued before any idle() lets the binding complete; the preference request must be held
        // and then answered after onInitialized.
        standIns = StandIns.install(RuntimeEnvironment.getApplication(), configuration(7));
        manager = new BiometricsManager(RuntimeEnvironment.getApplication());
        manager.initializeBiometrics(listener(Biometrics.OnInitializedListener.class));
        manager.setPreferences("volume", "7", listener(Biometrics.PreferencesListener.class));
        idle();
        assertEquals(Arrays.asList("onInitialized", ResultCode.OK, "2.4.1", "1.03"), heard.get(0));
        assertTrue(manager.hasCardReader());
        assertEquals(Arrays.asList("onPreferences", ResultCode.OK, "volume", "7"), heard.get(1));
    }

    @Test
    public void finalizeUnbindsAndStopsTheDeviceService() {
        // Finalizing with true must both unbind one connection and stop the device service.
        manager.finalizeBiometrics(true);
        idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals("com.zalrafen.service",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getPackage());
    }
}
