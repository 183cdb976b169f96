/*
 * Holds the answer of the promotion list call. It has only getters, so every value comes from the
 * code that deserializes it.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import java.util.List;

/**
 * Answer of private/promo/list.
 */
public class PromotionListResponse {

    private List<Promotion> promotions;

    public List<Promotion> getPromotions() {

        return promotions;
    }

    /**
     * One promotion campaign.
     */
    public static class Promotion {

        /**
         * The campaign identifier of a promotion, kept apart from its display title and
         * description.
         */
        private String campaign;

        private String title;

        private String description;

        public String getCampaign() {

            return campaign;
        }

        public String getTitle() {

            return title;
        }

        public String getDescription() {

            return description;
        }
    }
}
