package uk.co.beldanor.lib.db.entities;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.gcm.PushNotificationType;

/**
 * A push message, as read by Gson from the push's additional_info JSON and as stored in the
 * "messages" table.
 */
public class NotificationMessage {

    private PushNotificationType type;
    private String title;
    private String message;
    private String car;
    @SerializedName("number_plate_label")
    private String numberPlateLabel;
    private String amount;
    private String cardId;
    @SerializedName("booking_reference")
    private String bookingReference;
    /**
     * Row id in "messages" once stored; not part of the JSON.
     */
    private transient long dbId;

    public NotificationMessage(PushNotificationType type, String title, String message, String car,
                               String numberPlateLabel, String amount, String cardId, String bookingReference) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.car = car;
        this.numberPlateLabel = numberPlateLabel;
        this.amount = amount;
        this.cardId = cardId;
        this.bookingReference = bookingReference;
    }

    /**
     * UNKNOWN when the JSON had no type or one this app does not know.
     */
    public PushNotificationType getType() {
        return type != null ? type : PushNotificationType.UNKNOWN;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCar() {
        return car;
    }

    public String getNumberPlateLabel() {
        return numberPlateLabel;
    }

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getBookingReference() {
        return bookingReference;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }
}
