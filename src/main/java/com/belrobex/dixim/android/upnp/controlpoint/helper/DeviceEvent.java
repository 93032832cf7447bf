/*
 * Event object holding a code, a NetworkErrorType, a name, three ints (total, index, size) and a
 * SearchRequest. The constructor stores all of them unchanged, and getters read them back.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class DeviceEvent extends EventObject {
    private static final long serialVersionUID = -1386767979544082218L;
    private int code;
    private SearchRequest item;
    private NetworkErrorType type;
    private String name;
    private int total;
    private int index;
    private int size;
    
    /**
     * The three ints come in the order total, index, size, so swapping two still compiles; no
     * check relates them.
     */
    public DeviceEvent(Object source, int code, NetworkErrorType type, String name, int total, int index, int size, SearchRequest item) {
        super(source);
        this.code = code;
        this.type = type;
        this.name = name;
        this.total = total;
        this.index = index;
        this.size = size;
        this.item = item;
    }
    
    /**
     * Static accessor that returns the serialVersionUID constant, not data from the event.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public NetworkErrorType getType() {
        return type;
    }
    
    public int getTotal() {
        return total;
    }
    
    public int getCode() {
        return code;
    }
    
    public SearchRequest getItem() {
        return item;
    }

    public int getIndex() {
        return index;
    }

    public int getSize() {
        return size;
    }
    
    public String getName() {
        return name;
    }
}
