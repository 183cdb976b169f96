/*
 * Shows the user's phone number, which cannot be edited, along with name and an optional email
 * taken from Settings. Saving sends these to the server. onSaveChanges checks the fields and fills
 * the shared mPostParams map, then runs UpdatingTask. The task sends a POST and either stores the
 * returned name and email or shows a failure toast. The privacy policy text slides up over the
 * form with a Done bar. Back, home and Done all hide it first. onAnimationEnd then picks the
 * toolbar title from the panel's final visibility.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyDetailsActivity extends AmberActivity implements Animation.AnimationListener {

    public static final int CONFIRMATION_CODE_REQUEST = 4242;

    private static final String TAG = "MyDetailsActivity";
    private DrawerHelper mAmberDrawerActionBarHelper;
    private Settings mAppSettings;
    private TextView mPrivacyPolicy;
    private HashMap<String, String> mPostParams = new HashMap<String, String>();
    private ProgressDialog pd;
    /**
     * Keeps the last started UpdatingTask so onDestroy can cancel it.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private FrameLayout mRootView;
    private TextView mTitle;
    private RelativeLayout lyDone;

    public static void show(Activity c) {
        c.startActivity(new Intent(c, MyDetailsActivity.class));
        c.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        setSupportProgressBarIndeterminateVisibility(false);
        mAppSettings = AmberApp.getSettings();
        mAmberDrawerActionBarHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
        mAmberDrawerActionBarHelper.setTitleFeedback(R.string.my_details_lowercase);
        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
        ((DrawerLayout) findViewById(R.id.drawer_layout))
                .setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // Any drawer movement hides the soft keyboard so it does not cover the
                        // drawer.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPrivacyPolicy.getWindowToken(), 0);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }
                });

        mTitle = (TextView) findViewById(R.id.ab_title);
        // Lets the long policy text scroll inside its TextView.
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());
        mRootView = (FrameLayout) getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);

        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        // The Done bar stays hidden until showPolicy; tapping it hides the policy again.
        lyDone.setVisibility(View.GONE);
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePolicy();
            }
        });
        initUi();
    }

    @Override
    protected void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late result
        // never touches the destroyed activity; the progress dialog is dismissed here instead.
        if (mTask != null) {
            mTask.cancel(true);
            pd.dismiss();
        }
        super.onDestroy();
    }

    private void initUi() {
        EditText etxtNumber = (EditText) findViewById(R.id.etxt_number);
        etxtNumber.setText(mAppSettings.getPhoneNumber());
        etxtNumber.setTextColor(getResources().getColor(R.color.registration_icons));
        // The phone number is shown for reference only; onSaveChanges never reads it.
        etxtNumber.setEnabled(false);
        Drawable dPhone = UiUtils.getTintedDrawable(MyDetailsActivity.this, getResources(), R.drawable.ic_phone,
                R.color.registration_icons);
        Drawable dName = UiUtils.getTintedDrawable(MyDetailsActivity.this, getResources(), R.drawable.ic_name,
                R.color.registration_icons);
        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(dPhone);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(dName);

        ImageView emailIc = (ImageView) findViewById(R.id.email_ic);
        UiUtils.setText(mRootView, R.id.etxt_name, mAppSettings.getUserName());

        EditText etxtEmail = (EditText) findViewById(R.id.etxt_email);
        // Boolean.valueOf is true only for the text "true" in any letter case, so any other
        // resource value hides the email field and its icon.
        if (!Boolean.valueOf(getString(R.string.app_user_email_is_shown))) {
            etxtEmail.setVisibility(View.GONE);
            emailIc.setVisibility(View.GONE);
        } else {
            UiUtils.setText(mRootView, R.id.etxt_email, mAppSettings.getEmail());
            Drawable dEmail = UiUtils.getTintedDrawable(MyDetailsActivity.this, getResources(), R.drawable.ic_email,
                    R.color.registration_icons);
            emailIc.setImageDrawable(dEmail);
            ((ImageView) findViewById(R.id.email_ic)).setImageDrawable(dEmail);
        }

        ((TextView) findViewById(R.id.txt_privacy)).setText(Html.fromHtml(String
                .format(getString(R.string.privacyPolicy), getString(R.string.company_name),
                        getString(R.string.company_short_name))));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes an open policy panel and consumes the event; with the panel hidden it
            // returns false without calling super.
            if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                hidePolicy();
                return true;
            } else {
                return false;
            }

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open policy panel first; only a second press leaves, opening the home
        // screen before the default back handling.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            HomeActivity.show(MyDetailsActivity.this);
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Invoked from the layout's click handler. A ValidationException stops before any request is
     * sent. mPostParams is a reused field, so an email sent by an earlier save is removed from
     * the map when the field is now empty.
     */
    public void onSaveChanges(View v)
    {
        try
        {
            String name = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), false);
            mPostParams.put("name", name);
            
            if (Boolean.valueOf(getString(R.string.app_user_email_is_shown)))
            {
                String email = UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email),
                        false, false);
                if (!TextUtils.isEmpty(email)) 
                	mPostParams.put("email", email);
                else
                	mPostParams.remove("email");
            }
            
            // Every save resends the device id, OS fields, company id and uuid with the edited
            // name, because mPostParams is passed as the whole request body.
            String notificationDeviceId = APIURL.Params.VALUE_NOTIFICATION_DEV_ID;
	        mPostParams.put("notificationDeviceId", notificationDeviceId);
	            
	        int apiLevel = 0; // for Android
	        mPostParams.put("os", String.valueOf(apiLevel));
	        mPostParams.put("osVersion", AmberApp.getSettings().getOsVersion());
	        mPostParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
	        String uuid = AmberApp.getSettings().obtainUuid();
	        mPostParams.put("uuid", uuid);
            // execute returns the task itself, so mTask refers to the running request that
            // onDestroy may cancel.
            mTask = new UpdatingTask().execute(mPostParams);
        } 
        catch (UiUtils.ValidationException e) 
        {
            Timber.e(e);
        }
    }

    public void onPolicyClick(View v) {
        // Ignores taps while the panel is already showing, so the slide-up animation is not
        // restarted.
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }

    private void hideKeyboard(int resId) {
        EditText et = (EditText) findViewById(resId);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    private void showPolicy() {
        // Focus and validation errors are cleared on both fields so no error popup or keyboard
        // stays above the sliding panel.
        findViewById(R.id.etxt_name).clearFocus();
        ((EditText) findViewById(R.id.etxt_name)).setError(null);
        findViewById(R.id.etxt_email).clearFocus();
        ((EditText) findViewById(R.id.etxt_email)).setError(null);
        hideKeyboard(R.id.etxt_name);

        // The panel is made visible before the animation starts, so onAnimationEnd finds it
        // VISIBLE and shows the policy title.
        mPrivacyPolicy.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        lyDone.setVisibility(View.VISIBLE);
    }

    private void hidePolicy() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        // Visibility turns GONE right after the slide-down starts, so at its end onAnimationEnd
        // restores the "my details" title.
        mPrivacyPolicy.setVisibility(View.GONE);
        lyDone.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Title changes wait for the 500 ms slide to finish; the panel's visibility at that moment
        // decides which title is shown.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            mTitle.setText(R.string.lb_privacy_policy);
        } else {
            mTitle.setText(R.string.my_details_lowercase);
        }
    }

    /**
     * Toggles the name and email fields and the save button; the phone field stays disabled from
     * initUi.
     */
    public void setUiEnabled(boolean enabled) {
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_save, enabled);
    }
    
    private void onUpdateSuccess(JSONObject response)
    {
    	try
		{
			// getJSONObject throws when "user" is absent, which reaches the catch below and shows
			// the failure toast.
			JSONObject user = response.getJSONObject("user");
			if (user != null) 
			{
				String name = user.getString("name");
				mAppSettings.setUserName(name);
				
				// If "email" is missing here, the name has already been stored in settings before
				// the exception shows the failure toast.
				String email = user.getString("email");
				mAppSettings.setUserMail(email);
				
				Toast.makeText(MyDetailsActivity.this, R.string.msg_changes_made, Toast.LENGTH_SHORT).show();
				// The activity closes only after both values are stored.
				finish();
			} 
			else 
			{
				onUpdateFailed(getString(R.string.error_saving_details));
			}
		}
		catch (JSONException e) 
		{
			onUpdateFailed(getString(R.string.error_saving_details));
		}
    }
    
    private void onUpdateFailed(String error)
    {
    	Toast.makeText(MyDetailsActivity.this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionDenied(String permissionName) {
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    class UpdatingTask extends AsyncTask<HashMap<String, String>, Void, String>
	{
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground, letting an offline save
		 * skip the request.
		 */
		private boolean isNetworkAvailable = false;

		@Override
		protected void onPreExecute() 
		{
			if (!ServerFacade.isOnline(MyDetailsActivity.this))
			{
				// Offline saves still run doInBackground, which returns null, so onPostExecute
				// also shows "Server unavailable" after this toast.
				isNetworkAvailable = false;
				Toast.makeText(MyDetailsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			}
			else 
			{
				isNetworkAvailable = true;
				setUiEnabled(false);
				setSupportProgress(Window.PROGRESS_END);
				setSupportProgressBarIndeterminateVisibility(true);
				pd.show();
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) 
		{
			if (isNetworkAvailable)
			{
				try
				{
					// params[0] is the activity's mPostParams map; it is sent to the
					// updateUserDetails endpoint as a POST.
					return ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/updateUserDetails", params[0]);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (HttpFailException e)
				{
					e.printStackTrace();
				}
				// IO and HTTP failures both end in null, which onPostExecute reports as "Server
				// unavailable".
				return null;
			}
			else
			{
				return null;
			}			
		}

		@Override
		protected void onPostExecute(String response) 
		{
		    AmberLog.d(TAG, "Response: " + response);
			// The dialog is dismissed and the form re-enabled before the result is examined, so
			// every outcome returns the user to an editable form.
			pd.dismiss();
			setSupportProgressBarIndeterminateVisibility(false);
			setUiEnabled(true);
			
			if (response == null)
			{
				onUpdateFailed("Server unavailable");
				return;
			}

			try 
			{
				JSONObject parent = new JSONObject(response);
				// getInt throws if "success" is missing. That case, like malformed JSON, is shown
				// as a failed save.
				int success = parent.getInt("success");
				// Only success == 1 is treated as a saved update; 0 or any other value shows the
				// generic error.
				if (success == 1) 
				{
					onUpdateSuccess(parent);
				} 
				else 
				{
					onUpdateFailed(getString(R.string.error_saving_details));
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				onUpdateFailed(getString(R.string.error_saving_details));
			}
		}
	}
}
