package com.zalrafen.biometrics;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.zalrafen.stubs.StandIns;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared setup: the stand-ins installed, a real manager connected to them, and listeners that
 * record each call as its method name followed by its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected final List<List<Object>> heard = new ArrayList<>();
    protected StandIns standIns;
    protected BiometricsManager manager;

    protected static Bundle configuration(int versionCode) {
        Bundle configuration = new Bundle();
        configuration.putString("VERSION_NAME", "2.4.1");
        configuration.putInt("VERSION_CODE", versionCode);
        configuration.putString("DEVICE_ID", "HH-0042");
        configuration.putString("PRODUCT_NAME", "Handheld Pro");
        configuration.putString("FINGERPRINT_SCANNER_TYPE", "FAP45");
        for (String capability : new String[]{"CARD_READER", "FINGERPRINT_SCANNER", "IRIS_SCANNER",
                "NFC_CARD", "MRZ_READER", "FMD_MATCHER", "USB_FILE_ACCESS"}) {
            configuration.putBoolean(capability, true);
        }
        return configuration;
    }

    @Before
    public void connectManager() {
        connect(configuration(7));
        // Clearing here drops the initialisation callback that connect() recorded.
        heard.clear();
    }

    protected void connect(Bundle configuration) {
        standIns = StandIns.install(RuntimeEnvironment.getApplication(), configuration);
        manager = new BiometricsManager(RuntimeEnvironment.getApplication());
        manager.initializeBiometrics(listener(Biometrics.OnInitializedListener.class));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the image as a PNG file under external storage and returns its path. */
    protected static String png(Bitmap image, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @SuppressWarnings("unchecked")
    protected <T> T listener(Class<T> type) {
        // Every call on the proxy appends its method name and arguments to heard and returns null.
        // A listener method with a primitive return type would therefore fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            call.addAll(Arrays.asList(args));
            heard.add(call);
            return null;
        });
    }

    /** The arguments of the last call heard, without its method name. */
    protected List<Object> last() {
        // Needs at least one call heard; the returned list is a view onto that recorded call.
        List<Object> call = heard.get(heard.size() - 1);
        return call.subList(1, call.size());
    }
}
