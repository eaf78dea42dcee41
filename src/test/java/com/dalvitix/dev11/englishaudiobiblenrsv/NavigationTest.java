/*
 * Builds the home screen Html70300 under Robolectric and checks its navigation: the drawer list,
 * the screens and mail intent its entries start, the check mark on the open screen, the home and
 * back keys on the drawer, and the options menu. Every test starts from a fresh activity made by
 * open(). Started intents are read from the shadow activity's queue, and each
 * getNextStartedActivity call takes the oldest one off it, so every click is followed by exactly
 * one read.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private Html70300 open() {
        // setup() takes the activity through create, start and resume, so the drawer views and the
        // menu exist before a test touches them.
        return Robolectric.buildActivity(Html70300.class).setup().get();
    }

    private static int indexOf(AndromoActivity activity, String entry) {
        // Gives the entry's index in the activity's class-name array, or -1 when the name isn't
        // there. The tests use that index directly as a drawer list position.
        return Arrays.asList(activity.getActivityClasses()).indexOf(entry);
    }

    @Test
    public void drawerStartsEachKindOfScreen() {
        Html70300 activity = open();
        ListView list = activity.findViewById(R.id.drawer_list);
        // There is one drawer row per entry of getActivityClasses, which is what lets an array
        // index stand for a list position.
        assertEquals(activity.getActivityClasses().length, list.getAdapter().getCount());
        for (String entry : new String[] {"Html70303", "Facebook37222", "Audio39468", "Radio59259"}) {
            int position = indexOf(activity, entry);
            // The click passes a null view, with both the position and the id set to the array
            // index.
            list.performItemClick(null, position, position);
            // A null is passed through as null so that a click that starts nothing fails the
            // assertion below, with the entry's name as its message, instead of throwing.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The expected class is the app package plus the simple name, for example
            // com.dalvitix.dev11.englishaudiobiblenrsv.Html70303.
            assertEquals(entry, AndromoActivity.class.getPackage().getName() + "." + entry,
                    started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void drawerRunsTheEmailEntry() {
        Html70300 activity = open();
        ListView list = activity.findViewById(R.id.drawer_list);
        int email = indexOf(activity, "Email12097");
        // Drawer rows show titles from resources, not class names, so the email row's item is its
        // activity title string.
        assertEquals(activity.getString(R.string.Email12097_activity_title), list.getAdapter().getItem(email));

        list.performItemClick(null, email, email);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
        // For a mailto: URI the scheme-specific part is the bare address.
        assertEquals(activity.getString(R.string.Email12097_address), sent.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email12097_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerMarksTheOpenScreenAndStaysOnItWhenPicked() {
        Html70300 activity = open();
        ListView list = activity.findViewById(R.id.drawer_list);
        int self = indexOf(activity, "Html70300");
        // The open screen's own row is the checked row when the screen starts.
        assertEquals(self, list.getCheckedItemPosition());

        list.performItemClick(null, self, self);

        // Picking the open screen leaves the start queue empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeTogglesTheDrawerAndBackClosesItFirst() {
        Html70300 activity = open();
        View drawer = activity.findViewById(R.id.drawer);
        assertEquals(View.GONE, drawer.getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // With the drawer open, back closes the drawer and does not finish the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, drawer.getVisibility());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The two home clicks open the drawer and then close it again, so home toggles rather than
        // only opening.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void sharedMenuOpensPreferencesAndAbout() {
        Html70300 activity = open();
        Menu menu = new RoboMenu(activity);
        // RoboMenu is a fake menu to inflate into, and true means the menu is to be shown.
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The about item's title is a format string filled in with the app name.
        assertEquals(activity.getString(R.string.about_dialog_title, activity.getString(R.string.app_name)),
                menu.findItem(R.id.menu_about).getTitle().toString());
        assertEquals(activity.getString(R.string.options_menu_preferences),
                menu.findItem(R.id.menu_preferences).getTitle().toString());

        // The click goes through the activity's item handling, which starts the preferences
        // screen.
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        assertEquals(AndromoPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
