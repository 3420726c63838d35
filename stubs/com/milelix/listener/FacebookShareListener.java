package com.milelix.listener;

/**
 * Stand-in for the Milelix SDK's share listener (not served by any registry here).
 */
public interface FacebookShareListener {
    void onSuccess(String postId);

    void onCancel();

    void onError(String error_message);
}
