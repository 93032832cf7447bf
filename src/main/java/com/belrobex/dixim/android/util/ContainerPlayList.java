/*
 * A playlist whose action string, returned by getAction, is the Udn taken from the given history
 * item.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

public class ContainerPlayList extends ActionPlayList
{
    private String containerId = null;

    public ContainerPlayList(ContextWrapper contextWrapper, Bundle options, MusicPlaybackHistory playItem)
    {
        super(contextWrapper, options, playItem);
        containerId = playItem.getUdn();
    }

    @Override
    protected String getAction()
    {
        return containerId;
    }
}
