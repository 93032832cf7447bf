/*
 * Pairs a media item with the listener that receives its playback events. Both are set once in the
 * constructor and only read afterwards.
 */
package com.belrobex.dixim.android.util;

public class ItemListenerPair
{
    private MediaItemInfo item;
    private PlaybackListener listener;

    public ItemListenerPair(MediaItemInfo item, PlaybackListener listener)
    {
        super();
        this.item = item;
        this.listener = listener;
    }

    public MediaItemInfo getItem()
    {
        return item;
    }

    public PlaybackListener getListener()
    {
        return listener;
    }

}
