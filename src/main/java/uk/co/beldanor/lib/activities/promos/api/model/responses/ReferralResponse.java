/*
 * Holds the referral code returned by the referral call.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

/**
 * Answer of private/promo/referral.
 */
public class ReferralResponse {

    private String referralCode;

    public String getReferralCode() {

        return referralCode;
    }
}
