package com.lantevik.plugin.memsearch.internal;

/**
 * Structure for an address.
 */
public class AddressDetail {
    /**
     * Address entry
     */
    public int address;
    /**
     * Search range of this entry.
     */
    public int start;
    public int end;
    /**
     * New value to be written to the address.
     */
    public int newValue;
    /**
     * Data type.
     */
    public EnumInputMode datatype;
    /**
     * User-defined name for this address.
     */
    public String name;
    /**
     * User-defined label for this address.
     */
    public String usrlabel;
    /**
     * Whether this address is locked.
     */
    public boolean lock;

    /**
     * newValue, usrlabel and lock are not set here, so they start as 0, null and false until
     * assigned.
     */
    public AddressDetail(int address, int start, int end, EnumInputMode datatype, String name) {
        this.address = address;
        this.start = start;
        this.end = end;
        this.name = name;
        this.datatype = datatype;
    }
}
