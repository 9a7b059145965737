// Replacement of the BLE library com.fenvalia.fastble, which can't be had: only what the app calls.
package com.fenvalia.fastble.callback;

import com.fenvalia.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
