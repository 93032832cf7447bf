/*
 * A playlist that loads entries one index at a time by sending a browse request Intent to
 * dmpService. The Intent action comes from the item's Udn, and the object ID is taken from the
 * LocalContents list at that index. The constructor casts playItem to LocalContents, so any other
 * PlaybackItem type fails with ClassCastException.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class DmrPlayList extends MediaPlayList
{
    private List<String> objectIds;

    private String deviceUdn;

    private String browseAction = null;

    public DmrPlayList(ContextWrapper contextWrapper, Bundle options, PlaybackItem playItem)
    {
        super(contextWrapper, options, playItem);
        browseAction = playItem.getUdn();
        LocalContents targets = (LocalContents)playItem;
        deviceUdn = targets.getDeviceUdn();
        objectIds = targets.getObjectIds();
    }

    /**
     * The method is synchronized so that the pendingRequests check and add act as one step. A
     * second call for an index that is already pending returns without sending a request.
     */
    @Override
    protected synchronized void onLoadItem(int index)
    {
        try
        {
            if (dmpService == null)
            {
                return;
            }
            if (pendingRequests.contains(index))
            {
                return;
            }
            pendingRequests.add(index);

            Intent intent = new Intent(browseAction);
            intent.putExtra("index", index);
            intent.putExtra("deviceUdn", deviceUdn);
            // An index outside objectIds throws IndexOutOfBoundsException, which the
            // RuntimeException handler logs and rethrows.
            intent.putExtra("objectId", objectIds.get(index));
            intent.putExtra("total", objectIds.size());
            intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", ratingOption);
            intent.putExtra("select_res_for_dmr", continuous);

            dmpService.browseRequest(intent, browseListener);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
