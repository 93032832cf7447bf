/*
 * Final class with no members; it cannot be subclassed.
 */
package com.belrobex.dixim.android.nascontrol;

public final class NasControlUtils {
}
