package app.receipts;

import S3.d_2;

import org.json.JSONException;

public interface ReceiptSender {
    /**
     * Declares the checked JSONException, so every caller must catch or propagate it.
     */
    Object sendReceiveReceipt(String appId, String subscriptionId, String notificationId, d_2 continuation) throws JSONException;
}
