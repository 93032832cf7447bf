/*
 * Fixed int ids and counts: ids from 1000 to 8000 in steps of 1000, two ids at 10000 and 10001, a
 * default id of 1, and a channel name.
 */
package com.belrobex.dixim.android.definitions;

public class IdConstants {
    public static final int defaultId = 1;

    public static final int firstId = 1000;

    public static final int secondId = 2000;

    public static final int thirdId = 3000;

    public static final int fourthId = 4000;

    public static final int fifthId = 5000;

    public static final int sixthId = 6000;

    public static final int seventhId = 7000;

    public static final int eighthId = 8000;

    public static final int tenThousandId = 10000;

    public static final int tenThousandOneId = 10001;

    public static final int tenValue = 10;

    /**
     * Numerically equal to firstId, so a value of 1000 cannot tell the two apart.
     */
    public static final int thousandValue = 1000;

    public static final String generalChannel = "general";
}
