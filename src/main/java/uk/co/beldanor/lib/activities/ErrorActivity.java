/*
 * Shows an error screen that other screens open through show(), which packs a message and two
 * flags into the intent. onCreate reads them back, fills the message text and picks the title from
 * the flags. onOk takes a View so it can act as a click handler, and finishing is all it does.
 * Like every AmberActivity, the screen also asks for the ALL permission group once it has been
 * created.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;

/**
 * Shows one error message with an OK button that closes the screen. The flags only choose the
 * title: a message from the server, or a generic error.
 */
public class ErrorActivity extends AmberActivity {

    /**
     * These keys are shared by show() and onCreate, so renaming one without the other makes
     * onCreate read defaults: false flags and a null message.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_GENERIC_ERROR = "is_generic_error";
    public static final String EXTRA_SERVER_MESSAGE = "is_server_message";

    public static void show(Activity parent, String message, boolean isGenericError, boolean isServerMessage) {
        Intent intent = new Intent(parent, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_GENERIC_ERROR, isGenericError);
        intent.putExtra(EXTRA_SERVER_MESSAGE, isServerMessage);
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_error);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM is the only option set, so the toolbar shows the custom layout
        // instead of the default title, and the title is written into ab_title below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);

        Intent intent = getIntent();
        // The server title needs the server flag set and the generic flag clear. For example,
        // server=true with generic=false gives title_error_server, server=true with generic=true
        // gives title_error_generic, and missing extras default to false, which also gives the
        // generic title.
        boolean serverMessage = intent.getBooleanExtra(EXTRA_SERVER_MESSAGE, false)
                && !intent.getBooleanExtra(EXTRA_GENERIC_ERROR, false);
        ((TextView) findViewById(R.id.ab_title))
                .setText(serverMessage ? R.string.title_error_server : R.string.title_error_generic);
        ((TextView) findViewById(R.id.txt_error_message)).setText(intent.getStringExtra(EXTRA_MESSAGE));
    }

    public void onOk(View v) {
        finish();
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    @Override
    public void checkPermissions() {
        // The null view is accepted because _checkAllPermissions does not use it.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}
