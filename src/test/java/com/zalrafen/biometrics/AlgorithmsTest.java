/*
 * Exercises the algorithm-backed calls of BiometricsManager: enrolment and matching from image
 * files, the licence check, key-value preferences, close notices sent to open readers, and
 * recovery after a connection drops. Each test writes its inputs as PNG files through png(), calls
 * the manager and uses idle() so the listener runs before heard or last() is read. Entries in
 * heard begin with the callback name, whereas last() is compared with the arguments alone. A drop
 * is simulated by calling onServiceDisconnected directly on a connection that Robolectric recorded
 * as bound.
 */
package com.zalrafen.biometrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.biometrics.Biometrics.ScanType;
import com.zalrafen.stubs.StandIns;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Enrol and match, licences, preferences, close notices and a dropped service. */
public class AlgorithmsTest extends StandInTest {

    /** Writes a person's fingerprint, eyes and face under external storage, named after them. */
    private static void person(String name, int finger, int shade) throws Exception {
        png(StandIns.fingerprint(finger), name + "_fp.png");
        png(IrisFaceTest.image(shade, 12), name + "_left.png");
        png(IrisFaceTest.image(shade, 14), name + "_right.png");
        png(IrisFaceTest.image(shade, 24), name + "_face.png");
    }

    private void enroll(String name, String gps) {
        manager.enrollBiometric(name, gps, name + "_fp.png", name + "_left.png", name + "_right.png",
                name + "_face.png", listener(Biometrics.OnEnrollListener.class));
        // Enrolment answers through a listener, so idle() runs before callers read last().
        idle();
    }

    private void match(String name) {
        manager.matchBiometric(name + "_fp.png", name + "_left.png", name + "_right.png", name + "_face.png",
                listener(Biometrics.OnMatchListener.class));
        idle();
    }

    private static void drop(ServiceConnection connection, String pkg) {
        connection.onServiceDisconnected(new ComponentName(pkg, pkg + ".Service"));
    }

    @Test
    public void enrollStoresASubjectWithReadableFiles() throws Exception {
        person("ada", 1, 200);
        enroll("ada", "51.5,-0.1");
        assertEquals(asList(1, "enrolled subject 1"), last());
        enroll("nobody", "0,0");
        // A name with no files written for it fails with 2 as the first argument instead of
        // enrolling an empty subject.
        assertEquals(asList(2, "no readable biometric file"), last());
    }

    @Test
    public void matchFindsTheEnrolledSubject() throws Exception {
        person("ada", 1, 200);
        person("bob", 2, 120);
        enroll("ada", "51.5,-0.1");
        enroll("bob", "48.9,2.3");
        match("bob");
        List<Object> match = last();
        // The match answers result 1, the second enrolled subject's name and id 2 as a long, and
        // the GPS text that was saved when it enrolled.
        assertEquals(asList(1, "bob", 2L, "48.9,2.3"), match.subList(0, 4));
        assertTrue((int) match.get(4) > 40);
        assertEquals(asList(100, 100), match.subList(5, 7));
        assertTrue(((String) match.get(7)).endsWith("/bob_face.png"));
    }

    @Test
    public void matchFailsForAStrangerAndWithoutTheAlgorithmsService() throws Exception {
        person("ada", 1, 200);
        person("eve", 3, 40);
        enroll("ada", "51.5,-0.1");
        match("eve");
        assertEquals(2, last().get(0));
        // After the first bound connection drops, the next match fails at once: last() is checked
        // with no idle(), and every field after the result is null or zero.
        drop(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0), "com.zalrafen.algorithms");
        manager.matchBiometric("ada_fp.png", null, null, null, listener(Biometrics.OnMatchListener.class));
        assertEquals(asList(2, null, 0L, null, 0, 0, 0, null), last());
    }

    @Test
    public void licenceCheckIsRefused() {
        manager.checkAlgorithmLicenses(listener(Biometrics.OnCheckAlgorithmLicensesListener.class));
        idle();
        assertEquals(asList("onCheckAlgorithmLicenses", ResultCode.FAIL), heard.get(0));
    }

    @Test
    public void preferencesAreStoredByKey() {
        Biometrics.PreferencesListener listener = listener(Biometrics.PreferencesListener.class);
        manager.setPreferences("brightness", "80", listener);
        manager.getPreferences("brightness", listener);
        manager.getPreferences("contrast", listener);
        idle();
        // Index 1 is the first getPreferences answer, after the setPreferences answer at index 0;
        // a key that was never set comes back FAIL with a null value.
        assertEquals(asList(ResultCode.OK, "brightness", "80"), heard.get(1).subList(1, 4));
        assertEquals(asList(ResultCode.FAIL, "contrast", null), last());
    }

    @Test
    public void closeNoticesReachTheOpenReaders() {
        manager.openMRZ(listener(Biometrics.MRZStatusListener.class));
        manager.cardOpenCommand(listener(Biometrics.CardReaderStatusListner.class));
        manager.grabFingerprint(ScanType.SINGLE_FINGER, listener(Biometrics.OnFingerprintGrabbedListener.class));
        idle();
        // Drops the three open answers so that only the close notices are compared.
        heard.clear();
        standIns.device.screenOff();
        idle();
        // One SCREEN_OFF notice reaches each reader opened above, in the order MRZ, card,
        // fingerprint.
        assertEquals(asList(asList("onMRZClose", CloseReasonCode.SCREEN_OFF),
                asList("onCardReaderClosed", CloseReasonCode.SCREEN_OFF),
                asList("onCloseFingerprintReader", CloseReasonCode.SCREEN_OFF)), heard);
        // The card reader is opened again because the screen-off notice closed it; shutDown then
        // reports SYSTEM_OFF.
        manager.cardOpenCommand(listener(Biometrics.CardReaderStatusListner.class));
        idle();
        standIns.device.shutDown();
        idle();
        assertEquals(asList(CloseReasonCode.SYSTEM_OFF), last());
    }

    @Test
    public void aDroppedDeviceServiceIsRebound() {
        manager.cardOpenCommand(listener(Biometrics.CardReaderStatusListner.class));
        idle();
        drop(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0), StandIns.DEVICE_PACKAGE);
        // The drop alone, with no idle(), already tells the open card reader it closed with
        // SYSTEM_OFF.
        assertEquals(asList("onCardReaderClosed", CloseReasonCode.SYSTEM_OFF), heard.get(1));
        // The next request makes the manager bind again, so a fresh onInitialized arrives before
        // the preferences answer.
        manager.setPreferences("volume", "3", listener(Biometrics.PreferencesListener.class));
        idle();
        assertEquals(asList("onInitialized", ResultCode.OK, "2.4.1", "1.03"), heard.get(2));
        assertEquals(asList("onPreferences", ResultCode.OK, "volume", "3"), heard.get(3));
    }
}
