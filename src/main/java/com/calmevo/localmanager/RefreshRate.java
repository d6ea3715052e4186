/*
 * Picks a refresh rate for an activity's window. apply() gathers supported modes that match the
 * active resolution, passes their rates and the current rate to RefreshPolicy.choose, and sets the
 * chosen mode's id as the window's preferred mode.
 */
package com.calmevo.localmanager;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

final class RefreshRate {
  /**
   * Offers RefreshPolicy the modes at the current resolution and prefers the one it picks.
   */
  static void apply(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Display.Mode active = display.getMode();
    List<Display.Mode> modes = new ArrayList<>();
    for (Display.Mode mode : display.getSupportedModes()) {
      // Only same-size modes are offered, so the choice changes the rate but never the resolution.
      if (mode.getPhysicalWidth() == active.getPhysicalWidth() && mode.getPhysicalHeight() == active.getPhysicalHeight()) modes.add(mode);
    }
    float[] rates = new float[modes.size()];
    for (int i = 0; i < rates.length; i++) rates[i] = modes.get(i).getRefreshRate();
    int index = RefreshPolicy.choose(active.getRefreshRate(), rates);
    // A negative index leaves the window's preference unchanged.
    if (index < 0) return;
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    params.preferredDisplayModeId = modes.get(index).getModeId();
    activity.getWindow().setAttributes(params);
  }
}
