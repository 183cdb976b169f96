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
 * Shows one stored receipt message: title, text, amount, car and number plate.
 */
public class ReceiptActivity extends AmberActivity {

    public static final String EXTRA_MESSAGE_ID = "message_id";

    /**
     * Opens the receipt stored under this row id.
     */
    public static Intent getIntent(long dbId) {
        Intent intent = new Intent(AmberApp.getInstance(), ReceiptActivity.class);
        intent.putExtra(EXTRA_MESSAGE_ID, dbId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_receipt);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        showReceipt();
    }

    /**
     * A newer notification reuses this screen (SINGLE_TOP), so it shows that receipt instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showReceipt();
    }

    private void showReceipt() {
        NotificationMessage message = AmberDataHelper.getMessage(getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1));
        ((TextView) findViewById(R.id.txt_title)).setText(message.getTitle());
        ((TextView) findViewById(R.id.txt_message)).setText(Html.fromHtml(message.getMessage()));
        ((TextView) findViewById(R.id.txt_amount)).setText(message.getAmount());
        ((TextView) findViewById(R.id.txt_car)).setText(message.getCar());
        ((TextView) findViewById(R.id.txt_number_plate)).setText(message.getNumberPlateLabel());
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}
