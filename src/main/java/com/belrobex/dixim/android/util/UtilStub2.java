/*
 * Declares an empty final class with no members or behavior.
 */
package com.belrobex.dixim.android.util;

public final class UtilStub2 {
}
