/*
 * Data types for values, each paired with the fixed integer code toInt returns.
 */
package com.lantevik.plugin.memsearch.internal;

public enum EnumInputMode {
    INT(0),
    CHAR(1),
    SHORT(2);

    private int type;

    EnumInputMode(int type) {
        this.type = type;
    }

    public int toInt() {
        return type;
    }
}
