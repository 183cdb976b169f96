/*
 * Holds the answer of the publish call: a campaign and the code issued for it.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of private/promo/publish.
 */
public class PublishResponse {

    private String campaign;

    /**
     * The JSON uses the snake_case key, and this annotation maps it onto the camelCase field.
     */
    @SerializedName("voucherify_code")
    private String voucherifyCode;

    public String getCampaign() {

        return campaign;
    }

    public String getVoucherifyCode() {

        return voucherifyCode;
    }
}
