/*
 * Declares an empty final class with no fields or methods.
 */
package com.belrobex.dixim.android.nascontrol.mdns;

public final class MdnsPlaceholderB {
}
