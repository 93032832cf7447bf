package com.belrobex.dixim.android.util;

/**
 * An AlertDialogFragment whose content is the customView set by the caller before showing.
 */
public class CustomViewDialogFragment extends AlertDialogFragment
{
}
