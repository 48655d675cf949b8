package com.wellebex.update;

/**
 * Hears each finished offline pack update: result is 1 when done and -1 when failed.
 */
public interface IOfflinePackUpdateCallback {
    void onOfflinePackUpdateResult(String domain, int result);
}
