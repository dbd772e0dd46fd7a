/*
 * Contract for a suspending send of a receipt keyed by app, subscription and notification ids.
 */
package app.receipts;

import kotlin.coroutines.Continuation;

import org.json.JSONException;

public interface ReceiptSender {
    Object sendReceiveReceipt(String appId, String subscriptionId, String notificationId, Continuation continuation) throws JSONException;
}
