package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Rows of the "history" table: address, booked-for time and reference. Rows whose id is in the
 * shared selection set are highlighted.
 */
public class BookingsHistoryAdapter extends CursorAdapter {

    private Set<Long> mSelected;

    /**
     * The listener is accepted for the caller's sake; the adapter starts no tasks.
     */
    public BookingsHistoryAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected,
                                  OnTaskExecutionListener listener) {
        super(context, c, autoRequery);
        mSelected = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.lv_item_booking, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Booking booking = new Booking(cursor);
        UiUtils.setText(view, R.id.txt_address, booking.address);
        UiUtils.setText(view, R.id.txt_booked_for, UiUtils.convertDate(booking.bookingTime, context));
        UiUtils.setText(view, R.id.txt_reference, booking.reference);
        view.setBackgroundResource(mSelected.contains(booking._id) ? R.drawable.lv_item_selected : 0);
    }
}
