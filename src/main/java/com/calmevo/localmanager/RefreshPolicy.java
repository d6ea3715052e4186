package com.calmevo.localmanager;

final class RefreshPolicy {
  /**
   * Returns the index of the fastest valid rate at or below 120.5 Hz, or -1 to keep the current
   * mode; ties keep the earliest index.
   */
  static int choose(float activeRate, float[] supportedRates) {
    int fastest = -1;
    for (int index = 0; index < supportedRates.length; index++) {
      float rate = supportedRates[index];
      if (Float.isNaN(rate) || Float.isInfinite(rate) || rate <= 0f) continue;
      // Ignore modes above 120 Hz, allowing a little rounding noise.
      if (rate > 120.5f) continue;
      if (fastest < 0 || rate > supportedRates[fastest]) fastest = index;
    }
    if (fastest < 0) return -1;

    // Keep the current mode when the display runs above 120 Hz and no
    // candidate comes close to 120 Hz.
    if (activeRate > 120.5f && supportedRates[fastest] < 119f) return -1;
    return fastest;
  }
}
