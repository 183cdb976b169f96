/*
 * Configures an AppCompat screen's action bar to show a custom view whose TextView holds the
 * title, and ties a drawer toggle to the toolbar. The constructor finds the drawer layout and its
 * list by id and fills the list from R.array.nav_items. When an item is tapped, the drawer closes
 * and open() starts the screen for that position. The title lives in the custom view, so both
 * title setters write only to that view and work only after construction.
 */
package uk.co.beldanor.lib.view.drawer;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.MyDetailsActivity;

/**
 * Sets up a screen's action bar (custom title view) and its navigation drawer. The layout must
 * hold a DrawerLayout drawer_layout whose drawer is the ListView drawer_list.
 */
public class DrawerHelper {

    /** Positions in R.array.nav_items. */
    private static final int NAV_HOME = 0;
    private static final int NAV_MY_BOOKINGS = 1;
    private static final int NAV_MY_DETAILS = 2;

    /**
     * The host screen; open() checks its class so that tapping the item for the current screen
     * starts nothing.
     */
    private final AppCompatActivity mActivity;
    /**
     * Looked up once in the constructor; setTitle and setTitleFeedback both write to this same
     * view.
     */
    private final TextView mTitle;

    public DrawerHelper(AppCompatActivity activity, ActionBar actionBar, Toolbar toolbar) {
        mActivity = activity;
        // Set before the toggle, which then puts its indicator on the toolbar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);
        // getCustomView() returns the view only after the setCustomView call above, so this lookup
        // depends on that order.
        mTitle = (TextView) actionBar.getCustomView().findViewById(R.id.ab_title);

        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // As a drawer listener, the toggle animates its indicator while the drawer slides;
        // syncState then matches the indicator to the drawer's current open or closed state.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        final ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // List positions follow the order of R.array.nav_items, and the NAV_ constants must match
        // that order; a tap on any position after the third matches no branch in open() and starts
        // nothing.
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                activity.getResources().getStringArray(R.array.nav_items)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed even when open() then starts nothing, for example when the
                // current screen's own item is tapped.
                drawerLayout.closeDrawer(list);
                open(position);
            }
        });
    }

    /**
     * Opens the screen of the drawer item, unless it is the screen already shown.
     */
    private void open(int position) {
        // For example, on HomeActivity position 0 matches no branch, so nothing starts, while
        // position 1 calls MyBookingsActivity.show.
        if (position == NAV_HOME && !(mActivity instanceof HomeActivity)) {
            HomeActivity.show(mActivity);
        } else if (position == NAV_MY_BOOKINGS && !(mActivity instanceof MyBookingsActivity)) {
            MyBookingsActivity.show(mActivity);
        } else if (position == NAV_MY_DETAILS && !(mActivity instanceof MyDetailsActivity)) {
            MyDetailsActivity.show(mActivity);
        }
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setTitleFeedback(int resId) {
        mTitle.setText(resId);
    }
}
