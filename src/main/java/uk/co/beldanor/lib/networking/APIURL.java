/*
 * Holds the server contract as string constants: relative endpoint paths that callers join to the
 * configured server URL (the push-token update, for example, posts to the server URL plus
 * UPDATE_NOTIFICATION_ID), the JSON keys read from responses grouped by response kind, and the
 * parameter names sent with requests. One helper checks the common success flag that responses
 * carry. Nothing here is mutable; the only computed value is the stored push registration id in
 * Params.
 */
package uk.co.beldanor.lib.networking;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;

public class APIURL {

	
	/**
	 * Request URLs
	 */
	public static final String REGISTRATION = "private/mobileapp/register";
	public static final String CONFIRM = "private/mobileapp/registercode";

    /**
     * Paths carry no leading slash because they are joined straight onto the server URL, whose
     * trailing slash supplies the separator; under Retrofit a leading slash would resolve against
     * the host root and drop the base path.
     */
    public static final String UPDATE_NOTIFICATION_ID	= "private/mobileapp/updatenotificationdeviceid";

	public static final String DETAILS_USER	= "private/mobileapp/updateUserDetails";

	public static final String FARE	= "private/mobileapp/quotev1";

	public static final String BOOKING	= "private/mobileapp/book";

    public static final String RETRIEVE_BOOKING	= "private/mobileapp/retrievebooking";
    public static final String BOOKINGV1	= "private/mobileapp/bookv1";
    public static final String CANCEL_BOOKING	= "private/mobileapp/cancelbooking";

    public static final String FEEDBACK	= "private/mobileapp/feedback";

    public static final String RETRIEVE_BOOKING_REFERENCE	= "private/mobileapp/retrievebookingreference";
    public static final String RETRIEVE_BOOKINGV1	= "private/mobileapp/retrievebookingv1";

    public static final String ACCOUNT	= "private/mobileapp/account";

	public static final String ACCOUNT_USER	= "private/mobileapp/accountuser";

	public static final String ZONE_INFO ="private/mobileapp/zoneinfo";
    public static final String ZONE_INFOV1 ="private/mobileapp/zoneinfov1";
	public static final String VEHICLE ="private/mobileapp/vehicle";

    public static final String SMS = "private/sendsms/send";

    public static final String LOCATE_VEHICLE ="private/mobileapp/locatevehicle";
    public static final String LOCATE_ALL_VEHICLES ="private/mobileapp/locateallvehicles";

    public static final String PICKUP_COORDINATES ="private/mobileapp/pickupcoordinates";

    public static final String SEARCH         = "private/mobileapp/findv1";

    public static final String REGISTER_CARD         = "private/mobileapp/registercardv1";
    public static final String CARD_INFO         = "private/mobileapp/cardtypeinfov1";

    public static final String DELETE_CARD	= "private/mobileapp/deletecardv1";


	/**
	 * Keys are grouped per response kind, and equal strings recur across groups ("success", "_id",
	 * "reference"), so the group a key is taken from records which response it is read from rather
	 * than a distinct wire name.
	 */
	public interface JsonResponse {

        interface Common {
            /**
             * The network interceptor tests this same "success" key with its own constant.
             */
            String KEY_SUCCESS = "success";
        }

		interface ConfirmPasscode {
			String KEY_SUCCESS = "success";
			String KEY_PICKUPS = "registerAddresses";
		}

		interface User {
			String KEY_ID = "user_id";
            String KEY_NAME = "name";
			String KEY_PHONE = "phone";
			String KEY_SMS = "sms";
            String KEY_EMAIL = "email";
            String KEY_BOOKING_RECEIPTS = "bookingreceipts";

		}

        interface Card {

            String KEY_TYPE = "cardType";
            String KEY_TOKEN = "cardToken";
            String KEY_LAST_FOUR = "cardLastfour";
            String KEY_CARD_ID = "cardId";
            String KEY_EMAIL = "email";
            String KEY_NAME = "cardName";
            String KEY_END_DATE = "endDate";

            String KEY_SERVICE_CHARGE = "serviceCharge";
            String KEY_SERVICE_CHARGE_TYPE = "serviceChargeType";

        }

        interface Booking {
            String KEY_COUNT = "count";
            String KEY_ID = "_id";
            String KEY_REFERENCE = "reference";
            String KEY_DATE = "date";
            String KEY_BOOK_CUSTOMER_REF = "bookCustomerReference";
            String KEY_LATITUDE = "latitude";
            String KEY_LONGITUDE = "longitude";
            String KEY_HOUSE = "house";
            String KEY_HOUSE_REQUIRED = "houseRequired";
            String KEY_DESCRIPTION = "description";
            String KEY_TELE_ATLAS_ID = "teleAtlasId";
            String KEY_BOOK_PICKUP_ID = "bookPickupId";
            String KEY_BOOKING_TIME = "bookTime";
            String KEY_VEHICLE_REG = "vehicleRegistration";
            String KEY_BOOK_POST_CODE_TAXI_COMPANY_ID = "bookPostCodeTaxiCompanyId";
            String KEY_NUM_OF_PASSENGERS = "numberOfPassengers";
            String KEY_BOOKING_REF = "bookReference";
            String KEY_LAST_USED = "lastUsed";
            String KEY_BOOKING_TOTAL = "bookingTotal";

        }

		interface History {
			String KEY_ID = "_id";
			String KEY_REFERENCE = "reference";
		}

        interface Cancelation {
            String KEY_REFERENCE = "reference";
        }

        interface Search {

            String KEY_FIND_PICKUPS = "findAddresses";
        }

        interface VehicleType {
			String KEY_VEHICLETYPE_ID = "vehicleTypeId";
            String KEY_VEHICLETYPE_DESCRIPTION = "description";
            String KEY_VEHICLETYPE_TITLE = "title";
			String KEY_VEHICLETYPE_PRIVATE_ID = "_id";
			String KEY_VEHICLETYPE_KEY = "key";

		}
	}

	 /**
	  * Every member is a compile-time string constant except VALUE_NOTIFICATION_DEV_ID, so reading
	  * any other key is inlined and does not initialize this interface.
	  */
	 public interface Params {
			public static final String KEY_UUID = "uuid";
			public static final String KEY_APP_VERSION = "appVersion";
			public static final String KEY_OS_VERSION = "osVersion";
		    public static final String KEY_OS = "os";
		    public static final String KEY_NAME = "name";
			public static final String KEY_TELEPHONE = "telephone";
			public static final String KEY_EMAIL = "email";
			public static final String KEY_PASSWORD = "password";
	        public static final String KEY_P = "p";
	        public static final String KEY_MESSAGE = "m";
			public static final String KEY_VOUCHERIFY_CODE = "voucherify_code";
			public static final String KEY_CAMPAIGN = "campaign";
			public static final String KEY_REFERRAL_CODE = "referralCode";
			/**
			 * The push-token code sends the registration id under this key when registering and an
			 * empty string under it when unregistering, which clears the id on the server.
			 */
			public static final String KEY_NOTIFICATION_DEV_ID	= "notificationDeviceId";
			/**
			 * Evaluated once, when Params is first initialized, by asking GCMRegistrar for the
			 * registration id stored for the application instance; the string is kept from then
			 * on, so a later registration or unregistration does not change it, and
			 * AmberApp.getInstance() must already return the application by that time.
			 */
			public static final String	VALUE_NOTIFICATION_DEV_ID	= GCMRegistrar.getRegistrationId(AmberApp.getInstance());

            public static final String KEY_PROVIDER				= "provider";

			public static final String KEY_LATITUDE				= "latitude";
			public static final String KEY_LONGITUDE				= "longitude";
            public static final String KEY_PICKUP_LATITUDE = "pickupLatitude";
            public static final String KEY_PICKUP_LONGITUDE = "pickupLongitude";
            public static final String KEY_PICKUP_DESCRIPTION = "pickupDescription";
            public static final String KEY_DESTINATION_LATITUDE = "destLatitude";
            public static final String KEY_DESTINATION_LONGITUDE = "destLongitude";
            public static final String KEY_DESTINATION_DESCRIPTION = "destDescription";

			public static final String KEY_RATING				= "rating";
			public static final String KEY_FEED_BACK			= "feedback";
	        public static final String KEY_TAXI_COMPANY_ID      = "taxiCompanyId";
	        public static final String KEY_BOOK_TIME            = "bookTime";
            public static final String KEY_CONSUMER_TOKEN           = "consumerToken";
            public static final String KEY_CARD_TOKEN           = "cardToken";
            public static final String KEY_CARD_TYPE           = "cardType";
            public static final String KEY_CARD_LAST_FOUR           = "cardLastFour";
            public static final String KEY_CARD_NICKNAME        = "nickname";
            public static final String KEY_USER_ID           = "user_id";
            public static final String VALUE_OS           = "0";
	        public static final String KEY_SMS_TELEPHONE           = "t";
            public static final String KEY_ACCOUNT_IDENTIFIER           = "account_identifier";
            public static final String KEY_ACCOUNT_ID           = "account_id";
            public static final String KEY_FIND_PICK_UP           = "findPickup";
            public static final String KEY_U           = "u";

            public static final String KEY_NOTE           = "note";

            public static final String KEY_VEHICLE_TYPE           = "vehicle_type";
            public static final String KEY_NUM_PASSENGERS           = "numberOfPassengers";

            public static final String KEY_CARD_ID           = "cardId";
            public static final String KEY_END_DATE           = "endDate";

	 }

    /**
     * Returns true only when the success field reads as the integer 1. optInt yields 0 when the
     * key is missing or its value is not numeric, so {"success":1} passes while {"success":0}, {}
     * and a null response all give false.
     */
    public static boolean isResponseSuccessful(JSONObject response)
    {

        if(response == null)
            return false;

        int isSuccess = response.optInt(JsonResponse.Common.KEY_SUCCESS);

        // Exact comparison on the primitive int, so values such as 2 or -1 count as failure just
        // as 0 does.
        if(isSuccess ==1)
        {
            return  true;
        }

        return false;
    }

}
