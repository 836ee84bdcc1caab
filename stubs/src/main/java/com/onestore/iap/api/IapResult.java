/*
 * Stand-in for the ONE store IAP SDK's IapResult: the outcomes the stand-in PurchaseClient answers
 * with; the code travels in the result Intent of its PurchaseActivity.
 */
package com.onestore.iap.api;

public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "The user cancelled"),
    RESULT_ITEM_NOT_OWNED(8, "The item is not owned"),
    RESULT_NEED_LOGIN(10, "Login to ONE store is needed");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    int getCode() {
        return code;
    }

    /** Any code that is not known here reads as a cancelled flow. */
    static IapResult of(int code) {
        for (IapResult r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return RESULT_USER_CANCELED;
    }

    @Override
    public String toString() {
        return description + " (" + code + ")";
    }
}
