/*
 * A Parcelable pair of strings, where either string may be null. writeToParcel writes first and
 * then second, and the Parcel constructor must read them back in that same order, or the two
 * values come back swapped.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPair implements Parcelable
{
    private String first = null;

    private String second = null;
    
    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    public String getSecond()
    {
        return second;
    }

    public String getFirst()
    {
        return first;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(first);
        dest.writeString(second);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<StringPair> CREATOR = new Parcelable.Creator<StringPair>()
    {
        @Override
        public StringPair createFromParcel(Parcel in)
        {
            return new StringPair(in);
        }

        @Override
        public StringPair[] newArray(int size)
        {
            return new StringPair[size];
        }
    };
    
    /**
     * Reads the fields in the order writeToParcel wrote them. Null strings round-trip as null.
     */
    protected StringPair(Parcel in)
    {
        first = in.readString();
        second = in.readString();
    }
}
