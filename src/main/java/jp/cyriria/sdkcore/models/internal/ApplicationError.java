/*
 * Builds the SYError values for failures in querying, purchasing and product lookup. The static
 * methods pair each case with a fixed code.
 */
package jp.cyriria.sdkcore.models.internal;

import jp.cyriria.sdkcore.models.SYError;

/**
 * The errors of the purchase flow, each with a code of its own.
 */
public class ApplicationError {
    /**
     * These positive codes are the ones SYError carries to Unity, in a range separate from
     * IabHelper's negative codes.
     */
    private static final int QUERY_INVENTORY = 1001;
    private static final int PURCHASE_FLOW = 1002;
    private static final int NOT_LOADED_YET = 1003;
    private static final int INVALID_PRODUCT = 1004;

    public static SYError queryInventoryError(String message) {
        return new SYError(QUERY_INVENTORY, message);
    }

    public static SYError purchaseFlowError(String message) {
        return new SYError(PURCHASE_FLOW, message);
    }

    public static SYError notLoadedYetError() {
        return new SYError(NOT_LOADED_YET, "Products are not loaded yet");
    }

    public static SYError invalidProductError(String message) {
        return new SYError(INVALID_PRODUCT, message);
    }
}
