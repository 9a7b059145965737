/*
 * Runs OperationActivity end to end against the simulated receiver from LaunchOperationScreen. It
 * checks seek bar ranges and labels, tone toggles, the packet Send writes, the writes and
 * notification subscription Connect makes, battery notifications and error toasts. Before each
 * test, openScreen gives it a fresh receiver and screen. The helpers reach the GATT Robolectric
 * recorded for that device and drive it through its shadow, feeding notifications straight into
 * the app's GATT callback. Results are read only from views, toasts, the shadow's last written
 * bytes and descriptor values, so the tests pin the exact bytes sent.
 */
package com.fenvalia.blesample;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvalia.fastble.utils.HexUtil;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.fenvalia.blesample.LaunchOperationScreen.CHARACTERISTIC;
import static com.fenvalia.blesample.LaunchOperationScreen.CLIENT_CONFIG;
import static com.fenvalia.blesample.LaunchOperationScreen.SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperationActivityTest {

    /**
     * This order must match the step arrays passed to moveSeekBars and the lastSteps and steps
     * arrays. Reordering it silently pairs steps with the wrong bar.
     */
    private static final int[] SEEK_BARS = {R.id.sbReceiverMoving, R.id.sbVolume, R.id.sbReceiverNoMoving,
            R.id.sbReceiverNoMovingStart, R.id.sbFrequency};
    private BluetoothDevice device;
    private OperationActivity activity;

    @Before
    public void openScreen() {
        device = LaunchOperationScreen.receiver();
        activity = LaunchOperationScreen.open(device).get();
    }

    private SeekBar seekBar(int id) {
        return activity.findViewById(id);
    }

    /** Moves the five seek bars, in the order of SEEK_BARS, to the given steps. */
    private void moveSeekBars(int... steps) {
        // steps needs at least five entries; any extra ones are ignored.
        for (int i = 0; i < SEEK_BARS.length; i++) {
            // setProgress fires the bar's change listener just as a drag would. The label test
            // relies on this, with no touch event.
            seekBar(SEEK_BARS[i]).setProgress(steps[i]);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String checkedTone(SingleSelectToggleGroup group) {
        return ((LabelToggle) group.findViewById(group.getCheckedId())).getText().toString();
    }

    /** A user's tap on a tone toggle; the group hears of it through the main looper. */
    private void clickTone(SingleSelectToggleGroup group, int index) {
        group.getChildAt(index).performClick();
        // Without this idle, a Send right after the click would still see the previously checked
        // toggle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGatt gatt() {
        // Index 0 is the first GATT opened on this device. BleManager keeps one GATT per address,
        // so a screen reopened for the same device reuses it.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private BluetoothGattCharacteristic ffe1() {
        // Reads the services discovered during setup, so it only works once the screen has opened.
        return gatt().getService(SERVICE).getCharacteristic(CHARACTERISTIC);
    }

    /** The receiver notifies a value on ffe1. */
    private void notifyBattery(String hex) {
        byte[] value = HexUtil.hexStringToBytes(hex);
        // The three-argument callback below falls through to the two-argument one that BleManager
        // overrides. That method reads the characteristic's stored value, so setValue must come
        // first.
        ffe1().setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), ffe1(), value);
    }

    @Test
    public void opensWithRangesLabelsAndTones() {
        // Largest step of each bar, in SEEK_BARS order. For example, sbFrequency runs from 0 to
        // 20.
        int[] lastSteps = {3, 9, 6, 10, 20};
        for (int i = 0; i < SEEK_BARS.length; i++) {
            assertEquals(lastSteps[i], seekBar(SEEK_BARS[i]).getMax());
        }
        // Joining the five labels puts them all in one assert, so a failure shows every label at
        // once.
        assertEquals("10_SEC 0% 4_SEC 2_SEC Down F6", text(R.id.tvCurrentReceiverMoving) + " "
                + text(R.id.tvCurrentVolume) + " " + text(R.id.tvCurrentReceiverNoMoving) + " "
                + text(R.id.tvCurrentReceiverNoMovingStart) + " " + text(R.id.tvCurrentFrequency));
        assertEquals(4, activity.sstgNoMovingSound.getChildCount());
        assertEquals(4, activity.sstgMovingSound.getChildCount());
        // Both groups open with their first toggle, labelled "1", checked.
        assertEquals("1", checkedTone(activity.sstgNoMovingSound));
        assertEquals("1", checkedTone(activity.sstgMovingSound));
    }

    @Test
    public void opensForAReceiverWithoutTheService() {
        // The FF address has no interceptor, so its GATT offers no services. Send then gets
        // BleManager's not-found BleException, which the screen shows as a toast instead of
        // crashing.
        activity = LaunchOperationScreen.open(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:11:22:33:44:FF")).get();
        activity.findViewById(R.id.btnSend).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("BleException"));
    }

    @Test
    public void sendSavesSelectionAndReopenRestoresIt() {
        // Each step stays within its bar's maximum from opensWithRangesLabelsAndTones.
        int[] steps = {2, 5, 6, 3, 13};
        moveSeekBars(steps);
        // Child indexes are zero-based, so index 2 is the toggle labelled "3" and index 3 is the
        // one labelled "4", as the asserts below expect.
        clickTone(activity.sstgNoMovingSound, 2);
        clickTone(activity.sstgMovingSound, 3);
        activity.findViewById(R.id.btnSend).performClick();
        activity.finish();

        // The old activity is finished and a new one is opened for the same device. The restored
        // steps and tones can therefore only come from what Send saved.
        activity = LaunchOperationScreen.open(device).get();
        for (int i = 0; i < SEEK_BARS.length; i++) {
            assertEquals(steps[i], seekBar(SEEK_BARS[i]).getProgress());
        }
        assertEquals("3", checkedTone(activity.sstgNoMovingSound));
        assertEquals("4", checkedTone(activity.sstgMovingSound));
    }

    @Test
    public void seekBarLabelFollowsItsStep() {
        seekBar(R.id.sbVolume).setProgress(5);
        seekBar(R.id.sbFrequency).setProgress(13);
        // Worked values: volume step 5 reads "50%" (step 0 reads "0%"), and frequency step 13
        // reads "Up 03".
        assertEquals("50%", text(R.id.tvCurrentVolume));
        assertEquals("Up 03", text(R.id.tvCurrentFrequency));
    }

    @Test
    public void sendWritesThePacket() {
        activity.findViewById(R.id.btnSend).performClick();
        // The packet at the opening steps and tones is sixteen bytes. The stub reports it as one
        // write, so the toast says current 1 of total 1 and lists the same bytes with spaces.
        assertEquals("7505010800000000010404F60D0D0A00",
                HexUtil.formatHexString(shadowOf(gatt()).getLatestWrittenBytes(), false));
        assertEquals("write success, current: 1 total: 1 justWrite: 75 05 01 08 00 00 00 00 01 04 04 F6 0D 0D 0A 00",
                ShadowToast.getTextOfLatestToast());

        moveSeekBars(3, 1, 6, 10, 9);
        clickTone(activity.sstgNoMovingSound, 3);
        clickTone(activity.sstgMovingSound, 3);
        activity.findViewById(R.id.btnSend).performClick();
        // Compared with the first packet, the first four bytes and the closing 0D 0A 00 are
        // unchanged. Only the bytes between them follow the bars and tones.
        assertEquals("75050108000309060B0707FF380D0A00",
                HexUtil.formatHexString(shadowOf(gatt()).getLatestWrittenBytes(), false));
    }

    @Test
    public void connectWritesFourTimesAndAsksForNotifications() {
        activity.findViewById(R.id.btnConnect).performClick();
        // Sending, write success and notification success, four times each
        assertEquals(12, ShadowToast.shownToastCount());
        // showedToast searches every toast shown so far, not only the latest. This checks one of
        // the four writes.
        assertTrue(ShadowToast.showedToast("write success, current: 1 total: 1 justWrite: 54 54 4D 3A 4F 4B 0D 0A 00"));
        assertEquals("Battery Notification Success", ShadowToast.getTextOfLatestToast());
        // {1, 0} is ENABLE_NOTIFICATION_VALUE, which BleManager.notify writes to the 2902
        // descriptor.
        assertArrayEquals(new byte[]{1, 0}, ffe1().getDescriptor(CLIENT_CONFIG).getValue());
    }

    @Test
    public void refusedNotificationsShowFailure() {
        // Runs after setup has connected, since gatt() needs the screen's GATT.
        // setCharacteristicNotification then returns false, and BleManager reports a notify
        // failure.
        shadowOf(gatt()).disallowCharacteristicNotification(ffe1());
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("Battery Notification Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryNotificationSetsIconAndText() {
        // Connect registers the notify callback on ffe1. Before that, BleManager drops
        // notifications because it finds no callback.
        activity.findViewById(R.id.btnConnect).performClick();
        ImageView icon = activity.findViewById(R.id.ivBatterStatus);

        notifyBattery("AA0102030403");
        assertEquals("[BATTERY_MEDIUM_50]", text(R.id.tvBatteryLevel));
        // getCreatedFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.ic_battery_50, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Differs from the previous value only in its last byte, yet gives the same text and icon.
        notifyBattery("AA0102030407");
        assertEquals("[BATTERY_MEDIUM_50]", text(R.id.tvBatteryLevel));
        assertEquals(R.drawable.ic_battery_50, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A two-byte value is rejected, and the screen shows an error toast instead of a level.
        notifyBattery("AA01");
        assertEquals("Exception in reading battery status!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedWriteShowsTheException() {
        // BleManager turns the refused write into a BleException passed to onWriteFailure, and the
        // screen toasts its text.
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        activity.findViewById(R.id.btnSend).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("BleException"));
    }

    @Test
    public void backClosesTheScreen() {
        // The back image finishes the activity instead of only hiding it.
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
