/*
 * A Switch whose setChecked can be vetoed: if the registered listener returns true from
 * onBeforeCheckedChange, the state stays as it was, while setCheckedInternal always applies the
 * state.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class CustomSwitch extends Switch
{
  private OnBeforeCheckedChangeListener listener;

  public CustomSwitch(Context context) {
        super(context);
    }

  public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

  public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

  @Override
  public void setChecked(boolean isChecked)
  {
    // With no listener set, this behaves like a plain Switch.
    if ((listener != null) && (listener.onBeforeCheckedChange(this, isChecked))) {
      return;
    }
    super.setChecked(isChecked);
  }

  /**
   * Sets the state without consulting the veto listener.
   */
  public void setCheckedInternal(boolean isChecked)
  {
    super.setChecked(isChecked);
  }

  public void setOnBeforeCheckedChangeListener(OnBeforeCheckedChangeListener listener)
  {
    this.listener = listener;
  }

  public abstract interface OnBeforeCheckedChangeListener
  {
    /**
     * Return true to block the change or false to let it go ahead; isChecked is the requested new
     * state.
     */
    public abstract boolean onBeforeCheckedChange(CustomSwitch switchView, boolean isChecked);
  }
}
