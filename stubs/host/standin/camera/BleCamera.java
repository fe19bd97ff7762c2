/*
 * Stand-in for the thermal camera, for runs and tests: its BLE front under Robolectric, whose
 * Bluetooth shadows are the host here. install() puts an advertising peripheral in range; a GATT
 * connection to it offers the ACS service (notify characteristic with its CCC descriptor, write
 * characteristic), and each write goes to the CameraResponder, whose reply comes back as
 * notifications of at most 20 bytes. Callbacks arrive on the camera's own thread, in order, as a
 * peripheral's would, and stop once the app closes its BluetoothGatt.
 */
package standin.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class BleCamera {

    public static final String DEFAULT_NAME = "BlueNRG-CAM";
    static final UUID SERVICE = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    static final UUID NOTIFY = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    static final UUID WRITE = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The camera's ATT MTU: a larger request is granted this, so 20 bytes go in a packet. */
    public int mtu = 23;

    public final CameraResponder responder;
    public final String address;
    private final String name;
    private final int rssi;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BleCamera");
        t.setDaemon(true);
        return t;
    });

    /** address like "00:11:22:33:44:55"; rssi in dBm as the scan reports it. */
    public BleCamera(String address, String name, int rssi, CameraResponder responder) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.responder = responder;
    }

    public BleCamera(String address, CameraResponder responder) {
        this(address, DEFAULT_NAME, -60, responder);
    }

    /**
     * Makes the camera known to the host's Bluetooth: its name, its scan result (also handed to
     * scans already running) and its GATT server. Bluetooth must be on.
     */
    public BluetoothDevice install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off: turn it on before installing the camera");
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[5 + nameBytes.length];
        advertisement[0] = 2; // flags: LE general discoverable, no BR/EDR
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1); // complete local name
        advertisement[4] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(shadowGatt, shadowGatt.getGattCallback(), notify));
        responder.newLink();
        // the peripheral accepts the connection a moment later
        radio.schedule(() -> shadowGatt.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Sits between the shadow GATT (which calls back at once, on the caller's thread) and the
     * app's callback: answers writes through the responder and passes every callback on from the
     * camera's thread.
     */
    private class Link extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadowGatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean notifying;

        Link(ShadowBluetoothGatt shadowGatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.shadowGatt = shadowGatt;
            this.app = app;
            this.notify = notify;
        }

        private void post(Runnable callback) {
            radio.execute(() -> {
                if (!shadowGatt.isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCC.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(() -> app.onMtuChanged(gatt, Math.min(mtu, BleCamera.this.mtu), status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            post(() -> app.onConnectionUpdated(gatt, interval, latency, timeout, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (!WRITE.equals(characteristic.getUuid())) {
                return;
            }
            byte[] reply = responder.receive(written, written.length);
            for (int i = 0; i < reply.length && notifying; i += mtu - 3) {
                byte[] packet = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + mtu - 3));
                post(() -> {
                    notify.setValue(packet);
                    app.onCharacteristicChanged(gatt, notify, packet);
                });
            }
        }
    }
}
