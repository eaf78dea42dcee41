/*
 * Base screen that each concrete screen extends. onCreate lets the subclass install its layout,
 * turns on the action bar's up button and fills the drawer list from getActivityClasses. The
 * drawer is a view that is shown or hidden by its visibility: the home button toggles it, and Back
 * closes it before leaving the screen. Choosing a drawer entry resolves it by reflection to a
 * class in this package, then either starts it as an Activity or calls its runIntent(Context). The
 * options menu adds Preferences and About, and onStart and onStop report to Analytics.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of every screen. It sets the screen's layout, shows the title in the window action bar, keeps
 * the navigation drawer that lists the entries of {@link #getActivityClasses()} and adds the shared
 * options menu (Preferences, About).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /** Whether the screen's helper setting is on (its ad setting; "none" means off). */
    protected abstract boolean isAdEnabled();

    /** Class names, relative to the package, of the screens the drawer lists. */
    public abstract String[] getActivityClasses();

    /**
     * Name passed to Analytics.trackScreen each time the screen starts.
     */
    protected abstract String getActivityTitle();

    /** Sets the screen's content view; called by {@link #onCreate(Bundle)}. */
    protected abstract void setContentLayout();

    /** The kind of screen ("Audio", "Radio", "HTML Archive", "Website"). */
    protected abstract String getActivityType();

    /** (Re)attaches the content ad of the screen. */
    public void reloadAds() {
    }

    /** Recolours the screen's controls; -1 keeps the current colour. */
    protected void applyThemeColors(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupDrawer, because setupDrawer looks up R.id.drawer_list in the view
        // hierarchy this call installs.
        setContentLayout();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is reused as the drawer toggle; onOptionsItemSelected handles
            // android.R.id.home that way instead of navigating up.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupDrawer();
    }

    protected final void setActivityTitle(int resId) {
        setTitle(resId);
    }

    private void setupDrawer() {
        ListView list = findViewById(R.id.drawer_list);
        // Screens whose layout has no drawer list skip the whole drawer setup.
        if (list == null) {
            return;
        }
        final String[] entries = getActivityClasses();
        String[] labels = new String[entries.length];
        int current = ListView.INVALID_POSITION;
        for (int i = 0; i < entries.length; i++) {
            // Looks for a string named entry plus "_activity_title". For example, entry
            // "Audio39467" looks up "Audio39467_activity_title". getIdentifier returns 0 when no
            // such string exists, and then the raw entry name is shown as the label.
            int id = getResources().getIdentifier(entries[i] + "_activity_title", "string", getPackageName());
            labels[i] = id != 0 ? getString(id) : entries[i];
            // Remembers the entry that matches this screen's simple class name so its row can be
            // checked; if names repeat, the last match wins.
            if (entries[i].equals(getClass().getSimpleName())) {
                current = i;
            }
        }
        // simple_list_item_activated_1 draws the checked row in the activated state, which is how
        // the current screen is highlighted.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // current stays INVALID_POSITION when this screen is not in the list, and then no row is
        // checked.
        if (current != ListView.INVALID_POSITION) {
            list.setItemChecked(current, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is hidden before navigating, so it is closed when this screen is
                // shown again.
                setDrawerOpen(false);
                navigateTo(entries[position]);
            }
        });
    }

    private View getDrawer() {
        return findViewById(R.id.drawer);
    }

    public boolean isDrawerOpen() {
        View drawer = getDrawer();
        // Open means the drawer view exists and is VISIBLE; INVISIBLE or GONE counts as closed,
        // and so does a layout without a drawer.
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    private void setDrawerOpen(boolean open) {
        View drawer = getDrawer();
        if (drawer != null) {
            // Uses GONE rather than INVISIBLE so the hidden drawer takes no layout space.
            drawer.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    /** Starts the entry's screen, or runs a non-Activity entry through its runIntent(Context). */
    private void navigateTo(String entry) {
        // Choosing the current screen does nothing, so no second copy of it is started.
        if (entry.equals(getClass().getSimpleName())) {
            return;
        }
        try {
            // Entry names are relative to this class's package. For example, "Audio39467" resolves
            // to com.dalvitix.dev11.englishaudiobiblenrsv.Audio39467.
            Class<?> c = Class.forName(AndromoActivity.class.getPackage().getName() + "." + entry);
            if (Activity.class.isAssignableFrom(c)) {
                startActivity(new Intent(this, c));
            } else {
                // A non-Activity entry needs an accessible no-argument constructor and a public
                // runIntent(Context) method; if either is missing, the
                // ReflectiveOperationException branch handles it.
                c.getMethod("runIntent", Context.class).invoke(c.newInstance(), this);
            }
        } catch (InvocationTargetException e) {
            // Java requires this catch to come before its superclass ReflectiveOperationException.
            // Exceptions thrown inside runIntent are unwrapped and rethrown rather than logged,
            // and a checked cause is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            // Unknown class names, missing members and access failures are only logged, and the
            // current screen stays open.
            Log.e(TAG, "Cannot open " + entry, e);
        }
    }

    /** Adds the shared items (Preferences, About) to the menu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.shared_options_menu, menu);
        // The About item may be missing from the inflated menu; in that case the title step is
        // skipped.
        MenuItem about = menu.findItem(R.id.menu_about);
        if (about != null) {
            // The title comes from a format string with the app name as its argument.
            about.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses can override createOptionsMenu to add their own items, calling this version
        // for the shared ones.
        return createOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setDrawerOpen(!isDrawerOpen());
            return true;
        } else if (id == R.id.menu_preferences) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Items not handled above, such as those a subclass adds, fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, so it takes a second press to leave the screen.
        if (isDrawerOpen()) {
            setDrawerOpen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, including on return from another screen.
        Analytics.trackScreen(this, getActivityTitle());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.refresh(this);
    }

    /** The screens' helper check. */
    public static class ActivityHelper {
        public boolean isEnabled(Context context, String value) {
            // Any value other than the exact string "none" counts as enabled. That includes null,
            // because equals is called on the literal.
            return !"none".equals(value);
        }
    }
}
