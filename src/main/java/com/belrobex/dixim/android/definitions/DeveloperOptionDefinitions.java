/*
 * Lists the developer option values, from NONE to NATIVE, as one enum.
 */
package com.belrobex.dixim.android.definitions;

public class DeveloperOptionDefinitions {
    public enum Option {
        NONE,
        PUBLIC_LEVEL,
        PRIVATE_LEVEL,
        TECHNICAL_INFO,
        DEBUG_LOG,
        PRIVATE_DEBUG_LOG,
        NATIVE;
    }
}
