package uk.co.beldanor.lib.activities.patterns;

import android.widget.ListView;

/**
 * A screen whose layout holds a ListView with id @android:id/list.
 */
public abstract class AmberListActivity extends AmberActivity {

    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }
}
