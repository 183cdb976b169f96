/*
 * Lists the local booking history, newest first, and lets the user pick one booking to delete or
 * cancel. A long press records the booking id in mSelected and starts an action mode. Its Delete
 * item leads to a confirmation dialog, which then branches on the booking's stored state. A
 * booking not yet cancelled gets a second dialog that starts a CancelationTask, with cancelledId
 * carrying the id until onTaskPostExecute removes the row. An already cancelled booking is simply
 * removed from local history. While the task runs, a full-screen locker view blocks touches.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.adapters.BookingsHistoryAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyBookingsActivity extends AmberListActivity implements OnTaskExecutionListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    private ListView          mListView;
    private Cursor            mCursor;
    /**
     * Ids of long-pressed list rows; the adapter receives this same set, and onDestroyActionMode
     * empties it.
     */
    private Set<Long>         mSelected     = new HashSet<Long>();
    private CancelationTask   mTask;
    private View              mViewLocker;
    /**
     * Id of the booking waiting for server cancellation, or -1 when none; set before the cancel
     * dialog, cleared on its negative button, on a new long press and after a successful cancel.
     */
    private long              cancelledId   = -1L;
    ActionMode                mMode;

    public static void show(Activity c) 
    {
		c.startActivity(new Intent(c, MyBookingsActivity.class));
		c.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before super.onCreate and setContentView add content
		// to the window.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_my_bookings);
		setSupportProgressBarIndeterminateVisibility(false);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);
		
		DrawerHelper dHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
		dHelper.setTitle(R.string.nav_my_bookings);
		
		mListView = getListView();
		
		initListView();
		initiLockerView();
		
		Analytics.logEvent("RECENT_BOOKINGS_VIEWED");
	}
	
	private void initiLockerView() 
	{
		mViewLocker = findViewById(R.id.view_lock);
		// An empty listener makes the locker clickable, so while it is VISIBLE it takes taps meant
		// for the list beneath it.
		mViewLocker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			}
		});
	}
	
	private void deleteSelectedBookings(int msgId)
	{
		// Each selected id is looked up again so the dialog matches the stored isCanceled flag
		// rather than what the row showed.
		for (long id : mSelected)
		{
			Booking booking = AmberDataHelper.getBookingFromDataBase(id);
			if (!booking.isCanceled)
			{
				cancelledId = booking._id;
				showCancelConfirmDialog(R.string.dlg_title_cancel_booking, R.string.msg_your_booking_will_be_cancelled,
						booking);
			}
			else
			{
				Crashlytics.log(Log.ERROR, "MyBookingsActivity", "Simple Delete");
				showDeleteOnlyConfirmDialog(R.string.lb_cannot_cancel, R.string.msg_cannot_cancel, id);
			}
		}
		// This runs straight after the dialogs are shown, before any choice; the confirm handlers
		// requery again once rows actually change.
		mCursor.requery();
	}
	
	private void showDeleteOnlyConfirmDialog(int title, int body, final long bookingId)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title).setMessage(body).setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Only the local history row is removed; no server call is made for an already
				// cancelled booking.
				AmberDataHelper.deleteBookingFromHistory(bookingId);
				mCursor.requery();
				Toast.makeText(MyBookingsActivity.this.getApplicationContext(), 
						R.string.msg_booking_has_been_deleted, Toast.LENGTH_SHORT).show();
			}
		});
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		b.create().show();
	}
	
	private void showCancelConfirmDialog(int title, int body, final Booking booking)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title).setMessage(body).setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Crashlytics.log(Log.ERROR, "MyBookingsActivity", "CancelAllowed");
				// cancelledId was set before this dialog opened, so cancelBooking's guard lets the
				// task start.
				cancelBooking(booking);
			}
		});
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				cancelledId = -1L;
			}
		});
		b.create().show();
	}
	
	private void showConfirmDialog(String title, String body)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title).setMessage(body).setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The loop in deleteSelectedBookings must finish before mMode.finish, because
				// onDestroyActionMode clears mSelected.
				deleteSelectedBookings(R.string.msg_deleted_booking);
				if (mMode != null) 
				{
					mMode.finish();
				}
			}
		});
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		b.create().show();
	}

	private void initListView() 
	{
		// Reads every column of the "history" table ordered by bookingTime descending, so the
		// newest booking is at position 0.
		mCursor = DataBaseHelper.getDB().query("history", null, null, null, null, null, " bookingTime DESC");
		mListView.setAdapter(new BookingsHistoryAdapter(this, mCursor, true, mSelected, this));
		// The activity then handles the cursor's lifecycle; later changes are shown by calling
		// mCursor.requery().
		startManagingCursor(mCursor);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		// A new long press drops any pending cancellation and the previous selection, so at most
		// one id is ever selected.
		cancelledId = -1L;
		// Redrawing the rows removes the highlight left on the previously selected row before the
		// new one is marked.
		mListView.invalidateViews();
		mSelected.clear();
		
		if (mSelected.isEmpty())
		{
			mSelected.add(id);
			view.setBackgroundResource(R.drawable.lv_item_selected);
			int selected = mSelected.size();
			if (selected == 0) 
			{
				mMode.finish();
				return true;
			}
			// An action mode that is already showing is only refreshed, which reruns
			// onPrepareActionMode to update the count in its title.
			if (mMode != null)
				mMode.invalidate();
			else
				mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
		}
		else
		{
			Toast.makeText(this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		if (position >= 0) 
		{
			// Opens the details screen for the booking at the tapped row, reading it fresh from
			// the database.
			BookingDetailsActivity.show(this, AmberDataHelper.getBookingFromDataBase(mListView.getAdapter().getItemId(position)));
		}
	}
	
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback 
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// With one selected id the title reads "1 Selected".
			mode.setTitle(mSelected.size() + " Selected");
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			// The title is compared with the same literal given to menu.add in onCreateActionMode.
			if (item.getTitle().equals("Delete")) 
			{
				// Gives "booking" for one selected id and "bookings" for two or more, to fill the
				// plural in the message.
				String bookings = mSelected.size() > 1 ? "booking" + "s" : "booking";
				showConfirmDialog(getString(R.string.lb_delete_now), String.format(getString(R.string.msg_deleting_recent_booking), 
						mSelected.size(), bookings));
			} 
			else
			{
				Toast.makeText(MyBookingsActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			mSelected.clear();
			mListView.invalidateViews();
			mMode = null;
		}
	}
	
	public void cancelBooking(Booking booking) 
	{
		// Does nothing unless a booking id is pending, for example after the cancel dialog's
		// negative button reset it.
		if (cancelledId != -1L)
		{
			mTask = new CancelationTask(MyBookingsActivity.this, this);
			mTask.execute(booking);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// After the default back handling, the home screen is opened explicitly and this activity
		// is finished.
		super.onBackPressed();
		HomeActivity.show(MyBookingsActivity.this);
		finish();
	}

	@Override
	public void onTaskPreExecute() 
	{
		// Shows the locker view so no other row can be picked or deleted while the request runs.
		setUiEnabled(false);
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setUiEnabled(boolean enabled) 
	{
		if (enabled)
			mViewLocker.setVisibility(View.GONE);
		else
			mViewLocker.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskPostExecute(JSONObject response) 
	{
		setSupportProgressBarIndeterminateVisibility(false);
		setUiEnabled(true);
		if (response == null)
		{
			return;
		}
		
		// optInt yields 0 when "success" is missing, so only an explicit 1 removes the row; any
		// other value leaves cancelledId set.
		int success = response.optInt("success");
		
		if (success == 1)
		{
			// Removes the cancelled booking from local history; mCursor.requery then drops its row
			// from the list.
			AmberDataHelper.deleteBookingFromHistory(cancelledId);
			mCursor.requery();
			cancelledId = -1L;
			showDialog(R.string.title_booking_cancelled, R.string.msg_your_booking_has_been_cancelled);
		}
	}
	
	private void showDialog (final int title, final int message)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title).setMessage(message).setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		b.create().show();
	}

	@Override
	public void onPermissionDenied(String permissionName) 
	{
	}

	@Override
	public void checkPermissions() 
	{
		// Requests every permission in DangerousPermissionGroup.ALL through the base class helper.
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL );
	}
}
