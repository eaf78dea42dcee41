/*
 * Launches the app's entry activity the way a home screen would and prints a report of the first
 * screen: launcher class and label, titles, navigation drawer rows, visible options menu items,
 * every visible text, running services and any open dialog. It then draws the window's decor view
 * into a bitmap, which the native graphics mode fills with rendered pixels, and saves it as a PNG.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): resolves the launcher from the manifest as Android does, starts it,
 * prints what it shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // The MAIN/LAUNCHER query is limited to this package, so only the app's own launcher
        // entries are found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("The manifest marks no activity MAIN/LAUNCHER", launchers.isEmpty());
        // With several launchers the first match is started.
        ActivityInfo info = launchers.get(0).activityInfo;
        // The launch intent carries the flags a home screen adds when starting an app.
        Intent launch = new Intent(main).setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The class named in the manifest is loaded by name; asSubclass throws ClassCastException
        // if it is not an Activity, and setup() takes the activity through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        Host.idle();

        System.out.println("== Launcher: " + info.name + " (" + info.loadLabel(app.getPackageManager()) + ")");
        System.out.println("== Title: " + activity.getTitle());
        if (activity.getActionBar() != null) {
            System.out.println("== Action bar: " + activity.getActionBar().getTitle());
        }

        System.out.println("== Navigation entries:");
        // getIdentifier gives 0 when the app has no drawer_list id, and the entries then print as
        // "(none)".
        int navId = activity.getResources().getIdentifier("drawer_list", "id", app.getPackageName());
        View nav = navId == 0 ? null : activity.findViewById(navId);
        if (nav instanceof AdapterView && ((AdapterView<?>) nav).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) nav;
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                // Rows are built fresh with a null convertView and read without the visibility
                // check, since a closed drawer's rows are not shown but still belong in the list.
                collectTexts(adapter.getView(i, null, list), texts, false);
                // A row without text falls back to its item's string form; several texts are
                // joined with " / ".
                System.out.println("   " + (i + 1) + ". " + (texts.isEmpty() ? String.valueOf(adapter.getItem(i)) : String.join(" / ", texts)));
            }
        } else {
            System.out.println("   (none)");
        }

        // The options menu as the action bar would ask for it.
        Menu menu = new MenuBuilder(activity);
        // Both callbacks must return true, as Android shows the menu only then.
        if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu)) {
            System.out.println("== Options menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("   " + menu.getItem(i).getTitle());
                }
            }
        }

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts, true);
        System.out.println("== Visible texts:");
        for (String text : texts) {
            System.out.println("   " + text);
        }

        System.out.println("== Services running: " + Host.runningServices());

        // Only the most recent dialog is reported, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts, true);
            System.out.println("== Dialog: " + String.join(" / ", dialogTexts));
        }

        // The picture has the decor view's laid-out size, which is printed after it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        // target is relative to the working directory and is created when missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Walks the view tree depth first, parents before children; with visibleOnly a view that is
     * not shown is skipped together with its subtree. Texts are trimmed, blank ones ignored and
     * line breaks turned into spaces, so each is one report line.
     */
    private static void collectTexts(View view, List<String> out, boolean visibleOnly) {
        if (visibleOnly && !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out, visibleOnly);
            }
        }
    }
}
