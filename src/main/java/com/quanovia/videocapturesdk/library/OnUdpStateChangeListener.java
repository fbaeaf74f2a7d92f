package com.quanovia.videocapturesdk.library;

/**
 * Callback that is passed one flag saying whether something is running after a state change.
 */
public interface OnUdpStateChangeListener {

  void onUdpStateChangeListener(boolean isRunning);
}
