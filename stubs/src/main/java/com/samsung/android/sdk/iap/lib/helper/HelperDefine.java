/*
 * Stand-in for the Samsung IAP SDK's HelperDefine: the operation modes the stand-in IapHelper
 * accepts (it behaves alike in both).
 */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }
}
