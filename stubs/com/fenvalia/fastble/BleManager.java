// Replacement of the BLE library com.fenvalia.fastble, which can't be had: only what the app calls,
// done through Android's Bluetooth GATT API.
package com.fenvalia.fastble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fenvalia.fastble.callback.BleNotifyCallback;
import com.fenvalia.fastble.callback.BleWriteCallback;
import com.fenvalia.fastble.data.BleDevice;
import com.fenvalia.fastble.exception.BleException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NO_STATUS = -1;
    private static BleManager instance;

    private final Map<String, BluetoothGatt> gattByAddress = new HashMap<>();
    // Writes wait here, in order, for their onCharacteristicWrite.
    private final Map<BluetoothGattCharacteristic, LinkedList<BleWriteCallback>> pendingWrites = new HashMap<>();
    private final Map<BluetoothGattCharacteristic, BleNotifyCallback> notifyCallbacks = new HashMap<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LinkedList<BleWriteCallback> callbacks = pendingWrites.get(characteristic);
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            BleWriteCallback callback = callbacks.removeFirst();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(1, 1, characteristic.getValue());
            } else {
                callback.onWriteFailure(new BleException(status, "gatt write failed, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic);
            if (callback != null) {
                callback.onCharacteristicChanged(characteristic.getValue());
            }
        }
    };

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * The device's GATT: connected, with its services discovered, on the first call; kept per
     * device address from then on.
     */
    public synchronized BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        String address = bleDevice.getDevice().getAddress();
        BluetoothGatt gatt = gattByAddress.get(address);
        if (gatt == null) {
            // connectGatt does not use its Context, and the app hands the manager none.
            gatt = bleDevice.getDevice().connectGatt(null, false, gattCallback);
            gatt.discoverServices();
            gattByAddress.put(address, gatt);
        }
        return gatt;
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data,
                      BleWriteCallback callback) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(notFound(uuidService, uuidWrite));
            return;
        }
        LinkedList<BleWriteCallback> callbacks = pendingWrites.get(characteristic);
        if (callbacks == null) {
            callbacks = new LinkedList<>();
            pendingWrites.put(characteristic, callbacks);
        }
        characteristic.setValue(data);
        callbacks.addLast(callback);
        if (!gatt.writeCharacteristic(characteristic)) {
            callbacks.removeLast();
            callback.onWriteFailure(new BleException(NO_STATUS, "gatt writeCharacteristic fail"));
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify,
                       BleNotifyCallback callback) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, uuidService, uuidNotify);
        if (characteristic == null) {
            callback.onNotifyFailure(notFound(uuidService, uuidNotify));
            return;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(NO_STATUS, "gatt setCharacteristicNotification fail"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                callback.onNotifyFailure(new BleException(NO_STATUS, "gatt writeDescriptor fail"));
                return;
            }
        }
        notifyCallbacks.put(characteristic, callback);
        callback.onNotifySuccess();
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuidService,
                                                           String uuidCharacteristic) {
        BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private BleException notFound(String uuidService, String uuidCharacteristic) {
        return new BleException(NO_STATUS, "characteristic " + uuidCharacteristic
                + " of service " + uuidService + " not found");
    }
}
