/*
 * Runs one BLE GATT client for a BluetoothLink. connect starts or reuses a GATT connection. Its
 * callbacks then discover services, pick one of two known service and characteristic sets, and
 * enable notifications; only after the descriptor write do they report a connect event and ask for
 * a larger MTU. Notifications are passed to stream.receiveBytes. write either sends one
 * characteristic write or, when data exceeds the payload size, splits it into packets that
 * PacketSender sends one at a time. PacketSender waits on its own monitor until
 * onCharacteristicWrite or a disconnect wakes it. The chosen UUIDs and mtuPayloadSize are static,
 * so all instances share them.
 */
package com.telvobex.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.Keep;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.ComConnection;
import com.telvobex.link.BluetoothLink;

import java.util.ArrayList;
import java.util.UUID;

public class ConnectionManager {
    /**
     * ACS devices use separate notify and write characteristics under this service.
     */
    public final static UUID SERVICE_ACS = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    private final static UUID CHARACTERISTIC_ACS_NOTIFY = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    private final static UUID CHARACTERISTIC_ACS_WRITE = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    public final static UUID SERVICE_TS = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_TS_NOTIFY= UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
    /**
     * TS devices notify and accept writes on the same characteristic.
     */
    private final static UUID CHARACTERISTIC_TS_WRITE = CHARACTERISTIC_TS_NOTIFY;


    /**
     * Set by onServicesDiscovered and read by every write and lookup; it defaults to the ACS set
     * until discovery runs.
     */
    public static UUID currentServiceUuid = SERVICE_ACS;
    private static UUID currentNotifyUuid = CHARACTERISTIC_ACS_NOTIFY;
    private static UUID currentWriteUuid = CHARACTERISTIC_ACS_WRITE;
    /**
     * Client Characteristic Configuration descriptor; writing the enable value to it makes the
     * peripheral start sending notifications.
     */
    public final static UUID DESCRIPTOR_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    public BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    /**
     * Time of the last write, used by write to space writes out.
     */
    private long lastWriteTime;
    String TAG = ConnectionManager.class.getSimpleName();
    BluetoothLink stream;
    /**
     * Only setHighPriority reads this, to skip priority requests unless connected.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // event codes passed to the stream
    private static final int EVENT_CONNECT = 1;
    private static final int EVENT_DISCONNECT = 2;
    private static final int EVENT_SEND_SUCCEEDED = 6;
    private static final int EVENT_SEND_FAILED = 7;

    /**
     * The default ATT MTU is 23 bytes, minus 3 bytes of header per write, which leaves 20. Each
     * connect() starts again from 20, and onMtuChanged only raises it.
     */
    private static int mtuPayloadSize = 23 - 3;
    /**
     * Callbacks arrive on a thread other than the one running write, which is what lets a blocked
     * PacketSender be woken.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
               connectionState = STATE_CONNECTED;
                Logger.info(TAG, "Connected to GATT server.");
                try {
                    // Holds the callback thread for 500 ms before service discovery starts;
                    // discovery results arrive in onServicesDiscovered.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Attempts to discover services after successful connection.
                Logger.info(TAG, "Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                Logger.info(TAG, "Disconnected from GATT server.");
                // The GATT client is released before the stream hears about the disconnect, so any
                // write the stream starts in response finds no connection and fails at once.
                close();
                stream.notifyEvent(EVENT_DISCONNECT);
                // A transfer waiting on an acknowledgement gets none now: wake it as failed.
                PacketSender sender = pendingSender;
                if (sender != null) {
                    synchronized (sender) {
                        // Bumping ackCount lets a sender that has not reached wait yet skip it.
                        // lastResult is still 0, so the packet takes the failure path, and its
                        // retries fail at once because bluetoothGatt is now null.
                        sender.ackCount++;
                        sender.notify();
                    }
                }
            }
        }

       @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.info(TAG, "onMtuChanged mtu to" + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ATT takes 3 bytes per write, so an MTU of 240 gives 237 payload bytes. A failed
                // or smaller result leaves the current size in place.
                int payload = mtu - 3;
                if (payload > mtuPayloadSize)
                    mtuPayloadSize = payload;
            }
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.info(TAG, "Starting enable DATA Line Notificaiton");
            // ACS is checked first, so a device offering both services is treated as ACS.
            if (ConnectionManager.this.bluetoothGatt.getService(SERVICE_ACS) != null ) {
                 currentServiceUuid = SERVICE_ACS;
                 currentNotifyUuid = CHARACTERISTIC_ACS_NOTIFY;
                 currentWriteUuid = CHARACTERISTIC_ACS_WRITE;
            } else  if (ConnectionManager.this.bluetoothGatt.getService(SERVICE_TS) != null ) {
                currentServiceUuid = SERVICE_TS;
                currentNotifyUuid = CHARACTERISTIC_TS_NOTIFY;
                currentWriteUuid = CHARACTERISTIC_TS_WRITE;
            } else {
                Logger.error(TAG, "not find ts service");
                connectionState = STATE_DISCONNECTED;
                Logger.info(TAG, "Disconnected from GATT server because no my service");
                close();
                stream.notifyEvent(EVENT_DISCONNECT);
                return;
            }
            // Fails when the characteristic is missing or the descriptor write could not be
            // queued; both end the connection.
            if (!enableNotification( currentNotifyUuid)) {
                connectionState = STATE_DISCONNECTED;
                Logger.info(TAG, "Disconnected from GATT server why?");
                close();
                stream.notifyEvent(EVENT_DISCONNECT);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {

            // Both branches pass the bytes on; an unexpected UUID only adds a log line.
            if(characteristic.getUuid().equals(currentNotifyUuid)) {
                byte[] data = characteristic.getValue();
                stream.receiveBytes(data);
            } else {
                Logger.info(TAG, "? notify id: " + characteristic.getUuid() );
                byte[] data = characteristic.getValue();
                stream.receiveBytes(data);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Logger.debug(TAG, "onCharacteristicWrite");
            // Write confirmations for other characteristics are ignored.
            if(characteristic.getUuid().equals(currentWriteUuid)) {
                // With no transfer pending, this confirms a single-packet write from write(), so
                // the result goes straight to the stream.
                if (pendingSender == null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        stream.notifyEvent(EVENT_SEND_SUCCEEDED);
                    } else {
                        stream.notifyEvent(EVENT_SEND_FAILED);
                    }
                } else {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The result is stored before ackCount is bumped and the sender notified,
                        // so the woken sender reads the current result.
                        pendingSender.onWriteResult(1);
                    } else {
                        pendingSender.onWriteResult(0);
                    }
                    synchronized (pendingSender) {
                        Logger.debug(TAG, "notify workerThread");
                        // ackCount counts confirmations not yet consumed. If this runs before the
                        // sender reaches wait, the sender sees a non-zero count and does not
                        // block.
                        pendingSender.ackCount++;
                        pendingSender.notify();
                    }
                }
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.info(TAG, "onDescriptorWrite");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info(TAG, descriptor.getCharacteristic().getUuid() + " Notification Enabled");
            }
            // The connect event fires once the notify descriptor write completes, whatever its
            // status.
            if (descriptor.getCharacteristic().getUuid().equals(currentNotifyUuid)) {
                stream.notifyEvent(EVENT_CONNECT);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // requestMtu exists from Lollipop on; the granted size comes back in
                    // onMtuChanged and only raises mtuPayloadSize.
                    Logger.info(TAG, "request 240 mtu:" + bluetoothGatt.requestMtu(240));
                }
            }
        }

        @Keep
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            Logger.info(TAG, "onConnectionUpdated:interval=" + interval + ",latency=" + latency + ",timeout=" + timeout + ",status=" + status);
        }


    };

    /**
     * Gets the system BluetoothManager through App.instance and its adapter; missing services are
     * only logged.
     */
    public ConnectionManager(BluetoothLink stream) {
        super();
        this.stream = stream;

        Logger.info(TAG, "Initializing " + TAG);
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) App.instance.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    public boolean connect(String address) {
        mtuPayloadSize = 23 - 3;
        // Reuses the existing client only for the same address. If reconnecting fails, it falls
        // through and builds a new client.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            Logger.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                this.stream.setState(ComConnection.ComState.COM_OPENNING);
                return true;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warn(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // re-create
        close();
        // autoConnect is false, so this is a direct connection attempt. true only means the
        // attempt started; the result arrives in onConnectionStateChange.
        bluetoothGatt = device.connectGatt(App.instance, false, gattCallback);
        Logger.debug(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        this.stream.setState(ComConnection.ComState.COM_OPENNING);
        return true;
    }


    /**
     * Disconnects and closes the client and then clears it, so later calls see no connection; it
     * does nothing when there is no client.
     */
    public synchronized void close() {
        Logger.error(TAG, "mBluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private boolean enableNotification(UUID characteristicUUID) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        final BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Logger.error(TAG, "Characteristic is null!");
            Logger.error(TAG, "Enableing Notification failed!");
            return false;
        }
        return setCharacteristicNotification(characteristic, true);

    }


    /**
     * Enables delivery locally and writes the CCC descriptor, which the peripheral needs before it
     * sends anything. The returned value only says the write was queued; completion arrives in
     * onDescriptorWrite.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_CCC);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }


    private BluetoothGattCharacteristic findCharacteristic(UUID characteristicUUID) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return null;
        }
        // Looks in whichever service onServicesDiscovered selected.
        BluetoothGattService serverService = bluetoothGatt.getService(currentServiceUuid);
        if (serverService == null) {
            Logger.error(TAG, "Service is not found!");
            return null;
        }
        return serverService.getCharacteristic(characteristicUUID);
    }


    /**
     * Returns whether the write was queued, not whether it succeeded; success is reported later to
     * onCharacteristicWrite.
     */
    private boolean writeRaw(byte[] b) {
        if (bluetoothGatt == null) {
            return  false;
        }
        BluetoothGattService mService = bluetoothGatt.getService(currentServiceUuid);
        if (mService == null) {
            Logger.error(TAG, "ACSService == null");
            return false;
        }
        final BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(currentWriteUuid);
        if (mCharacteristic == null) {
            Logger.error(TAG, "characteristic == null");
            return false;
        }
        mCharacteristic.setValue(b);
        return bluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Non-null while a multi-packet transfer runs. write refuses new data then, and
     * onCharacteristicWrite routes confirmations here instead of to the stream.
     */
    private PacketSender pendingSender;

    class PacketSender implements Runnable {
        /**
         * Confirmations received but not yet consumed, shared with the callback thread under this
         * object's lock.
         */
        private int ackCount = 0;
        private ArrayList<byte[]> packets = new ArrayList<byte[]>();
        private int totalPackets = 0;
        /**
         * 1 after a confirmed successful write and 0 otherwise; reset after each packet.
         */
        private int lastResult = 0;
        /**
         * Retries used for the current packet, at most 3 per packet.
         */
        private int retryCount = 0;

        /**
         * Cuts b into chunks of mtuPayloadSize bytes in order. With 45 bytes and size 20: length
         * goes 45, 25, 5, which gives chunks of 20, 20 and 5 bytes; after the last chunk, length
         * is set to 0 and then goes negative, ending the loop. 40 bytes gives exactly two chunks
         * of 20.
         */
        PacketSender(byte[] b) {
            // split the data into packets of at most mtuPayloadSize bytes
            int i = 0, length = b.length;
            while (length > 0) {
                int partialLength = length - mtuPayloadSize;
                if (partialLength >= 0) {
                    byte[] partialData = new byte[mtuPayloadSize];
                    for (int j = 0; j < mtuPayloadSize; j++) {
                        partialData[j] = b[i * mtuPayloadSize + j];
                    }
                    packets.add(partialData);
                } else {
                    partialLength = length;
                    byte[] partialData = new byte[partialLength];
                    for (int j = 0; j < partialLength; j++) {
                        partialData[j] = b[i * mtuPayloadSize + j];
                    }
                    packets.add(partialData);
                    length = 0;
                }
                i++;
                length -= mtuPayloadSize;
            }
            // Equals the number of chunks made: 45/20 is 2, plus 1 for the remainder of 5, which
            // gives 3.
            totalPackets = b.length / mtuPayloadSize + (b.length % mtuPayloadSize > 0 ? 1 : 0);
        }

        public void onWriteResult(int result) {
            lastResult = result;
        }

        @Override
        public void run() {
            ackCount = 0;
            Logger.debug(TAG, "There are " + totalPackets + " datas to be sended...");
            // count indexes the next packet and totalPackets counts the ones still unsent; both
            // move only when a packet is confirmed.
            for (int count = 0; totalPackets > 0;) {
                Logger.debug(TAG, "sending data..." + "count" + count);
                byte[] b = packets.get(count);
                Logger.info(TAG, "package " + ConvertUtils.bytes2HexString(b));
                // A write that was not queued gets no acknowledgement, so it counts as failed.
                boolean queued = writeRaw(b);
                // Waits only if the write was queued and no confirmation has arrived yet, so a
                // confirmation that lands between writeRaw and this block is not lost. An
                // interrupt ends the wait with lastResult still 0, which counts as a failure.
                synchronized (this) {
                    Logger.debug(TAG, "synchronized...");
                    try {
                        if (queued && ackCount == 0) {
                            Logger.debug(TAG, "waiting...");
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Consumes the one confirmation this write produced.
                if (queued) ackCount--;
                // lastResult is reset so the next packet starts unconfirmed.
                if (queued && lastResult == 1) {
                    Logger.debug(TAG, "send succeed");
                    lastResult = 0;
                    totalPackets--;
                    count++;
                } else {
                    Logger.debug(TAG, "send failed");
                    // Up to 3 resends of the same packet, each waiting as above; the loop stops at
                    // the first confirmed success.
                    while (retryCount < 3) {
                        Logger.debug(TAG, "repeat send data..." + "count" + count);
                        queued = writeRaw(b);
                        retryCount++;
                        synchronized (this) {
                            try {
                                if (queued && ackCount == 0) {
                                    Logger.debug(TAG, "waiting...");
                                    this.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (queued) ackCount--;
                        if (queued && lastResult == 1) {
                            Logger.debug(TAG, "repeat succeed");
                            break;
                        }
                    }
                    // After three failed resends the transfer is abandoned: later packets are
                    // never sent and the stream gets a single failure event.
                    if (retryCount == 3 && lastResult == 0) {
                        pendingSender = null;
                        stream.notifyEvent(EVENT_SEND_FAILED);
                        return;
                    } else {
                        // Reached only after a resend succeeded, so the counters are cleared and
                        // the next packet follows.
                        retryCount = 0;
                        lastResult = 0;
                        totalPackets--;
                        count++;
                        continue;
                    }
                }
            }
            // One success event covers the whole transfer; the per-packet confirmations were all
            // consumed here.
            packets.clear();
            pendingSender = null;
            stream.notifyEvent(EVENT_SEND_SUCCEEDED);
        }
    }



    public void write(byte[] b) {
        // While a transfer runs, new data is dropped with just a warning and no event to the
        // stream.
        if (pendingSender != null) {
            Logger.warn(TAG, "ble busy!");
        } else {
            // keep consecutive writes at least 200 ms apart
            if ((System.currentTimeMillis() - lastWriteTime) < 200)
                try {
                    // Sleeps a full 200 ms rather than the remainder, so a write 50 ms after the
                    // last one starts about 250 ms after it.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            lastWriteTime = System.currentTimeMillis();
            // Data that fits one packet is written directly. Only a failure to queue is reported
            // here; the write's result reaches the stream through onCharacteristicWrite.
            if (b.length <= mtuPayloadSize) {
                if (!writeRaw(b)) {
                    stream.notifyEvent(EVENT_SEND_FAILED);
                }
            } else {
                pendingSender = new PacketSender(b);
                // Runs on the caller's thread, so write blocks until the whole transfer ends. The
                // caller must not be the thread that delivers GATT callbacks, or no confirmation
                // could wake it.
                pendingSender.run();
            }
        }
    }

    /**
     * Does nothing without a live connected client or below Lollipop; otherwise it asks for high
     * or balanced connection priority.
     */
    public void setHighPriority(boolean priority) {
        if (bluetoothGatt == null)
            return;

        if ( connectionState != STATE_CONNECTED)
            return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (priority)
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            else
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }


}
