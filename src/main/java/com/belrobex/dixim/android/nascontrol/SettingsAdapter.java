/*
 * List adapter for a settings screen whose rows are PlaceholderItem objects; each row's RowType
 * picks both its layout and how it is bound. When no view is recycled, getView inflates one for
 * the row's type. bindView then passes it to bindRowContent, which fills in title text, a switch,
 * a button, or a title-and-summary row. getItemViewType and getViewTypeCount use RowType ordinals,
 * so the list only recycles views between rows of the same type.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.util.CustomSwitch;

import java.util.List;

public class SettingsAdapter extends BaseAdapter {

	/**
	 * The ordinals double as view type ids, so reordering or adding constants changes them;
	 * getViewTypeCount follows the number of constants.
	 */
	public enum RowType {
        TITLE,
        SWITCH,
        BUTTON,
        LIST;
    }

	/**
	 * 設定リストのセクションを表す列挙型.
	 */
	public static enum SettingsSection {
        HEADER, REMOTEACCESS, BROWSE_DMS, BROWSE_VDMS, UPLOAD, DETAIL
    }

    private List<? extends ListItem> items;

    private final Context context;

    private final LayoutInflater inflater;

    private Handler handler;

    /**
     * <p>
     * {@link SettingsAdapter}を作成する。
     * </p>
     * @param context
     */
    public SettingsAdapter(Context context, List<ListItem> items) {
        this.context = context;
        // new Handler() binds to the looper of the thread running the constructor, so the adapter
        // must be built on a thread that has one, such as the main thread.
        this.handler = new Handler();
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 行の種類に応じたビューを生成する.
     * @param parent the parent
     * @param position view index
     * @return inflated view with new resource
     */
   protected View inflateRow(ViewGroup parent, int position) {
       // Every item must be a PlaceholderItem, or this cast fails.
       PlaceholderItem item = (PlaceholderItem)getItem(position);
       // Any type other than TITLE, SWITCH or BUTTON, which means LIST, falls through to the
       // default row layout.
       if (item.getRowType() == RowType.TITLE) {
           return inflater.inflate(AppResources.LayoutIds.ROW_TITLE, parent, false);
       } else if (item.getRowType() == RowType.SWITCH) {
           return inflater.inflate(AppResources.LayoutIds.ROW_SWITCH, parent, false);
       } else if (item.getRowType() == RowType.BUTTON) {
           return inflater.inflate(AppResources.LayoutIds.ROW_BUTTON, parent, false);
       }

       /** LIST */
       return inflater.inflate(AppResources.LayoutIds.ROW_DEFAULT, parent, false);
   }

    @Override
    public ListItem getItem(int position) {
        // Unlike ItemAdapter.getItem, this does not check the index, so a position outside the
        // list throws.
        return items.get(position);
    }

    /**
     * 実際のビューを描画する. 1回のバインドで描画するのは1データ分だけ.
     */
    public final void bindView(int position, View view, ViewGroup parent) {
        ListItem item = getItem(position);
        if (item == null || view == null || parent == null) {
            return;
        }
        bindRowContent(view, item, position);
    }

    protected void bindRowContent(View view, ListItem item, int position) {
        PlaceholderItem settingItem = (PlaceholderItem)item;
        if (settingItem.getRowType() == RowType.TITLE) {
            TextView titleText = (TextView)view.findViewById(AppResources.IdIds.TITLE_TEXT);
            titleText.setText(settingItem.getTitle());
        } else if (settingItem.getRowType() == RowType.SWITCH) {
            // A SWITCH row's item must be a SwitchItem. Binding hands the switch view to the item,
            // which keeps it and pushes later state changes into it.
            CustomSwitch switchView = (CustomSwitch)view.findViewById(AppResources.IdIds.SWITCH_VIEW);
            ((SwitchItem)item).bindSwitch(switchView);
        } else if (settingItem.getRowType() == RowType.BUTTON) {
            TextView buttonText = (TextView)view.findViewById(AppResources.IdIds.BUTTON_TEXT);
            if (buttonText != null) {
            	// The text colour is set from the enabled flag on every bind, because a recycled
            	// view still has the previous row's colour.
            	buttonText.setTextColor((settingItem.isEnabled()) ? 
            		context.getResources().getColor(AppResources.ColorIds.COLOR_ENABLED) :
            		context.getResources().getColor(AppResources.ColorIds.COLOR_DISABLED));
            }
            ImageView buttonIcon = (ImageView)view.findViewById(AppResources.IdIds.BUTTON_ICON);

            buttonText.setText(settingItem.getTitle());
            buttonIcon.setImageBitmap(settingItem.getIcon());
        }
        else {
            TextView titleText = (TextView)view.findViewById(AppResources.IdIds.TITLE_TEXT);
            // The null checks let LIST layouts that have no title or summary view still bind.
            if (titleText != null && settingItem.getTitle() != null) {
                titleText.setText(settingItem.getTitle());
            }
            TextView summaryText = (TextView)view.findViewById(AppResources.IdIds.SUMMARY_TEXT);
            // The summary line shows the item's icon URL string.
            if (summaryText != null && settingItem.getIconUrl() != null) {
                summaryText.setText(settingItem.getIconUrl());
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ((PlaceholderItem)getItem(position)).getRowType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView is only offered for the same view type, so its layout already
            // matches this row.
            view = inflateRow(parent, position);
        }

        if (position >= 0 && position < getCount()) {
            bindView(position, view, parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

}
