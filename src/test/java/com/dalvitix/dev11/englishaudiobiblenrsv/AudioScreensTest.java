/*
 * Runs one set of tests once for each screen class listed in screens(), building that activity in
 * setUp together with a local HTTP server that serves the bytes of the screen's first track-file
 * asset as WAV audio. The server either sends the file whole or holds it after the first 100 bytes
 * until a latch is released. Tests drive the screen the way a user does, finding rows and
 * context-menu items by their visible text. They then check AudioService state, views, toasts,
 * dialogs and files on disk. Steps that start app work are followed by Host.idle() or the polling
 * waitFor loop before anything is asserted.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of an audio playlist screen, each through the screen as a user reaches it (rows, buttons,
 * track context menu, options menu) and the app's own services, run by the test host ({@link Host}).
 * Remote tracks come from a local HTTP server on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Package prefix joined with a screen name to form activity, service, action and extra names,
     * for example P + screen + "_PlaylistManager".
     */
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";

    /**
     * The runner calls the constructor once per row, and "{0}" puts the screen name in each test's
     * display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a simple class name under P that Class.forName resolves in setUp and in
        // the tests that build their own activity.
        return Arrays.asList(new Object[][] {
                {"Audio39468"},
                {"Audio39469"},
                {"Audio39470"},
                {"Audio39471"},
                {"Audio39473"},
                {"Audio39474"},
                {"Audio39475"},
                {"Audio39476"},
                {"Audio39477"},
                {"Audio39478"},
                {"Audio39479"},
                {"Audio39481"},
                {"Audio39482"},
                {"Audio39483"},
                {"Audio39484"},
                {"Audio39485"},
                {"Audio39486"},
                {"Audio39487"},
                {"Audio39488"},
                {"Audio39489"},
                {"Audio39490"},
                {"Audio39491"},
                {"Audio39492"},
                {"Audio39494"},
                {"Audio39495"},
                {"Audio39497"},
                {"Audio39498"},
                {"Audio39499"},
                {"Audio39500"},
                {"Audio39501"},
                {"Audio39502"},
                {"Audio39503"},
                {"Audio39504"},
                {"Audio39505"},
                {"Audio39506"},
                {"Audio39507"},
                {"Audio39546"},
                {"Audio39547"},
                {"Audio39548"},
                {"Audio39549"},
                {"Audio39550"},
                {"Audio39551"},
                {"Audio39552"},
                {"Audio39554"},
                {"Audio39555"},
                {"Audio39556"},
                {"Audio39557"},
                {"Audio39558"},
                {"Audio39559"},
                {"Audio39560"},
                {"Audio39561"},
                {"Audio39562"},
                {"Audio39566"},
                {"Audio39567"},
                {"Audio39568"},
                {"Audio39570"},
                {"Audio39571"},
                {"Audio39572"},
        });
    }

    /**
     * Screen class name for this run; it also prefixes resource array names, cache and playlist
     * file names, and the asset folder.
     */
    private final String screen;
    private Application app;
    private Activity activity;
    private HttpServer server;
    private String base;
    /**
     * Bytes of the first track-file asset, read in setUp and used as the body of both server
     * contexts.
     */
    private byte[] wav;
    /**
     * Holds the slow handler after its first 100 bytes; counted down by cancelStopsTheDownload and
     * by tearDown.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counted down once the slow handler has closed its exchange, so a test can wait until the
     * cancelled request is over.
     */
    private final CountDownLatch slowServed = new CountDownLatch(1);

    public AudioScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Host.install() runs before the activity is built, and the static cache registry is
        // cleared before any screen can load one.
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // The registry of loaded cache maps is static; each test starts without one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // For screen "Audio39468", folder() gives "Audio39468/playlist_342287_214224_39468", and
        // the first name in "Audio39468_track_files" is read from there.
        wav = read(app.getAssets().open(folder() + "/" + array("track_files")[0]));
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, wav.length);
                exchange.close();
            }
        });
        server.createContext("/slow.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Sends only the first 100 bytes, then waits up to 10 seconds for slowRelease
                // before writing the remainder. This keeps a download in progress long enough for
                // the test to see it. An IOException during the late write is ignored, since the
                // client may already have gone away.
                OutputStream out = send(exchange, 100);
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(wav, 100, wav.length - 100);
                } catch (InterruptedException | IOException ignored) {
                }
                exchange.close();
                slowServed.countDown();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The activity class comes from the screen name by reflection. setup() runs it through
        // create, start and resume before the first idle.
        activity = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so its thread finishes rather than
        // sitting out the 10 second wait.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Declares the full WAV length in the headers but writes only the first length bytes. The
     * caller either closes the exchange or writes the rest later, as the slow handler does.
     */
    private OutputStream send(HttpExchange exchange, int length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        OutputStream out = exchange.getResponseBody();
        out.write(wav, 0, length);
        out.flush();
        return out;
    }

    // ---- the screen as a user sees it ----

    @Test
    public void listShowsTheTracks() {
        // The title doubles as the assertion message, so a missing row is reported by name.
        for (String title : array("track_titles")) {
            assertNotNull(title, row(title));
        }
    }

    /**
     * Plays the first track from its row, then checks buttons, the context menu, the time blinker,
     * previous/next, seeking and stop, all against the same service instance.
     */
    @Test
    public void controlsDriveTheServiceAndShowItsState() {
        String[] titles = array("track_titles");
        row(titles[0]).performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertTrue(menuItems(titles[0]).containsAll(Arrays.asList(app.getString(R.string.audio_context_menu_pause),
                app.getString(R.string.audio_context_menu_stop), app.getString(R.string.audio_context_menu_clear_progress))));
        // While playing, the current time is expected to be visible after a 500 ms blinker tick.
        assertTrue(timeShownAfterBlinkerTick());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        // While paused, the time's visibility must differ between two consecutive ticks, which
        // means it is blinking.
        assertTrue(timeShownAfterBlinkerTick() != timeShownAfterBlinkerTick());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The position must keep at least 400 ms of the playing time advanced before the pause, so
        // resuming does not restart the track.
        assertTrue(service.getPosition() >= 400);

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        ShadowSeekBar shadowSeekBar = shadowOf(seekBar);
        // Calls the listener directly with fromUser true, as a drag by the user would, and then
        // expects both the service position and the bar to read 500.
        shadowSeekBar.getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, seekBar.getProgress());

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop, the title view is emptied and the play button is shown again.
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    /**
     * Playback is started first so that the service exists before the indicator clicks reach it.
     */
    @Test
    public void shuffleAndRepeatReachTheService() {
        row(array("track_titles")[0]).performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);

        // A single click on each indicator should give SHUFFLE and ONE_TRACK, and each click shows
        // its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The info dialog is filled off the main thread, so the test polls until the latest dialog is
     * showing and contains title_text. The dialog is stored in a one-element array because the
     * anonymous Callable can only capture final locals.
     */
    @Test
    public void trackInfoShowsTheTrack() throws Exception {
        String title = array("track_titles")[0];
        menu(title, R.string.audio_context_menu_track_info);
        final Dialog[] info = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                info[0] = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
                return info[0] != null;
            }
        });
        assertEquals(title, ((TextView) info[0].findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("track_descriptions")[0], ((TextView) info[0].findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareSendsTheTrack() {
        String title = array("track_titles")[0];
        menu(title, R.string.audio_context_menu_share);
        // The share item is expected to start an ACTION_SEND intent whose text is the listening_to
        // string formatted with the track title.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Downloads the served WAV and plays it. When isStreaming() is false, playback is coming from
     * the cached file rather than the URL. Deleting the download is then expected to bring back
     * the plain Download item and remove that file from disk.
     */
    @Test
    public void downloadedTrackPlaysFromItsFileAndIsDeleted() throws Exception {
        loadRemotePlaylist("/track.wav");
        menu("Remote", R.string.audio_context_menu_download_and_play);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AudioService service = Host.service(AudioService.class);
                return service.getState() == AudioService.PlaybackState.Playing;
            }
        });
        assertFalse(Host.service(AudioService.class).isStreaming());
        assertEquals("Remote", text(R.id.track_title));

        // The file path is looked up in the screen's cache map, keyed by the full track URL,
        // before the delete removes the entry.
        File file = new File(AudioCacheService.findCache(screen + "_cache.dat").getFilePath(base + "/track.wav"));
        menu("Remote", R.string.audio_context_menu_delete);
        waitForMenuItem("Remote", R.string.audio_context_menu_download);
        assertFalse(file.exists());
    }

    /**
     * The slow server keeps the download open after 100 bytes, so the menu can be read while the
     * download is still running.
     */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        loadRemotePlaylist("/slow.wav");
        menu("Remote", R.string.audio_context_menu_download);
        // While downloading, the menu is expected to offer Cancel download and Stream.
        assertTrue(menuItems("Remote").contains(app.getString(R.string.audio_context_menu_cancel_download)));
        assertTrue(menuItems("Remote").contains(app.getString(R.string.audio_context_menu_stream)));
        menu("Remote", R.string.audio_context_menu_cancel_download);
        // The server is released only after the cancel, so the request cannot finish before the
        // cancel is recorded.
        slowRelease.countDown();
        waitForMenuItem("Remote", R.string.audio_context_menu_download);
        AudioCacheMap cache = AudioCacheService.findCache(screen + "_cache.dat");
        // A cancelled entry keeps the CANCELLED state but has no cached file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(base + "/slow.wav"));
        assertFalse(cache.hasCachedFile(base + "/slow.wav"));
        // the cancelled request ends before the server stops
        slowServed.await(10, TimeUnit.SECONDS);
        // The partial file is checked only after the slow request has ended, since it may be
        // removed after the cancel returns.
        final File partial = new File(cache.getFilePath(base + "/slow.wav"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !partial.exists();
            }
        });
    }

    /**
     * Shuffle and repeat are set before the refresh so that the saved playlist can be checked for
     * carrying them.
     */
    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The saved playlist file appears once the refresh has finished, so its existence
                // is the signal to read it back.
                return app.getFileStreamPath(screen + "_playlist.json").exists();
            }
        });
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, screen + "_playlist.json");
        Playlist playlist = saved.toPlaylist(app);
        assertEquals(array("track_titles").length, playlist.size());
        // The expanded playlist keeps the modes the screen gave the playlist it handed over.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        for (String title : array("track_titles")) {
            assertNotNull(title, row(title));
        }
    }

    // ---- helpers ----

    /** Saves a playlist of one remote track and has the screen's playlist manager load it. */
    private void loadRemotePlaylist(String path) throws Exception {
        // Builds a playlist of one track from parallel arrays of URL, title, empty description and
        // "REMOTE_FILE" type. It is saved under the same file name the refresh test reads back.
        Playlist remote = new Playlist.PlaylistExpander(folder(), "Remote tracks")
                .expand(new String[] {base + path}, new String[] {"Remote"}, new String[] {""},
                        new String[] {"REMOTE_FILE"}).build();
        new Playlist.PlaylistLoader(remote).save(app, screen + "_playlist.json");
        // Sends the LOAD action to the screen's playlist manager service, naming the saved file
        // and passing a max age of zero milliseconds. The "Remote" row must then appear after an
        // idle.
        app.startService(new Intent(P + screen + ".PlaylistManager.action.LOAD").setClassName(app, P + screen + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        Host.idle();
        assertNotNull(row("Remote"));
    }

    private String folder() {
        // Keeps the last five characters of the screen name, so "Audio39546" gives
        // "Audio39546/playlist_342287_214224_39546".
        return screen + "/playlist_342287_214224_" + screen.substring(screen.length() - 5);
    }

    private String[] array(String name) {
        // Looks up a string-array resource named screen + "_" + name, for example
        // "Audio39468_track_titles", by name at run time.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName()));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns 0 or -1, then closes the stream, which the caller therefore no
        // longer owns.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Advances the main looper by one tick of the current-time blinker (500 ms). */
    private boolean timeShownAfterBlinkerTick() {
        // Both the playing and paused checks rely on this exact 500 ms step.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return shows(R.id.time_current);
    }

    /**
     * Idles after the click so the service and views have caught up before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** The clickable row of the track list that shows this title, or null. */
    private View row(String title) {
        // Only the first match is returned, so duplicate titles resolve to whichever row the
        // depth-first search reaches first.
        List<View> found = new ArrayList<>();
        collectRows(activity.findViewById(R.id.recycler), title, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collectRows(View view, String title, List<View> found) {
        // A matching title view is not the clickable row itself. The loop climbs parents until one
        // has a click listener, which assumes some ancestor of every row title has one.
        if (view.getId() == R.id.row_title && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            found.add(row);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), title, found);
            }
        }
    }

    /** Long-presses a track and returns the context menu it opens. */
    private AlertDialog openMenu(String title) {
        // Relies on the long click showing the context menu as an AlertDialog, which then becomes
        // the latest dialog.
        row(title).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> menuItems(String title) {
        ListView list = openMenu(title).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // Dismisses the menu it opened, so each call reads a freshly built menu and leaves none
        // open.
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    /** Picks an item of a track's context menu. */
    private void menu(String title, int item) {
        // Items are matched by their displayed text against the string resource. Only the main
        // looper is idled, so callers wait for any background work themselves.
        AlertDialog menu = openMenu(title);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(item).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists the items actually offered, which opens the menu a second time.
        throw new AssertionError("no " + app.getString(item) + " in " + menuItems(title));
    }

    private void waitForMenuItem(final String title, final int item) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItems(title).contains(app.getString(item));
            }
        });
    }

    /** Runs the app's threads until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle, check and 20 ms sleep, about 10 seconds of sleeping in total
        // before the assertion fails.
        for (int i = 0; i < 500; i++) {
            Host.idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    /** A screen opened with an autoplay track keeps playing it where it is when it is recreated (rotation). */
    @Test
    public void autoPlayTrackIsNotRestartedWhenTheScreenIsRecreated() throws Exception {
        // An AutoPlayTrack value of 1 is expected to start the second title, index 1 of
        // track_titles.
        Intent launch = new Intent(app, Class.forName(P + screen)).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), launch).setup();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(array("track_titles")[1], service.getCurrentItem().title);
        service.seekTo(600);
        Host.idle();

        // After the recreate, the same service must still be playing the same track, and its
        // position must not fall back below 600 ms.
        controller.recreate();
        Host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(array("track_titles")[1], service.getCurrentItem().title);
        assertTrue(service.getPosition() >= 600);
    }

    /** While paused, the time blinks again after the screen comes back, and no longer once it is destroyed. */
    @Test
    public void pausedTimeStopsBlinkingWhenTheScreenIsDestroyed() throws Exception {
        // The activity field is replaced by this controller's activity, so the row and view
        // helpers work on the screen being paused and destroyed.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        Host.idle();
        row(array("track_titles")[0]).performClick();
        Host.idle();
        click(R.id.pause);
        controller.pause().stop();
        Host.idle();
        controller.restart().resume();
        Host.idle();
        assertTrue("blinks again after a restart", timeShownAfterBlinkerTick() != timeShownAfterBlinkerTick());

        View time = activity.findViewById(R.id.time_current);
        // The visibility is captured after destroy. Two further 500 ms ticks must leave it
        // unchanged, so no blinker tick is still posted.
        controller.pause().stop().destroy();
        Host.idle();
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(shown, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(shown, time.getVisibility());
    }

    /**
     * Recreates the screen while the track-info fetch is still pending and the manager reports
     * EXPANDING. The progress dialog shown again on the new screen must still be dismissed once
     * the held work runs.
     */
    @Test
    public void trackInfoRestoredWhileThePlaylistIsExpandingEndsItsProgressDialog() throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activity.getClass()).setup();
        activity = controller.get();
        Host.idle();
        // The info fetch of the asset track is still running when the screen is rotated, and the
        // manager is expanding (as after a refresh), so the new screen has no playlist yet.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        menu(array("track_titles")[0], R.string.audio_context_menu_track_info);
        // Remembers the id of the managed progress dialog the info item showed, so it can be shown
        // and looked up on the recreated activity.
        final int progress = shadowOf(activity).getLastShownDialogId();
        // Calls the private setStatus on a service instance built by Robolectric, with EXPANDING,
        // so the new screen finds the manager expanding and no playlist yet.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(Class.forName(P + screen + "_PlaylistManager")
                        .asSubclass(android.app.Service.class)).get(), "setStatus",
                ReflectionHelpers.ClassParameter.from(PlaylistStatus.class, PlaylistStatus.EXPANDING));
        android.os.Bundle state = new android.os.Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // The new activity is created and restored from the saved bundle, but the post-create and
        // resume steps are held back until the dialog is shown again.
        controller = Robolectric.buildActivity(activity.getClass()).create(state).start().restoreInstanceState(state);
        activity = controller.get();
        // The platform shows the saved progress dialog again here; Robolectric keeps no managed dialogs.
        activity.showDialog(progress);
        controller.postCreate(state).resume().visible();
        // From here on, AsyncTask work runs inline on the calling thread.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = shadowOf(activity).getDialogById(progress);
                // A dialog that is gone or no longer showing both count as ended.
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    /** A screen opened with an autoplay track while the service plays this list leaves that playback alone. */
    @Test
    public void autoPlayTrackLeavesRunningPlaybackAlone() throws Exception {
        // Opens a second screen with AutoPlayTrack 1 while the first title is already playing at
        // 600 ms. The service must keep playing the first title without seeking back.
        String[] titles = array("track_titles");
        row(titles[0]).performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        service.seekTo(600);
        Host.idle();

        Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class),
                new Intent(app, Class.forName(P + screen)).putExtra("AutoPlayTrack", 1)).setup();
        Host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(service.getPosition() >= 600);
    }
}
