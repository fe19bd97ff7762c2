package com.zalrania.btxthermal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import com.telvobex.TransparentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The phone the app runs on, as Robolectric hosts it: BLE supported, Bluetooth on, the app's
 * permissions granted, and the app's own service created and bound when the app binds it (a
 * Robolectric host does not create services by itself).
 */
public final class AppHost {

    private AppHost() {
    }

    public static TransparentService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        TransparentService service = Robolectric.setupService(TransparentService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransparentService.class), service.onBind(null));
        forgetFileProviderRoots();
        return service;
    }

    /** The support FileProvider keeps the first test's storage roots in a static cache. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
