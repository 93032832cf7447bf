package com.belrobex.dixim.android.nascontrol;

import android.graphics.Bitmap;

/**
 * Row model used when a real device row is not yet available.
 */
public class PlaceholderItem extends ListItem {

    /**
     * Only the constructors and setIconUrl set these fields; nothing here reloads a row when they
     * change.
     */
    private SettingsAdapter.RowType rowType;                // Row layout type.
    private SettingsAdapter.SettingsSection itemKind;    // Row category.
    private String name;                            // Row title text.
    private String iconUrl;                         // Remote icon URL.
    private String url;                             // Row action path or URL.

    /**
     * Creates a placeholder row.
     */
    public PlaceholderItem(SettingsAdapter.RowType rowType, SettingsAdapter.SettingsSection itemKind, String name, String url) {
        // Leaves iconUrl null and the base icon unset.
        this.rowType = rowType;
        this.itemKind = itemKind;
        this.name = name;
        this.url = url;
    }

    /**
     * Returns the constructor default clickability.
     */
    @Override
    public boolean isClickable() {
        // Placeholder rows are never clickable.
        return false;
    }

    /**
     * Returns no icon resource for placeholder rows.
     */
    @Override
    public int getViewType() {
        // Zero means no icon resource id.
        return 0;
    }

    /**
     * Returns no image kind for placeholder rows.
     */
    @Override
    public ImageKind getImageKind() { return null; }

    /**
     * Returns no summary for placeholder rows.
     */
    @Override
    public String getSummary() { return null; }

    /**
     * Returns no explicit layout id for placeholder rows.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * Returns the configured placeholder title.
     */
    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Returns the configured icon URL.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the configured row category.
     */
    public SettingsAdapter.SettingsSection getItemKind() {
        return itemKind;
    }

    /**
     * Returns the configured row action path or URL.
     */
    public String getPath() {
        return url;
    }

    /**
     * Returns the configured row layout type.
     */
    public SettingsAdapter.RowType getRowType() {
        return rowType;
    }

    /**
     * Stores an icon URL.
     */
    public void setIconUrl(String iconUrl) {
        // Only stores the value; the row is not redrawn.
        this.iconUrl = iconUrl;
    }

    /**
     * Creates a local icon placeholder row.
     */
    public PlaceholderItem(SettingsAdapter.RowType rowType, SettingsAdapter.SettingsSection itemKind, String name, Bitmap icon, String url) {
        // A literal null in the fourth argument cannot compile, because it could match either this
        // Bitmap constructor or the String constructor below; cast it to pick one.
        this.rowType = rowType;
        this.itemKind = itemKind;
        this.name = name;
        // The bitmap goes through the base setter, so iconUrl stays null for this row.
        setIcon(icon);
        this.url = url;
    }

    /**
     * Creates a placeholder row with an icon URL.
     */
    public PlaceholderItem(SettingsAdapter.RowType rowType, SettingsAdapter.SettingsSection itemKind, String name, String icon, String url) {
        this.rowType = rowType;
        this.itemKind = itemKind;
        this.name = name;
        // The icon string is kept as a URL, and no bitmap is set.
        this.iconUrl = icon;
        this.url = url;
    }
}
