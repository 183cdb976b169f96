package uk.co.beldanor.lib.gcm;

/**
 * The "type" of a push message; the names are the JSON values.
 */
public enum PushNotificationType {
    DRIVER_ARRIVED,
    BOOKING_CANCEL,
    BOOKING_COMPLETE,
    RECEIPT,
    UNKNOWN;

    /**
     * Receipts open the receipt screen, everything else the message screen.
     */
    public PushAction getAction() {
        return this == RECEIPT ? PushAction.SHOW_RECEIPT : PushAction.SHOW_MESSAGE;
    }
}
