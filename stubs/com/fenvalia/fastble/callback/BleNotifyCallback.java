// Replacement of the BLE library com.fenvalia.fastble, which can't be had: only what the app calls.
package com.fenvalia.fastble.callback;

import com.fenvalia.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
