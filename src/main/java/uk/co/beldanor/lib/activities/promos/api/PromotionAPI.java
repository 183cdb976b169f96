/*
 * Retrofit interface declaring three GET calls to promotion endpoints, each scoped by taxi company
 * id and device uuid as query parameters. Each returns an RxJava Observable wrapping the whole
 * Retrofit Response, so callers can check the HTTP status as well as the parsed body.
 */
package uk.co.beldanor.lib.activities.promos.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.responses.PromotionListResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.PublishResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;

public interface PromotionAPI
{
    @GET("private/promo/list")
    Observable<Response<PromotionListResponse>> getPromotionList(@Query("taxiCompanyId") String taxiCompanyId, @Query("uuid") String uuid);

    @GET("private/promo/referral")
    Observable<Response<ReferralResponse>> getReferralCode(@Query("taxiCompanyId") String taxiCompanyId, @Query("uuid") String uuid, @Query("telephone") String telephone);

    /**
     * The promo id is sent under the query name "campaign", not under its parameter name.
     */
    @GET("private/promo/publish")
    Observable<Response<PublishResponse>> publishPromoCode(@Query("campaign") String promoId, @Query("taxiCompanyId") String taxiCompanyId, @Query("uuid") String uuid);
}
