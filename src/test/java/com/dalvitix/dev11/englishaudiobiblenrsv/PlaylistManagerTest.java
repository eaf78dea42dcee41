/*
 * Each test sends one or more action intents to Audio39469_PlaylistManager and waits for the exact
 * number of local broadcasts it expects. It then checks those broadcasts together with the status
 * the manager keeps. The names of actions and broadcasts are built from PREFIX, and the names of
 * extras from EXTRA. The current playlist is static and shared between the manager, the test and
 * AudioService, so setUp clears it before every test. The cancellation tests drive the service by
 * hand through an IntentServiceController so that CANCEL reaches it before the queued work runs.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Load, expand and save of a playlist through one manager, started as the screen starts it: an
 * intent to the IntentService (run by the test host). The status is read back through the manager's
 * static getStatus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action and broadcast names carry the screen id Audio39469, while the extra names in EXTRA
     * don't.
     */
    private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.";
    private static final String EXTRA = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.";
    private static final String FILE = "Audio39469_playlist.json";

    private Application app;
    /**
     * Every broadcast received, in order of arrival; last() and index 0 read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter takes all five broadcast kinds, so errors and successes land in the same
        // list.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // The filter also lists the default category, so a broadcast that carries that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Clearing the static playlist keeps a seed left over from one test from reaching the
        // next; the EXPAND-without-seed test depends on this.
        Audio39469_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Starts the manager with the intent as a screen does and runs the app until the manager has sent
     * that many broadcasts (its worker may still be busy when the test host first reports idle).
     */
    private void run(Intent intent, int replies) throws InterruptedException
    {
        // The target counts from the current size, so broadcasts from earlier calls in the same
        // test don't count towards this one.
        int wanted = broadcasts.size() + replies;
        // setClass turns the bare action intent into an explicit intent for the manager.
        app.startService(intent.setClass(app, Audio39469_PlaylistManager.class));
        // At most 250 rounds of 20 ms, about 5 s, and the loop stops as soon as enough broadcasts
        // have arrived.
        for (int i = 0; i < 250 && broadcasts.size() < wanted; ++i)
        {
            Host.idle();
            if (broadcasts.size() < wanted)
                Thread.sleep(20);
        }
        // The count must match exactly, so a broadcast beyond the expected number that has already
        // arrived also fails the test.
        assertEquals(wanted, broadcasts.size());
    }

    private void run(Intent intent) throws InterruptedException
    {
        run(intent, 1);
    }

    private static Intent action(String name)
    {
        return new Intent(PREFIX + "action." + name);
    }

    private static Intent load(long maxAge)
    {
        // maxAge is in milliseconds, and the tests choose the outcome with it: 86400000 (one day)
        // treats a file just written as fresh, while 1 makes it stale.
        return action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private PlaylistStatus status()
    {
        return Audio39469_PlaylistManager.getStatus(app);
    }

    private Intent last()
    {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The screen's EXPAND: a seed playlist, the four track arrays, save afterwards. */
    private void expandAndSave() throws InterruptedException
    {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio39469/playlist_342287_214224_39469";
        Audio39469_PlaylistManager.setCurrentPlaylist(seed.build());
        // Two replies are awaited, PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        run(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio39469_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio39469_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio39469_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio39469_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() throws InterruptedException
    {
        expandAndSave();
        assertEquals(PlaylistStatus.SAVED, status());
        int tracks = app.getResources().getStringArray(R.array.Audio39469_track_files).length;
        // Expanding gives one playlist entry per entry of the track-files array.
        assertEquals(tracks, Audio39469_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadOfASavedPlaylistIsFresh() throws InterruptedException
    {
        expandAndSave();
        Playlist saved = Audio39469_PlaylistManager.getCurrentPlaylist();
        // The index is moved before SAVE so that the loaded copy can show that the current index
        // is saved along with the tracks.
        saved.setCurrentIndex(1);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The in-memory playlist is cleared so that the one checked afterwards can only have come
        // from the file.
        Audio39469_PlaylistManager.setCurrentPlaylist(null);
        run(load(86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audio39469_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.size(), loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception
    {
        expandAndSave();
        // Waiting 20 ms makes the file just written older than the 1 ms max age used below.
        Thread.sleep(20);
        run(load(1));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        // Besides the broadcast action, the reason is sent as the name of the status in the STATUS
        // extra.
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutFileIsNotFound() throws InterruptedException
    {
        // No file was written in this test, so the load finds nothing whatever the age limit.
        run(load(0));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAnUnreadableFileIsNotLoaded() throws Exception
    {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        run(load(0));
        // The loader failed without throwing, so the status is ERROR_LOADING, not LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutFileNameIsAnError() throws InterruptedException
    {
        // A LOAD with no FILENAME extra gets the generic ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        run(action("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    }

    @Test
    public void expandWithoutSeedPlaylistIsAnError() throws InterruptedException
    {
        // setUp left the current playlist null, so there is nothing to expand.
        run(action("EXPAND").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    }

    @Test
    public void saveWithoutFileNameIsAnError() throws InterruptedException
    {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio39469/playlist_342287_214224_39469";
        Audio39469_PlaylistManager.setCurrentPlaylist(seed.build());
        // A playlist exists, so the error can only come from the missing file name.
        run(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    }

    @Test
    public void loadOnAServiceThatWasCancelledIsCancelled()
    {
        // The cancel reaches the running service on the main thread before its worker handles the
        // load.
        IntentServiceController<Audio39469_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio39469_PlaylistManager.class, load(0)).create();
        // onStartCommand is called directly, so CANCEL is handled at once while the LOAD given to
        // buildIntentService waits for handleIntent.
        controller.get().onStartCommand(action("CANCEL"), 0, 1);
        controller.handleIntent();
        // Running the main looper delivers the local broadcasts the service queued.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    }

    /** The screen's EXPAND of its seed playlist, without saving. */
    private Intent expandSeed()
    {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio39469/playlist_342287_214224_39469";
        Audio39469_PlaylistManager.setCurrentPlaylist(seed.build());
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio39469_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio39469_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio39469_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio39469_track_types);
    }

    @Test
    public void expandHandsTheRunningAudioServiceTheExpandedTracks() throws InterruptedException
    {
        // The service plays the seed playlist the screen gave it, and no screen is there to pass
        // on the expanded one.
        app.startService(new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, app,
                AudioService.class));
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        Intent expand = expandSeed();
        // The service gets the same seed object the manager holds, as the screen would hand it
        // over.
        service.setPlaylist(Audio39469_PlaylistManager.getCurrentPlaylist());
        run(expand);
        Host.idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        int tracks = app.getResources().getStringArray(R.array.Audio39469_track_files).length;
        // Once the expansion finishes, the service's playlist has every track of the track-files
        // array, though no screen passed it on.
        assertEquals(tracks, service.getPlaylist().size());
    }

    @Test
    public void expandOnAServiceThatWasCancelledReportsOnlyTheCancellation()
    {
        IntentServiceController<Audio39469_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio39469_PlaylistManager.class, expandSeed()).create();
        controller.get().onStartCommand(action("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Exactly one broadcast: the cancellation, with no PLAYLIST_EXPANDED from the expansion
        // that was cut short.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
