/*
 * Builds a tel: URI from the company_phone_number string resource and opens the dialer with it.
 * The call itself is left to the user.
 */
package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import uk.co.beldanor.lib.R;

/**
 * Opens the phone dialer with the taxi company's number.
 */
public class CallHelper {

    private Activity mActivity;

    public CallHelper(Activity activity) {
        mActivity = activity;
    }

    public void callDriver() {
        Uri number = Uri.parse("tel:" + mActivity.getString(R.string.company_phone_number));
        mActivity.startActivity(new Intent(Intent.ACTION_DIAL, number));
    }
}
