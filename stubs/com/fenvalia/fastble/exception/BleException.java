// Replacement of the BLE library com.fenvalia.fastble, which can't be had: only what the app calls.
package com.fenvalia.fastble.exception;

/**
 * A failed BLE operation: a code (the GATT status where the stack gave one) and a description.
 */
public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
