/*
 * Abstract base for list rows. Subclasses supply the view type, image kind, layout id, title,
 * summary and clickability. This class keeps an icon bitmap and the hidden, selected and enabled
 * flags. Whether a row can be shown depends on both the hidden flag and a non-empty summary.
 */
package com.belrobex.dixim.android.nascontrol;

import android.graphics.Bitmap;
import android.text.TextUtils;

public abstract class ListItem implements Cloneable {

    public static enum ImageKind {
        /** 標準アイコン */
        ICON,
        /** サムネイル画像 */
        THUMBNAIL,
    }

    private Bitmap icon;

    private boolean hidden = false;

    private boolean selected = false;

    private boolean enabled = true;

    /**
     * クローンを作成する。
     *
     * @return クローン。
     *
     * @see Object#clone()
     */
    @Override
    public final ListItem clone() {
        // Object.clone makes a shallow copy, so the clone shares the same icon bitmap.
        try {
            return (ListItem)super.clone();
        } catch (final CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable; the checked exception is
            // turned into an error.
            throw new InternalError(e.toString());
        }
    }

    public abstract int getViewType();

    public abstract ImageKind getImageKind();

    public abstract int getLayoutId();

    public abstract String getTitle();

    public abstract String getSummary();

    public Bitmap getIcon() {
        return icon;
    }

    public abstract boolean isClickable();

    public String getDisplayTitle() {
        // Returns the raw title by default; subclasses can override it to change how the title is
        // shown.
        return getTitle();
    }

    /**
     * アイテムが表示可能かを判定する。
     *
     * @return 表示可能な場合は {@code true}, そうでない場合は {@code false}。
     */
    public boolean isDisplayable() {
        if (hidden) return false;
        // An item that is not hidden but has a null or empty summary is still reported as not
        // displayable.
        return !TextUtils.isEmpty(getSummary());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * アイテムを非表示にする。
     */
    public void hide() {
        // No method clears this flag, so hiding an item is one-way.
        hidden = true;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setSelected(boolean selected){
    	this.selected = selected;
    }

}
