/*
 * Abstract list adapter that serves a list of ListItem objects to an AdapterView and leaves view
 * creation and binding to subclasses. getView reuses the recycled view or gets a new one from
 * createView. bindView then looks the item up, calls bindItem and, if a listener is set, reports
 * the bound view to it. The listener fires on every bind, not on a user tap.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemAdapter extends BaseAdapter {

    private List<? extends ListItem> items;

    /**
     * Visible to subclasses; this class only stores the flag and never reads it.
     */
    protected boolean selectable = false;

    private final Context context;

    /** 項目のビューがバインドされたときに呼び出されるリスナ。
     */
    public static interface ItemClickListener {
        /**
         * このリストの項目のビューがバインドされた
         * @param view 対象ビュー
         * @param parent リストアイテムは、これのchildとして生成される
         */
        void onItemClick(ItemAdapter listAdapter, int itemIndex, View view, ViewGroup parent);
    }

    private ItemClickListener listener;

    /**
     * {@code ItemAdapter} を構築する。
     * @param context このリストを描画するアクティビティ
     * @param items 表示するListItemのリスト
     */
    public ItemAdapter(Context context, List<? extends ListItem> items) {
        this.context = context;
        this.items = items;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * このリストを描画するアクティビティを返す
     */
    protected Context getContext() {
        return context;
    }

    @Override
    public ListItem getItem(int position) {
        // Returns null for a null or empty list and for any position outside the list, instead of
        // throwing.
        if (items == null || items.size() == 0) return null;
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Viewを生成する.
     */
    protected abstract View createView(ViewGroup parent);

    /**
     * 実際のビューを描画する. 1回のバインドで描画するのは1データ分だけ.
     */
    protected abstract void bindItem(View view, ListItem item, int position);

    @Override
    public int getCount() {
        // Unlike getItem, this reads the list with no null check, so the list must not be null
        // once the adapter is attached.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(parent);
        }

        // A position out of range still gets a view, which is left unbound.
        if (position >= 0 && position < getCount()) {
            bindView(position, view, parent);
        }

        return view;
    }

    /**
     * 指定位置のアイテムをビューにバインドし, リスナに通知する
     */
    public final void bindView(int position, View view, ViewGroup parent) {
        ListItem item = getItem(position);
        // If the item, view or parent is missing, neither binding nor the listener call happens.
        if (item == null || view == null || parent == null) return;

        bindItem(view, item, position);
        if (listener != null) {
            listener.onItemClick(this, position, view, parent);
        }
    }

    public void setSelectable(boolean selectable){
    	this.selectable  = selectable;
    }

}
