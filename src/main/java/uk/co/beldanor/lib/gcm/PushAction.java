package uk.co.beldanor.lib.gcm;

/**
 * The screen a push message opens.
 */
public enum PushAction {
    SHOW_MESSAGE,
    SHOW_RECEIPT
}
