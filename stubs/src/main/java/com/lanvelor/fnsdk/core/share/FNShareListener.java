package com.lanvelor.fnsdk.core.share;

/**
 * Stand-in for the FN host framework class FNShareListener, written for this project.
 */
public interface FNShareListener {
    void onSucceed(FNShareItem item);

    void onFail(FNShareItem item, String msg);

    void onCancel(FNShareItem item);
}
