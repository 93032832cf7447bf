/*
 * String keys for the drag_cp state and drag_cp connection-state entries.
 */
package com.belrobex.dixim.android.remoteaccess;

public class DragCpStateKeys {
    public static final String DRAG_CP_STATE_KEY = "drag_cp_state";
    public static final String DRAG_CP_CONNECTION_STATE_KEY = "drag_cp_connection_state";
}
