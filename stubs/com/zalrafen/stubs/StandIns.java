/*
 * STAND-IN, not the device's software: installs plain stand-ins for the handheld's two services
 * (the device service and the algorithms service) into Robolectric, so that a real
 * BiometricsManager binds and talks to them, and holds the image work the two share.
 */
package com.zalrafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.zalrafen.sdk.ServiceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public final class StandIns {
    public static final String DEVICE_PACKAGE = "com.zalrafen.service";

    public final DeviceServiceStub device;
    public final AlgorithmsServiceStub algorithms = new AlgorithmsServiceStub();

    private StandIns(Bundle configuration) {
        device = new DeviceServiceStub(configuration);
    }

    /**
     * Registers both stand-ins for the intents the manager binds; the device stand-in answers
     * the configuration request with the given Bundle.
     */
    public static StandIns install(Application application, Bundle configuration) {
        StandIns standIns = new StandIns(configuration);
        register(application, ServiceConstants.CREDENCE_SERVICE, DEVICE_PACKAGE, new Messenger(standIns.device));
        register(application, ServiceConstants.ALGORITHMS_SERVICE, ServiceConstants.ALGORITHMS_PACKAGE,
                new Messenger(standIns.algorithms));
        return standIns;
    }

    private static void register(Application application, String action, String pkg, Messenger messenger) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, pkg + ".Service"),
                messenger.getBinder());
    }

    /**
     * A synthetic fingerprint for callers to put on the scanner: rings around a centre, twisted
     * around points drawn from the variant, so that each variant is a different finger.
     */
    public static Bitmap fingerprint(int variant) {
        int w = 300, h = 360;
        Random random = new Random(variant);
        double cx = w * (0.3 + 0.4 * random.nextDouble()), cy = h * (0.3 + 0.4 * random.nextDouble());
        double[] twists = new double[16];
        for (int i = 0; i < twists.length; i++) {
            twists[i] = (i % 2 == 0 ? w : h) * (0.1 + 0.8 * random.nextDouble());
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double phase = Math.hypot(x - cx, y - cy) * 0.55;
                for (int i = 0; i < twists.length; i += 2) {
                    phase += (i % 4 == 0 ? 1 : -1) * Math.atan2(y - twists[i + 1], x - twists[i]);
                }
                int grey = (int) (128 + 100 * Math.sin(phase));
                pixels[y * w + x] = 0xFF000000 | grey * 0x010101;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Sends to the client; before any client has spoken there is nobody to tell. */
    static void send(Messenger to, int what, int arg1, Bundle data) {
        if (to == null) {
            return;
        }
        Message message = Message.obtain(null, what, arg1, 0);
        message.setData(data);
        try {
            to.send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grey levels of a bitmap, row by row. */
    static byte[] grey(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) (((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 3);
        }
        return grey;
    }

    static FingerprintTemplate template(Bitmap bitmap) {
        return new FingerprintTemplate(new FingerprintImage(bitmap.getWidth(), bitmap.getHeight(), grey(bitmap)));
    }

    /** The bitmap in the file, or null when there is no readable image there. */
    static Bitmap read(String path) {
        return path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
    }

    /** The path with its extension replaced by the given ending. */
    static String beside(String path, String ending) {
        return path.replaceFirst("(\\.[^./]*)?$", ending);
    }

    /** Writes the bitmap in the given format; a relative name goes under external storage. */
    static String write(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) {
        File file = name.startsWith("/") ? new File(name) : new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getAbsolutePath();
    }
}
