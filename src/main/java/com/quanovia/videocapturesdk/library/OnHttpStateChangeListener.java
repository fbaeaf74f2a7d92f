package com.quanovia.videocapturesdk.library;

/**
 * Callback that receives a single running-or-not flag whenever a state change is reported.
 */
public interface OnHttpStateChangeListener {

  void onHttpStateChangeListener(boolean isRunning);
}
