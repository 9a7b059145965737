/*
 * Lets the user set up a connected BLE device and sends the settings as one hex packet over a
 * single GATT characteristic; battery status comes back through notifications. onCreate takes the
 * BleDevice from the launching intent and builds two sound toggle groups and five seek bars from
 * fixed label and hex tables. It restores each control from AppPref, then looks up the service and
 * characteristic in the device's GATT. Send reads every control, saves each hex code to AppPref,
 * and writes a checksummed packet. Connect writes a fixed hex string; a successful write of it
 * subscribes to notifications, whose sixth byte sets the battery icon and text.
 */
package com.fenvalia.blesample;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;
import com.fenvalia.fastble.BleManager;
import com.fenvalia.fastble.callback.BleNotifyCallback;
import com.fenvalia.fastble.callback.BleWriteCallback;
import com.fenvalia.fastble.data.BleDevice;
import com.fenvalia.fastble.exception.BleException;
import com.fenvalia.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OperationActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the launching screen must put the Parcelable BleDevice;
     * onCreate reads it before any BLE call.
     */
    public static final String KEY_DATA = "key_data";
    /**
     * Used both for the lookup in onCreate and directly by write and notify; the lookup compares
     * against UUID.toString(), which is lowercase, so these strings must stay lowercase to match.
     */
    private static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * performWriteOperation compares its argument against this exact string to decide whether to
     * start battery notifications, so writing any other string never subscribes.
     */
    private static final String CONNECT_HEX_STRING = "54544D3A4F4B0D0A00";
    /**
     * Set only when onCreate finds a match; both stay null if the service is absent, and the
     * characteristic stays null if the service lacks it.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private BluetoothGattService bluetoothGattService;

    private SeekBar sbReceiverNoMoving;
    private SeekBar sbReceiverMoving;
    private SeekBar sbVolume;
    private SeekBar sbReceiverNoMovingStart;
    private SeekBar sbFrequency;

    private TextView tvCurrentVolume;
    private TextView tvCurrentReceiverMoving;
    private TextView tvCurrentReceiverNoMoving;
    private TextView tvCurrentReceiverNoMovingStart;
    private TextView tvCurrentFrequency;
    SingleSelectToggleGroup sstgNoMovingSound;
    SingleSelectToggleGroup sstgMovingSound;

    private TextView tvBatteryLevel;
    private ImageView ivBatterStatus;

    /**
     * Map each toggle's label text to the hex code sent for it; onSendButtonClick looks up the
     * checked toggle's text here, so labels must be unique within a group.
     */
    HashMap<String, String> hashMapNoMovingSound;
    HashMap<String, String> hashMapMovingSound;

    private BleDevice bleDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // Must be read before the lookup at the end of onCreate, which asks BleManager for this
        // device's GATT.
        bleDevice = getIntent().getParcelableExtra(KEY_DATA);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationActivity.this.finish();
            }
        });

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendButtonClick();
            }
        });

        findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four identical writes in a row; each one that succeeds starts a notification
                // subscription from its write callback.
                performWriteOperation(CONNECT_HEX_STRING);
                performWriteOperation(CONNECT_HEX_STRING);
                performWriteOperation(CONNECT_HEX_STRING);
                performWriteOperation(CONNECT_HEX_STRING);
            }
        });
        tvBatteryLevel = findViewById(R.id.tvBatteryLevel);
        ivBatterStatus = findViewById(R.id.ivBatterStatus);

        tvCurrentVolume = findViewById(R.id.tvCurrentVolume);
        tvCurrentReceiverMoving = findViewById(R.id.tvCurrentReceiverMoving);
        tvCurrentReceiverNoMoving = findViewById(R.id.tvCurrentReceiverNoMoving);
        tvCurrentReceiverNoMovingStart = findViewById(R.id.tvCurrentReceiverNoMovingStart);
        tvCurrentFrequency = findViewById(R.id.tvCurrentFrequency);

        // The views must be found before the initialize calls below, because setupSeekBar
        // configures these exact bar and label pairs.
        sbReceiverMoving = findViewById(R.id.sbReceiverMoving);
        sbVolume = findViewById(R.id.sbVolume);
        sbReceiverNoMoving = findViewById(R.id.sbReceiverNoMoving);
        sbReceiverNoMovingStart = findViewById(R.id.sbReceiverNoMovingStart);
        sbFrequency = findViewById(R.id.sbFrequency);

        sstgNoMovingSound = findViewById(R.id.sstgNoMovingSound);
        sstgMovingSound = findViewById(R.id.sstgMovingSound);

        // addButtons needs both toggle groups found just above, since it adds its LabelToggle
        // buttons into them.
        addButtons();
        initializeVolume();
        initializeReceiverMoving();
        initializeReceiverNoMoving();
        initializeReceiverNoMovingStart();
        initializeFrequency();

        // Find the service and characteristic by their uuids

        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);

        // Only services the GATT has already discovered are listed here.
        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();

        for (BluetoothGattService service : gattServices) {
            if (service.getUuid().toString().equals(SERVICE_UUID)) {
                bluetoothGattService = service;
                break;
            }
        }
        // With no matching service, onCreate stops early and both fields stay null; the button
        // listeners are already set, and writes still address the device by its UUID strings.
        if (bluetoothGattService == null)
            return;
        List<BluetoothGattCharacteristic> gattCharacteristics =
                bluetoothGattService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            if (characteristic.getUuid().toString().equals(CHARACTERISTIC_UUID)) {
                bluetoothGattCharacteristic = characteristic;
                break;
            }
        }
    }

    /**
     * Builds a 16-byte packet: 75, then 05 01 08, then the eight payload bytes in the order listed
     * below, one checksum byte, and 0D 0A 00. Each seek bar's progress is used directly as an
     * index into its list, which stays in range because setupSeekBar sets the bar's max to size -
     * 1.
     */
    private void onSendButtonClick() {
        // 1. packet_type = 05
        // 2. remote_pet_id = 01
        // 3. payload_length = 0x08,
        // [0.=package_header,1=receiver_moving_indication_interval, 2=vibration_volume, 3=receiver_no_moving_indication_interval, 4=receiver_no_moving_indication_start_interval, 5=no_moving_tone, 6=moving_tone, 7=frequency],
        // 4. checksum = sum
        // 5. \r
        // 6. \n
        // 7. final package

        String packageHeaderHex = "00";
        String movingReceiverHex = listReceiverMoving.get(sbReceiverMoving.getProgress()).hexCode;
        String movingVolumeHex = listVolume.get(sbVolume.getProgress()).hexCode;
        String receiverNoMovingHex = listReceiverNoMoving.get(sbReceiverNoMoving.getProgress()).hexCode;
        String receiverNoMovingStartHex = listReceiverNoMovingStart.get(sbReceiverNoMovingStart.getProgress()).hexCode;
        // Turns the checked toggle's label back into its hex code through the group's map; the
        // checked id names the LabelToggle that addButtonToGroup added.
        String noMovingToneHex = hashMapNoMovingSound.get(
                ((LabelToggle) sstgNoMovingSound.findViewById(sstgNoMovingSound.getCheckedId())).getText().toString());
        String movingToneHex = hashMapMovingSound.get(
                ((LabelToggle) sstgMovingSound.findViewById(sstgMovingSound.getCheckedId())).getText().toString());
        String frequencyHex = listFrequency.get(sbFrequency.getProgress()).hexCode;

        // Storing the user's last selection
        AppPref.getInstance(this).setValue("PREF_SELECTED_RECEIVER_MOVING_INDICATION_INTERVAL", movingReceiverHex);
        // These keys match the ones read by the initialize methods and the addButtonToGroup
        // helpers, so the next onCreate restores each control to the code saved here.
        AppPref.getInstance(this).setValue("PREF_SELECTED_VOLUME", movingVolumeHex);
        AppPref.getInstance(this).setValue("PREF_SELECTED_RECEIVER_NO_MOVING_INDICATION_INTERVAL", receiverNoMovingHex);
        AppPref.getInstance(this).setValue("PREF_SELECTED_RECEIVER_NO_MOVING_INDICATION_START_INTERVAL", receiverNoMovingStartHex);
        AppPref.getInstance(this).setValue("PREF_SELECTED_NO_MOVING_SOUND", noMovingToneHex);
        AppPref.getInstance(this).setValue("PREF_SELECTED_MOVING_SOUND", movingToneHex);
        AppPref.getInstance(this).setValue("PREF_SELECTED_FREQUENCY", frequencyHex);

        // Get payload
        String payload = packageHeaderHex + " " +
                movingReceiverHex + " " +
                movingVolumeHex + " " +
                receiverNoMovingHex + " " +
                receiverNoMovingStartHex + " " +
                noMovingToneHex + " " +
                movingToneHex + " " +
                frequencyHex;

        // Calculate checksum by adding all bytes in hex format
        String checksumHex = getCheckSum(
                "05", "01", "08", packageHeaderHex, movingReceiverHex, movingVolumeHex, receiverNoMovingHex, receiverNoMovingStartHex, noMovingToneHex, movingToneHex, frequencyHex
        );

        //Set sum value and create final package value
        String packageHeader = "75 05 01 08" + " ";
        // Trailer bytes sent after the checksum; they are not part of the checksum.
        String carriageReturn = " 0D 0A 00";
        // Spaces only separate bytes while building. With all-zero choices, start 01, tones 04 and
        // frequency F6, the packet is 75 05 01 08 00 00 00 00 01 04 04 F6 0D 0D 0A 00.
        String packageValue = packageHeader + payload + " " + checksumHex + carriageReturn;

        // Remove space from string
        performWriteOperation(packageValue.replaceAll(" ", ""));
    }

    /**
     * Adds the packet type, id and length bytes to the eight payload bytes, each parsed as
     * base-16, and returns the low byte as two uppercase hex digits. The leading 75 and the
     * trailer are left out. Example: 05+01+08+00+00+00+00+01+04+04+F6 = 5+1+8+1+4+4+246 = 269 =
     * 0x10D, returned as "0D". A string that is not valid hex makes parseInt throw
     * NumberFormatException.
     */
    private String getCheckSum(String packetType, String remotePetId, String payloadLenght, String packageHeaderHex, String movingReceiverHex, String movingVolumeHex, String receiverNoMovingHex, String receiverNoMovingStartHex, String noMovingToneHex, String movingToneHex, String frequencyHex) {

        int packetTypeInt = Integer.parseInt(packetType, 16);
        int remotePetIdInt = Integer.parseInt(remotePetId, 16);
        int payloadLenghtInt = Integer.parseInt(payloadLenght, 16);
        int packageHeaderHexInt = Integer.parseInt(packageHeaderHex, 16);
        int movingReceiverHexInt = Integer.parseInt(movingReceiverHex, 16);
        int movingVolumeHexInt = Integer.parseInt(movingVolumeHex, 16);
        int receiverNoMovingHexInt = Integer.parseInt(receiverNoMovingHex, 16);
        int receiverNoMovingStartHexInt = Integer.parseInt(receiverNoMovingStartHex, 16);
        int noMovingToneHexInt = Integer.parseInt(noMovingToneHex, 16);
        int movingToneHexInt = Integer.parseInt(movingToneHex, 16);
        int frequencyHexInt = Integer.parseInt(frequencyHex, 16);


        int sum = packetTypeInt + remotePetIdInt + payloadLenghtInt + packageHeaderHexInt + movingReceiverHexInt +
                movingVolumeHexInt + receiverNoMovingHexInt + receiverNoMovingStartHexInt + noMovingToneHexInt +
                movingToneHexInt + frequencyHexInt;

        // %02X pads to at least two digits; a sum above 0xFF gives three digits, and keeping the
        // last two yields sum mod 256, so 0x10D becomes "0D".
        String sumHex = String.format("%02X", sum);
        if (sumHex.length() > 2)
            sumHex = sumHex.substring(sumHex.length() - 2);
        return sumHex;
    }

    /**
     * Converts the hex string to bytes and writes it to the fixed service and characteristic, with
     * toasts for each step. A null or empty string is skipped before any toast or write.
     */
    private void performWriteOperation(final String stringDataInHex) {

        if (TextUtils.isEmpty(stringDataInHex))
            return;
        Toast.makeText(this, "Sending: " + stringDataInHex, Toast.LENGTH_SHORT).show();
        // HexUtil turns each pair of hex digits into one byte, so the string must have no spaces;
        // onSendButtonClick strips them before calling.
        BleManager.getInstance().write(
                bleDevice,
                SERVICE_UUID,
                CHARACTERISTIC_UUID,
                HexUtil.hexStringToBytes(stringDataInHex),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        // The callbacks post to the UI thread before showing toasts or touching
                        // views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String text = "write success, current: " + current
                                        + " total: " + total
                                        + " justWrite: " + HexUtil.formatHexString(justWrite, true);
                                Toast.makeText(OperationActivity.this, text, Toast.LENGTH_SHORT).show();

                                // stringDataInHex is the captured argument, so this test separates
                                // connect writes from settings packets; only connect writes
                                // subscribe to battery notifications.
                                if (stringDataInHex.equals(CONNECT_HEX_STRING)) {
                                    performNotifyOperationForBatteryStatus();
                                }
                            }
                        });
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OperationActivity.this, exception.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Subscribes to notifications on the same characteristic used for writes and routes each
     * changed value to setBatteryStatusFromHex. It is called from the write callback of the
     * connect string, so the subscription starts only after that write succeeds.
     */
    private void performNotifyOperationForBatteryStatus() {

        BleManager.getInstance().notify(
                bleDevice,
                SERVICE_UUID,
                CHARACTERISTIC_UUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OperationActivity.this, "Battery Notification Success", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OperationActivity.this, "Battery Notification Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // formatHexString with true puts a space between bytes, so the
                                    // split gives one entry per byte and index 5 is the sixth
                                    // byte. A value shorter than six bytes throws
                                    // ArrayIndexOutOfBoundsException, which the catch below
                                    // reports as a toast.
                                    String value = HexUtil.formatHexString(data, true);
                                    String[] valueArray = value.trim().split(" ");
                                    setBatteryStatusFromHex(valueArray[5]);
                                } catch (Exception e) {
                                    Toast.makeText(OperationActivity.this, "Exception in reading battery status!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Maps the code case-insensitively to an icon and label: 00 is charging, and 01 to 05 run from
     * full down to very low. Any other code leaves both views as they were.
     */
    private void setBatteryStatusFromHex(String batteryLevelHex) {
        if (batteryLevelHex.equalsIgnoreCase("00")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_charging);
            tvBatteryLevel.setText("[BATTERY_CHARGE_IN_PROGRESS]");
        } else if (batteryLevelHex.equalsIgnoreCase("01")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_90);
            tvBatteryLevel.setText("[BATTERY_FULL_95]");
        } else if (batteryLevelHex.equalsIgnoreCase("02")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_80);
            tvBatteryLevel.setText("[BATTERY_GOOD_80]");
        } else if (batteryLevelHex.equalsIgnoreCase("03")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_50);
            tvBatteryLevel.setText("[BATTERY_MEDIUM_50]");
        } else if (batteryLevelHex.equalsIgnoreCase("04")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_20);
            tvBatteryLevel.setText("[BATTERY_LOW_20]");
        } else if (batteryLevelHex.equalsIgnoreCase("05")) {
            ivBatterStatus.setImageResource(R.drawable.ic_battery_0);
            tvBatteryLevel.setText("[BATTERY_VERY_LOW]");
        }
    }

    /**
     * Returns the index of the first item whose hexCode equals the given code. A null code or no
     * match gives 0, so a missing or unknown saved value starts the bar at its first entry.
     * Example: "00" in the frequency list gives 10.
     */
    private int getPositionFromHexCode(ArrayList<DataItem> list, String hexCode) {

        int position = 0; // send 0 as default position

        if (hexCode == null) {
            return position;
        }

        // equals is case-sensitive, so the saved code must use the same case as the table; the
        // stored values come from these tables, so they do.
        for (int i = 0; i < list.size(); i++) {
            DataItem dataItem = list.get(i);
            if (dataItem.hexCode.equals(hexCode)) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Volume labels rise from 0% to 90%. After 0% sends 00, the codes fall from 09 for 10% to 01
     * for 90%, so a higher percentage sends a smaller code.
     */
    private void initializeVolume() {
        listVolume = new ArrayList<>();
        listVolume.add(new DataItem("0%", "00"));
        listVolume.add(new DataItem("10%", "09"));
        listVolume.add(new DataItem("20%", "08"));
        listVolume.add(new DataItem("30%", "07"));
        listVolume.add(new DataItem("40%", "06"));
        listVolume.add(new DataItem("50%", "05"));
        listVolume.add(new DataItem("60%", "04"));
        listVolume.add(new DataItem("70%", "03"));
        listVolume.add(new DataItem("80%", "02"));
        listVolume.add(new DataItem("90%", "01"));

        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_VOLUME", null);
        setupSeekBar(listVolume, selectedHexCode, sbVolume, tvCurrentVolume);
    }

    /**
     * Four moving-interval entries with codes 00 to 03; progress 0 to 3 picks them in order.
     */
    private void initializeReceiverMoving() {

        listReceiverMoving = new ArrayList<>();
        listReceiverMoving.add(new DataItem("10_SEC", "00"));
        listReceiverMoving.add(new DataItem("20_SEC", "01"));
        listReceiverMoving.add(new DataItem("30_SEC", "02"));
        listReceiverMoving.add(new DataItem("No", "03"));

        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_RECEIVER_MOVING_INDICATION_INTERVAL", null);
        setupSeekBar(listReceiverMoving, selectedHexCode, sbReceiverMoving, tvCurrentReceiverMoving);
    }

    /**
     * Seven no-moving entries, 4_SEC to 10_SEC, with codes 00 to 06.
     */
    private void initializeReceiverNoMoving() {

        listReceiverNoMoving = new ArrayList<>();
        listReceiverNoMoving.add(new DataItem("4_SEC", "00"));
        listReceiverNoMoving.add(new DataItem("5_SEC", "01"));
        listReceiverNoMoving.add(new DataItem("6_SEC", "02"));
        listReceiverNoMoving.add(new DataItem("7_SEC", "03"));
        listReceiverNoMoving.add(new DataItem("8_SEC", "04"));
        listReceiverNoMoving.add(new DataItem("9_SEC", "05"));
        listReceiverNoMoving.add(new DataItem("10_SEC", "06"));

        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_RECEIVER_NO_MOVING_INDICATION_INTERVAL", null);
        setupSeekBar(listReceiverNoMoving, selectedHexCode, sbReceiverNoMoving, tvCurrentReceiverNoMoving);
    }

    /**
     * Codes start at 01 for 2_SEC and end at 0B for 12_SEC, eleven entries in all; no entry uses
     * 00.
     */
    private void initializeReceiverNoMovingStart() {

        listReceiverNoMovingStart = new ArrayList<>();
        listReceiverNoMovingStart.add(new DataItem("2_SEC", "01"));
        listReceiverNoMovingStart.add(new DataItem("3_SEC", "02"));
        listReceiverNoMovingStart.add(new DataItem("4_SEC", "03"));
        listReceiverNoMovingStart.add(new DataItem("5_SEC", "04"));
        listReceiverNoMovingStart.add(new DataItem("6_SEC", "05"));
        listReceiverNoMovingStart.add(new DataItem("7_SEC", "06"));
        listReceiverNoMovingStart.add(new DataItem("8_SEC", "07"));
        listReceiverNoMovingStart.add(new DataItem("9_SEC", "08"));
        listReceiverNoMovingStart.add(new DataItem("10_SEC", "09"));
        listReceiverNoMovingStart.add(new DataItem("11_SEC", "0A"));
        listReceiverNoMovingStart.add(new DataItem("12_SEC", "0B"));

        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_RECEIVER_NO_MOVING_INDICATION_START_INTERVAL", null);
        setupSeekBar(listReceiverNoMovingStart, selectedHexCode, sbReceiverNoMovingStart, tvCurrentReceiverNoMovingStart);
    }

    /**
     * Twenty-one entries: F6 to FF for Down, 00 for Normal at index 10, and 01 to 0A for Up. With
     * nothing saved, getPositionFromHexCode returns 0, so the bar starts at Down F6, not Normal.
     */
    private void initializeFrequency() {

        listFrequency = new ArrayList<>();
        listFrequency.add(new DataItem("Down F6", "F6"));
        listFrequency.add(new DataItem("Down F7", "F7"));
        listFrequency.add(new DataItem("Down F8", "F8"));
        listFrequency.add(new DataItem("Down F9", "F9"));
        listFrequency.add(new DataItem("Down FA", "FA"));
        listFrequency.add(new DataItem("Down FB", "FB"));
        listFrequency.add(new DataItem("Down FC", "FC"));
        listFrequency.add(new DataItem("Down FD", "FD"));
        listFrequency.add(new DataItem("Down FE", "FE"));
        listFrequency.add(new DataItem("Down FF", "FF"));
        listFrequency.add(new DataItem("Normal 00", "00"));
        listFrequency.add(new DataItem("Up 01", "01"));
        listFrequency.add(new DataItem("Up 02", "02"));
        listFrequency.add(new DataItem("Up 03", "03"));
        listFrequency.add(new DataItem("Up 04", "04"));
        listFrequency.add(new DataItem("Up 05", "05"));
        listFrequency.add(new DataItem("Up 06", "06"));
        listFrequency.add(new DataItem("Up 07", "07"));
        listFrequency.add(new DataItem("Up 08", "08"));
        listFrequency.add(new DataItem("Up 09", "09"));
        listFrequency.add(new DataItem("Up 0A", "0A"));

        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_FREQUENCY", null);
        setupSeekBar(listFrequency, selectedHexCode, sbFrequency, tvCurrentFrequency);
    }


    /**
     * Sets the bar's range to 0..size-1 so every progress is a valid list index. It restores the
     * position from the saved hex code and keeps the label in step with the selected item's text.
     */
    private void setupSeekBar(final ArrayList<DataItem> list, String selectedHexCode, final SeekBar seekBar, final TextView textView) {

        seekBar.setMax(list.size() - 1);
        seekBar.setProgress(
                getPositionFromHexCode(list, selectedHexCode)
        );
        // The label is set from the progress just applied, so it shows the restored item even
        // before any listener exists.
        textView.setText(
                list.get(seekBar.getProgress()).text
        );

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Runs for user drags and programmatic changes alike and updates only the
                    // label; the chosen value is read back from the progress when send is pressed.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textView.setText(
                                list.get(progress).text
                        );
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
    }

    /**
     * Fills both label-to-hex maps and both toggle groups with buttons 1 to 4 sending 04 to 07.
     * The maps are created first because addButtonToGroup decides the default selection from
     * whether the map is still empty.
     */
    private void addButtons() {

        hashMapNoMovingSound = new HashMap<>();
        hashMapMovingSound = new HashMap<>();

        addButtonToGroupNoMovingSound("1", "04");
        addButtonToGroupNoMovingSound("2", "05");
        addButtonToGroupNoMovingSound("3", "06");
        addButtonToGroupNoMovingSound("4", "07");

        addButtonToGroupMovingSound("1", "04");
        addButtonToGroupMovingSound("2", "05");
        addButtonToGroupMovingSound("3", "06");
        addButtonToGroupMovingSound("4", "07");
    }

    /**
     * Re-reads the saved no-moving sound code for each button; the value is the same for all four.
     */
    private void addButtonToGroupNoMovingSound(String text, String hexCode) {
        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_NO_MOVING_SOUND", null);
        addButtonToGroup(sstgNoMovingSound, hashMapNoMovingSound, text, hexCode, selectedHexCode);
    }

    private void addButtonToGroupMovingSound(String text, String hexCode) {
        String selectedHexCode = AppPref.getInstance(this).getValue("PREF_SELECTED_MOVING_SOUND", null);
        addButtonToGroup(sstgMovingSound, hashMapMovingSound, text, hexCode, selectedHexCode);
    }

    /**
     * Creates a toggle, checks it when it matches the saved code, records its label in the map and
     * adds it to the group.
     */
    private void addButtonToGroup(SingleSelectToggleGroup sstg, HashMap<String, String> hashMap, String text, String hexCode, String selectedHexCode) {

        LabelToggle labelToggle = getButton(text);

        // With no saved code, only the first button added is checked, because the map is still
        // empty then and put runs only after this test. A saved code that matches no button leaves
        // the group with nothing checked.
        if (selectedHexCode == null) {
            if (hashMap.isEmpty()) {
                labelToggle.setChecked(true);
            }
        } else {
            if (selectedHexCode.equalsIgnoreCase(hexCode)) {
                labelToggle.setChecked(true);
            }
        }
        hashMap.put(text, hexCode);

        sstg.addView(labelToggle);
    }

    /**
     * Creates an unchecked LabelToggle with the given label; setPadding takes pixels, so the
     * padding does not scale with screen density.
     */
    private LabelToggle getButton(String text) {
        LabelToggle labelToggle = new LabelToggle(this);
        labelToggle.setText(text);
        labelToggle.setPadding(8, 8, 8, 8);
        return labelToggle;
    }

    /**
     * One selectable setting: text is shown in the current-value label, and hexCode is the byte
     * sent in the packet and saved to AppPref.
     */
    public class DataItem {

        String text;
        String hexCode;

        DataItem(String text, String hexCode) {
            this.text = text;
            this.hexCode = hexCode;
        }
    }

    /**
     * Tables built by the initialize methods; each index equals the matching seek bar's progress,
     * so entry order sets both the bar's positions and the codes sent.
     */
    ArrayList<DataItem> listReceiverMoving;
    ArrayList<DataItem> listReceiverNoMoving;
    ArrayList<DataItem> listReceiverNoMovingStart;
    ArrayList<DataItem> listVolume;
    ArrayList<DataItem> listFrequency;

}
