/*
 * Builds a simulated BLE receiver in Robolectric and launches OperationActivity for it, then
 * prints the screen's labels, checked tones and battery text. receiver() gives every call a new
 * address and a connection interceptor that fills each GATT opened on that device with the ffe0
 * service. open() passes the device to the activity and runs it through setup.
 * OperationActivityTest reuses both helpers and the three UUIDs, so a change here changes its
 * fixtures too.
 */
package com.fenvalia.blesample;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.TextView;

import com.fenvalia.fastble.data.BleDevice;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the Android host and Bluetooth stack: it plays a receiver
 * whose GATT offers service ffe0 with characteristic ffe1, opens OperationActivity for it and
 * prints what the screen shows. Run: mvn -B test -Dtest=LaunchOperationScreen
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchOperationScreen {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so it keeps counting across every test in one run. The first receiver is
     * 00:11:22:33:44:01 and the second is ...:02. Because each test gets a fresh address, a GATT
     * that BleManager cached for an earlier test is never found again.
     */
    private static int receivers;

    /**
     * A receiver at an address of its own: each new connection to it offers ffe0/ffe1 (write and
     * notify, with the 2902 descriptor) and allows notifications on ffe1.
     */
    static BluetoothDevice receiver() {
        String address = String.format("00:11:22:33:44:%02X", ++receivers);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The interceptor runs for each GATT connection opened on this device. Every BluetoothGatt
        // therefore gets its own new service and characteristic objects.
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                BluetoothGattService service = new BluetoothGattService(SERVICE,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                // The service is only discoverable. It shows up in getService after
                // discoverServices runs, which BleManager calls right after connecting.
                shadowOf(gatt).addDiscoverableService(service);
                // Without this, the shadow refuses setCharacteristicNotification on ffe1.
                // refusedNotificationsShowFailure undoes it to reach the failure path.
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        });
        return device;
    }

    /**
     * Opens the screen for the device as Android does, with the BleDevice under KEY_DATA.
     */
    static ActivityController<OperationActivity> open(BluetoothDevice device) {
        // The BleDevice travels as a Parcelable extra under the activity's own KEY_DATA key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class)
                .putExtra(OperationActivity.KEY_DATA, new BleDevice(device));
        // setup() runs create, start, postCreate, resume and visible. The returned activity
        // therefore has its views laid out and its startup work done, including the first GATT
        // connection.
        return Robolectric.buildActivity(OperationActivity.class, intent).setup();
    }

    @Test
    public void launch() {
        // Only prints and asserts nothing, so the test fails only if a lookup throws.
        OperationActivity activity = open(receiver()).get();
        int[] labels = {R.id.tvCurrentReceiverMoving, R.id.tvCurrentVolume, R.id.tvCurrentReceiverNoMoving,
                R.id.tvCurrentReceiverNoMovingStart, R.id.tvCurrentFrequency};
        for (int id : labels) {
            TextView label = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + label.getText());
        }
        for (SingleSelectToggleGroup group : new SingleSelectToggleGroup[]{activity.sstgNoMovingSound,
                activity.sstgMovingSound}) {
            // getCheckedId gives the id of the selected toggle, and the group's findViewById turns
            // it into that LabelToggle. Each group must have a checked toggle, or checked is null.
            LabelToggle checked = group.findViewById(group.getCheckedId());
            System.out.println(activity.getResources().getResourceEntryName(group.getId())
                    + ": " + checked.getText());
        }
        TextView battery = activity.findViewById(R.id.tvBatteryLevel);
        System.out.println("tvBatteryLevel: " + battery.getText());
    }
}
