/*
 * Declares an empty final class with no fields or methods.
 */
package com.belrobex.dixim.android.nascontrol;

public final class PlaceholderB {
}
