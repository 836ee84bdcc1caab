package com.welvaren.tstore;

/**
 * Outcomes of AppUpdater's version check and download, one call each.
 */
public interface UpdateListener
{
    /** The server's version is not newer. */
    void onNoUpdate();

    /** External storage is not mounted, so the update cannot be downloaded. */
    void onSdCardUnavailable();

    /** A forced update was declined or cancelled; the game should exit. */
    void onForceUpdateExit();

    void onOptionalUpdateCancel();

    /** The server answered no usable version record. */
    void onServerError();

    void onForceDownloadStart();

    void onOptionalDownloadStart();

    /** No network, the version request failed, or the download broke off. */
    void onNetworkError();
}
