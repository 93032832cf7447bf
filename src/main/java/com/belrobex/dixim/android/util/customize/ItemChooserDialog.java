package com.belrobex.dixim.android.util.customize;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrobex.dixim.android.util.DlnaResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lets the user choose one item from a list.
 *
 */
public class ItemChooserDialog extends DialogFragment {
    /**
     * Receives the result of the selection.
     *
     */
    public interface SelectionListener {
        /**
         * Called when a user selects an item.
         *
         * @param item Selected item
         */
        public void onItemSelected(DlnaResource item);
        /**
         * Called when the selection is cancelled.
         */
        public void onSelectionCancelled();
    }

    public static String className = "com.belrobex.dixim.android.util.customize.k";

    /**
     * Items to present to the user
     */
    static List<DlnaResource> items = new ArrayList<DlnaResource>();

    /**
     * Listener, that handles item selection
     */
    private static SelectionListener listener = null;

    /**
     * Adapter, which creates and handles each item's view
     */
    private static ItemAdapter adapter;

    /**
     * Drawable to be used as the list's divider
     */
    private static Drawable divider = null;

    /**
     * Title presented to the user
     */
    public String title = null;
    /**
     * Text to present to the user
     */
    public String message = null;
    /**
     * Text to show on positive button
     */
    public String positiveLabel  = null;
    /**
     * Text to show on negative button – it won't be shown if the value is null or blank
     */
    public String negativeLabel = null;

    /**
     * The underlying dialog object
     */
    Dialog dialog = null;
    /**
     * Optional handler to be sent when the view is destroyed
     * without the dialog having been cancelled.
     */
    public Handler okHandler = null;
    /**
     * Optional handler to be sent when the view is destroyed
     * after the dialog has been cancelled.
     */
    public Handler cancelHandler = null;
    /**
     * Optional handler to be sent whenever the view is destroyed
     */
    public Handler dismissHandler = null;

    /**
     * Set by onCancel(). It decides whether onDestroyView() sends okHandler or cancelHandler.
     */
    private boolean cancelled = false;
    /**
     * Returns a new instance of ItemChooserDialog object.
     *
     * @param itemList List of selectable items
     * @param listener Object to handle item selection events
     * @param adapter Adapter, which generates and populates views, representing
     *          selectable items
     * @param divider Divider to be used between list items, null for no divider
     * @return the object of ItemChooserDialog.
     */

    public static ItemChooserDialog newInstance(List<DlnaResource> itemList, 
            SelectionListener listener, ItemAdapter adapter, Drawable divider) {
        // Replaces the shared static state, so only the most recently created dialog's list,
        // listener, adapter and divider are used. itemList must not be null. Its elements are
        // copied into items, so later changes to itemList are not seen.
        ItemChooserDialog d = null;
        d = new ItemChooserDialog();
        
        items.clear();
        items.addAll(itemList);
        
        ItemChooserDialog.listener = listener;
        ItemChooserDialog.adapter = adapter;
        ItemChooserDialog.divider = divider;
        return d;
    }
    
    /**
     * Shows the dialog.
     *
     * @param manager the FragmentManager.
     */
    public void showDialog(FragmentManager manager) {
        // The class name is used as the fragment tag.
        show(manager, ItemChooserDialog.class.getName());
    }

    /**
     * The onCancel() method of the DialogFragment.
     *
     * @param arg0 the DialogInterface object
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        // Set before super.onCancel() so that the flag is already true when the view is destroyed.
        this.cancelled  = true;
        if (ItemChooserDialog.listener != null) {
            ItemChooserDialog.listener.onSelectionCancelled();
        }
        super.onCancel(arg0);
    }

    /**
     * The onCreateDialog() method of the DialogFragment.
     *
     * @param arg0 the Bundle.
     * @return the new dialog instance to be displayed by the Fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle arg0) {
        ListView list = new ListView(getActivity());
        // Clicks look up their position in items, so the adapter must show the same items in the
        // same order and count.
        list.setAdapter(ItemChooserDialog.adapter);
        
        if (ItemChooserDialog.divider != null) {
            list.setDivider(ItemChooserDialog.divider);
            // A one-pixel line when a divider is given. A height of 0 hides the lines otherwise.
            list.setDividerHeight(1);
        } else {
            list.setDividerHeight(0);
        }
        list.setScrollingCacheEnabled(false);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Dismissing is not cancelling, so a selection leaves cancelled false and
                // okHandler fires later.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (ItemChooserDialog.listener == null) {
                    return;
                }
                ItemChooserDialog.listener.onItemSelected(ItemChooserDialog.items.get(position));
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // A null or blank title is treated as no title.
        String dlgTitle = title == null ? "" : title.trim();
        dlgTitle = dlgTitle.length() > 0 ? dlgTitle : null;
        
        if(dlgTitle != null)
            builder.setTitle(dlgTitle);
        
        String dlgContent = message == null ? "" : message.trim();
        dlgContent = dlgContent.length() > 0 ? dlgContent : null;
        if(dlgContent != null)
            builder.setMessage(dlgContent);
        
        String buttonPositive = "OK";
        buttonPositive = positiveLabel == null ? "" : positiveLabel.trim();
        // A null or blank label falls back to "OK".
        buttonPositive = buttonPositive.length() > 0 ? buttonPositive : "OK";
        
        builder.setPositiveButton(buttonPositive, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button counts as a cancel: cancelled becomes true, the listener
                // gets onSelectionCancelled(), and cancelHandler fires on destroy.
                ItemChooserDialog.this.onDismiss(dialog);
                ItemChooserDialog.this.onCancel(dialog);
            }
        });
        
        String buttonNegative = null;
        if(negativeLabel != null){
            buttonNegative = negativeLabel.trim();
        }
        // The negative button is added only for a non-blank label.
        buttonNegative = (buttonNegative != null && buttonNegative.length() > 0) ? buttonNegative : null;
        
        if (buttonNegative != null) {
            builder.setNegativeButton(buttonNegative, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ItemChooserDialog.this.onCancel(dialog);
                }
            });
        }
        
        builder.setView(list);
        this.dialog = builder.create();
        
        // Only a null title removes the title bar. A blank title is not set, but the title feature
        // stays.
        if (this.title == null) {
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return this.dialog;
    }
    
    /**
     * Sends okHandler or cancelHandler depending on cancelled, then always dismissHandler, each
     * with what = 0.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!this.cancelled) {
            if(this.okHandler != null)
                this.okHandler.sendEmptyMessage(0);
        } else {
            if(this.cancelHandler != null)
                this.cancelHandler.sendEmptyMessage(0);
        }
        if(this.dismissHandler != null)
            this.dismissHandler.sendEmptyMessage(0);
    }
}
