/*
 * Looks up a stored notification by the row id in its intent, then shows its title and its
 * HTML-formatted body. Subclasses change the layout through getLayoutId and add fields by
 * overriding showMessage(NotificationMessage). onNewIntent swaps in the new intent, so the same
 * lookup shows the newer message.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;

/**
 * Shows one stored push message.
 */
public class MessageActivity extends AmberActivity {

    public static final String EXTRA_MESSAGE_ID = "message_id";

    /**
     * Opens the message stored under this row id.
     */
    public static Intent getIntent(long dbId) {
        Intent intent = new Intent(AmberApp.getInstance(), MessageActivity.class);
        intent.putExtra(EXTRA_MESSAGE_ID, dbId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId, so a subclass layout is used here, and that layout
        // must also contain txt_title and txt_message.
        setContentView(getLayoutId());
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        showMessage();
    }

    /**
     * A newer notification reuses this screen (SINGLE_TOP), so it shows that message instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent, and showMessage()
        // would show the old message again.
        setIntent(intent);
        showMessage();
    }

    protected int getLayoutId() {
        return R.layout.actv_message;
    }

    private void showMessage() {
        // When the extra is missing, -1 is passed to getMessage as the id.
        showMessage(AmberDataHelper.getMessage(getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1)));
    }

    /**
     * This is an override hook: subclasses call super to fill the title and text, then set their
     * own views.
     */
    protected void showMessage(NotificationMessage message) {
        ((TextView) findViewById(R.id.txt_title)).setText(message.getTitle());
        ((TextView) findViewById(R.id.txt_message)).setText(Html.fromHtml(message.getMessage()));
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}
