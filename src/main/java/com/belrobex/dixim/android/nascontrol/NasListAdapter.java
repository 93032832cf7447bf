/*
 * Inflates one row per NAS device and fills it with the title, an icon bitmap or fallback
 * drawable, a session badge, a notice marker and a button. The button reports the row's position
 * to the click callback. The base adapter calls createView to build a row and bindItem to fill it.
 * clearListener detaches the callback, so later button presses do nothing.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapts device list items for the NAS device list.
 */
public class NasListAdapter extends ItemAdapter {

    /**
     * Receives item click events.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives a list position.
     */
    public interface OnPositionListener {
        void onPosition(int position);
    }

    /**
     * Receives a list position.
     */
    public interface PositionCallback {
        void onPosition(int position);
    }

    private final int layoutRes;                // Layout resource used for rows.
    private final LayoutInflater inflater;      // Inflater used to create row views.
    /**
     * Cleared by clearListener; the button handler checks for null, so presses after clearing are
     * ignored.
     */
    private OnItemClickListener itemClickListener; // Device list item click callback.

    /**
     * Creates a device list adapter.
     */
    public NasListAdapter(Context context, int layoutRes, List<ListItem> items, OnItemClickListener listener) {
        super(context, items);
        this.itemClickListener = listener;
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void clearListener() {
        super.clearListener();
        itemClickListener = null;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Passing false keeps the row unattached; the parent only supplies layout parameters.
        return inflater.inflate(layoutRes, parent, false);
    }

    @Override
    protected void bindItem(View view, ListItem item, final int position) {

        // The row layout must hold these views as well as the notice and button views used below;
        // only the title view is null-checked.
        View layoutPlane = view.findViewById(AppResources.IdIds.layoutPlane);
        ImageView imageIcon = (ImageView) view.findViewById(AppResources.IdIds.imageIcon);
        ImageView imageBadge = (ImageView) view.findViewById(AppResources.IdIds.imageBadge);
        layoutPlane.setVisibility(View.VISIBLE);

        TextView textTitle = (TextView) view.findViewById(AppResources.IdIds.textTitle);
        if (textTitle != null && item.getTitle() != null) {
            textTitle.setText(item.getTitle());
        }
        imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A bitmap set on the item takes precedence; otherwise the drawable id from getViewType is
        // shown, which for a NasDevice is the device icon.
        if (item.getIcon() != null) {
            imageIcon.setImageBitmap(item.getIcon());
        } else {
            imageIcon.setImageResource(item.getViewType());
        }
        // Every item in the list must be a NasDevice, or this cast fails.
        NasDevice device = (NasDevice)item;

        // getSessionState yields STATE_IDLE when there is no session, so only a session whose
        // state was set to STATE_DONE shows badgeDone.
        int deviceSessionState = device.getSessionState();
        if (deviceSessionState == NasDevice.STATE_DONE) {
            int id = AppResources.DrawableIds.badgeDone;
            imageBadge.setImageResource(id);
        } else {
            int id = AppResources.DrawableIds.badgeDefault;
            imageBadge.setImageResource(id);
        }

        // INVISIBLE rather than GONE keeps the marker's space, so rows with and without notices
        // line up.
        int noticeVisibility = device.hasNoticeNews() ? View.VISIBLE : View.INVISIBLE;
        View noticeIcon = view.findViewById(AppResources.IdIds.noticeIcon);
        noticeIcon.setVisibility(noticeVisibility);

        // Devices without session data hide the badge, whatever image was chosen above.
        int stateVisibility = device.hasSession() ? View.VISIBLE : View.INVISIBLE;
        imageBadge.setVisibility(stateVisibility);

        ImageButton imageButton = (ImageButton) view.findViewById(AppResources.IdIds.imageButton);
        // The position captured here is the one this bind received.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }
}
