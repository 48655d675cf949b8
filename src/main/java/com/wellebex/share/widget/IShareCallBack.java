package com.wellebex.share.widget;

/**
 * Hears how a share ended.
 */
public interface IShareCallBack {
    void shareSuccess();

    void shareFailed();
}
