/*
 * The tests drive AudioService through the same intents the screens send and check both what it
 * plays and the broadcasts it sends locally. setUp registers a receiver that records the five
 * broadcast actions, in order, into broadcasts. It then starts the service with START and fetches
 * the instance through Host. Each test gives the service a small asset playlist, sends commands
 * with send(), and advances the main looper to let playback run. states() and last() then read the
 * recorded broadcasts.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService as the screens drive it: bound with START, then PLAY / PAUSE / STOP / NEXT
 * intents; what it plays and what it broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";
	/**
	 * Same playlist id that the screen test builds for Audio39468, so the service relates these
	 * lists to that screen.
	 */
	private static final String ID = "Audio39468/playlist_342287_214224_39468";

	private Application app;
	private AudioService service;
	/**
	 * Every matching local broadcast, in the order it arrived. The list is filled only by the
	 * receiver registered in setUp.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Host.install();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + name);
		// The default category is added to the filter, so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// START has to reach the service before any other command. The service instance exists
		// only once Host.idle() has run.
		app.startService(new Intent(P + "audio.action.START", null, app, AudioService.class)
			.putExtra(P + "extra.PLAYER_TYPE", 0));
		Host.idle();
		service = Host.service(AudioService.class);
	}

	private static Playlist playlist(String id, String[] files, String[] types)
	{
		// Titles are numbered from 1, so index 0 is "Track 1", matching the texts that the tests
		// compare.
		final String[] titles = new String[files.length];
		for (int i = 0; i < files.length; ++i)
			titles[i] = "Track " + (i + 1);
		// The empty description array gives no descriptions to any track.
		return new Playlist.PlaylistExpander(id, "Genesis").expand(files, titles, new String[0], types).build();
	}

	private static Playlist assets()
	{
		return playlist(ID, new String[] {"track1.wav", "track2.wav"}, new String[] {"ASSET", "ASSET"});
	}

	private void send(String action, int trackIndex)
	{
		final Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		// A negative index leaves out TRACK_INDEX, as for NEXT, which names no track.
		if (trackIndex >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		app.startService(intent);
		Host.idle();
	}

	private List<String> states()
	{
		final List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// Only STATE_CHANGED broadcasts count. Their STATE extra is collected in arrival
			// order, so the last element is the newest state.
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(P + "extra.STATE"));
		}
		return states;
	}

	private Intent last(String broadcast)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			// The loop runs to the end, so the last match wins. It returns null when no broadcast
			// of that action was seen.
			if ((P + "broadcast." + broadcast).equals(intent.getAction()))
				found = intent;
		}
		return found;
	}

	private static void play(long millis)
	{
		// Advances the main looper clock by millis. The service's playback and position callbacks
		// run within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void finishedTrackMovesOnToTheNextOne()
	{
		final Playlist list = assets();
		service.setPlaylist(list);
		send("PLAY", 0);
		// 1100 ms is enough for the first asset track to end. The service then moves to index 1
		// and keeps playing.
		play(1100);

		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getNowPlayingText());
	}

	@Test
	public void playbackStopsAfterTheLastTrackWithoutRepeat()
	{
		final Playlist list = assets();
		service.setPlaylist(list);
		send("PLAY", 1);
		play(1100);

		assertTrue(service.isStopped());
		assertEquals(1, list.getCurrentIndex());
		// After the last track ends with no repeat set, the newest state broadcast is Stopped and
		// the index stays at 1.
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void nextWhileStoppedOnlyMovesTheSelection()
	{
		final Playlist list = assets();
		service.setPlaylist(list);
		send("NEXT", -1);

		assertEquals(1, list.getCurrentIndex());
		// NEXT while stopped sends TRACK_CHANGED but no state broadcast.
		assertTrue(states().isEmpty());
		assertNotNull(last("TRACK_CHANGED"));
	}

	@Test
	public void missingAssetIsReportedAsAnError()
	{
		service.setPlaylist(playlist(ID, new String[] {"gone.wav"}, new String[] {"ASSET"}));
		send("PLAY", 0);

		// A missing asset produces an ERROR broadcast whose message names the track title.
		assertEquals("Unable to play Track 1", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithoutAPlaylistIsReportedAsAnError()
	{
		send("PLAY", 0);

		assertEquals(app.getString(R.string.error_no_playlist),
			last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		// With no playlist set, the error comes without any state broadcast.
		assertTrue(states().isEmpty());
	}

	@Test
	public void playForAnotherPlaylistWaitsUntilItsManagerLoadsIt()
	{
		service.setPlaylist(assets());
		final String otherId = "Audio39469/playlist_342287_214224_39469";
		app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
			.putExtra(P + "extra.TRACK_INDEX", 1)
			.putExtra(P + "extra.PLAYLIST_ID", otherId));
		Host.idle();
		// The PLAY names another playlist id, so the service stays stopped until that list is
		// delivered.
		assertTrue(service.isStopped());

		final Playlist other = playlist(otherId, new String[] {"track1.wav", "track2.wav"},
			new String[] {"ASSET", "ASSET"});
		// Delivering the list through the static onPlaylistLoaded makes it current and starts the
		// pending play at index 1.
		AudioService.onPlaylistLoaded(other);
		Host.idle();

		assertTrue(service.getPlaylist() == other);
		assertEquals(1, other.getCurrentIndex());
		assertEquals("Playing", states().get(states().size() - 1));
	}

	@Test
	public void notificationWhilePlayingOpensTheOwningScreen()
	{
		service.setPlaylist(assets());
		send("PLAY", 0);

		final Notification notification = shadowOf(service).getLastForegroundNotification();
		// The foreground notification's content intent targets the Audio39468 screen. It sets
		// fromNotification and passes AutoPlayTrack -1.
		final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio39468", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
		assertEquals(-1, screen.getIntExtra("AutoPlayTrack", 0));
	}
}
