/*
 * On Android 10 and later, briefly hides and then restores the navigation bar of an activity shown
 * in portrait.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

public class OrientationUiHelper {
  /** 縦向きの際ナビゲーションバーを一度非表示にしてから表示状態に戻す */
  public static void applyImmersiveMode(Configuration configuration, Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        // The restore is posted so the hidden flag is applied first and the visible flag follows
        // on a later pass of the UI thread's queue; landscape and older versions change nothing.
        final View decorView = activity.getWindow().getDecorView();
        // ナビゲーションバーを非表示にする
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // 表示状態に戻す
        decorView.post(new Runnable() {
          @Override
          public void run() {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
          }
        });
      }
    }
  }
}
