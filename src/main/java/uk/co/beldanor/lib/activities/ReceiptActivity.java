/*
 * Shows a receipt by reusing MessageActivity's lookup and its refresh on a new intent. It swaps in
 * the receipt layout and adds the amount, car and number plate after the parent has filled the
 * title and text.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.NotificationMessage;

/**
 * Shows one stored receipt message: title, text, amount, car and number plate.
 */
public class ReceiptActivity extends MessageActivity {

    /**
     * Opens the receipt stored under this row id.
     */
    public static Intent getIntent(long dbId) {
        Intent intent = new Intent(AmberApp.getInstance(), ReceiptActivity.class);
        // The inherited key is used so that MessageActivity.showMessage() finds the row id.
        intent.putExtra(EXTRA_MESSAGE_ID, dbId);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.actv_receipt;
    }

    @Override
    protected void showMessage(NotificationMessage message) {
        // super runs first and looks up txt_title and txt_message, so the receipt layout must
        // contain those ids as well.
        super.showMessage(message);
        ((TextView) findViewById(R.id.txt_amount)).setText(message.getAmount());
        ((TextView) findViewById(R.id.txt_car)).setText(message.getCar());
        ((TextView) findViewById(R.id.txt_number_plate)).setText(message.getNumberPlateLabel());
    }
}
