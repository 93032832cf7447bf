/*
 * Shows DLNA resources in a list view after dropping some of them by MIME type when the adapter is
 * built. The constructor runs the protection filter once. getView asks the subclass's createView
 * for a row when none is recycled and fills it through bindItem. The filter removes entries from
 * the caller's own list and keeps that same list as the adapter's data, so the caller sees the
 * removal too. Lookups by position return null instead of throwing when the list is empty or the
 * position is out of range.
 */
package com.belrobex.dixim.android.util.customize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrobex.dixim.android.util.DlnaResource;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemAdapter extends BaseAdapter {
    private List<DlnaResource> items ;

    /**
     * The resource id is not used; the list must not be null, since the filter iterates it
     * straight away.
     */
    public ItemAdapter(int resourceId, List<DlnaResource > items) {
        this.items = filterByProtection(items);
    }

    private boolean hasEncryptedItems(List<DlnaResource > items) {
        for (DlnaResource item : items) {
            if (item != null && item.getMimeType() != null)
                if (item.getMimeType().contains("application/x-dixim-encrypted")
                         && !item.getMimeType().equals("application/x-dixim-encrypted-dl-data") ) {
                    return true;
                }
        }
        return false;
    }

    private boolean hasEncryptedDlData(List<DlnaResource> items) {
        for (DlnaResource item : items) {
            if (item != null && item.getMimeType() != null) {
                if (item.getMimeType().equals("application/x-dixim-encrypted-dl-data")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasDtcp1OrEncrypted(List<DlnaResource> items) {
		for (DlnaResource item : items) {
			if (item != null && item.getMimeType() != null) {
				if (item.getMimeType().equals("application/x-dtcp1")
						|| item.getMimeType().contains("application/x-dixim-encrypted")) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Only the first rule whose check holds is applied, and the list it builds holds the items to
     * remove, not the ones to keep. Example: with MIME types application/x-dixim-encrypted-video
     * and video/mp4, the first rule removes the encrypted item; with only dl-data and video/mp4,
     * the second rule removes video/mp4. Null items and items without a MIME type are never
     * collected, so they always stay.
     */
    private List<DlnaResource> filterByProtection(List<DlnaResource > items) {
        List<DlnaResource> protectedItems = new ArrayList<DlnaResource >();
        if (hasEncryptedItems(items)) {
            for (DlnaResource item : items) {
				if (item != null) {
					if (item.getMimeType()!= null) {
						if (item.getMimeType().contains("application/x-dixim-encrypted")) {
							protectedItems.add(item);
						}
					}
				}
            }
        } else if (hasEncryptedDlData(items)) {
            for (DlnaResource item : items) {
                if (item != null && item.getMimeType() != null) {
                    if (!item.getMimeType().equals("application/x-dixim-encrypted-dl-data")) {
                        protectedItems.add(item);
                    }
                }
            }
        } else if (hasDtcp1OrEncrypted(items)) {
            for (DlnaResource item : items) {
                if (item != null
                        && item.getMimeType() != null) {
                    if (!item.getMimeType().equals("application/x-dtcp1")
                            && !item.getMimeType().contains("application/x-dixim-encrypted")) {
                        protectedItems.add(item);
                    }
                }
            }
        }

        if (protectedItems.size() > 0)
            items.removeAll(protectedItems);

        return items;
    }


    /**
     * Binding is skipped rather than failing when the item, the row view or the parent is null.
     */
    private final void bindView(int position, View convertView, ViewGroup parent) {
        DlnaResource item = getItem(position);
        if (item == null || convertView == null || parent == null)
            return;
        bindItem(convertView, item);
    }

    @Override
    public DlnaResource getItem(int position) {
        if (items == null || items.size() == 0)
            return null;
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return items.size() ;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createView(parent);
        // Out-of-range positions return the row unbound, so it may still show whatever a recycled
        // view held.
        if (position < 0 || position >= getCount())
            return convertView;
        bindView(position, convertView, parent);
        return convertView;
    }

    protected abstract View createView(ViewGroup parent) ;

    protected abstract void bindItem(View convertView, DlnaResource item) ;
}
