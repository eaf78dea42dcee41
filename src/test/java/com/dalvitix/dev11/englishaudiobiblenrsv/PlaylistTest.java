/*
 * Builds playlists with Playlist.PlaylistExpander from parallel arrays of files, titles,
 * descriptions and track types. It then moves through them with next, previous and shuffle and
 * checks getCurrentIndex after each step. The next-track tests show that the reason passed to next
 * matters: COMPLETED repeats a track under ONE_TRACK, while MANUAL moves on. The expansion test
 * serves an M3U list from a local HttpServer, and tearDown stops that server.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Play order (next / previous by repeat and shuffle mode), expansion of listed sources and the
 * JSON file of Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static final String ID = "Audio39468/playlist_342287_214224_39468";
	/**
	 * Only set by the test that serves a list; tearDown stops it when it is set.
	 */
	private HttpServer server;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	private static Playlist playlist(int tracks, Playlist.RepeatMode repeat)
	{
		// For example, tracks = 3 gives track1.wav to track3.wav, titled Track 1 to Track 3, all
		// ASSET, with an empty descriptions array.
		final String[] files = new String[tracks];
		final String[] titles = new String[tracks];
		final String[] types = new String[tracks];
		for (int i = 0; i < tracks; ++i)
		{
			files[i] = "track" + (i + 1) + ".wav";
			titles[i] = "Track " + (i + 1);
			types[i] = "ASSET";
		}
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Title");
		expander.repeatMode = repeat;
		return expander.expand(files, titles, new String[0], types).build();
	}

	@Test
	public void nextAfterLastTrackStartsAgainWithRepeatAll()
	{
		final Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		// Index 2 is the last of three tracks, so the next one wraps to 0 under ALL_TRACKS.
		p.setCurrentIndex(2);
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void finishedTrackIsRepeatedWithRepeatOne()
	{
		final Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// COMPLETED under ONE_TRACK returns true and stays on index 1.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void manualNextLeavesATrackRepeatedWithRepeatOne()
	{
		final Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// A MANUAL next under ONE_TRACK moves on to index 2 instead of repeating.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void previousBeforeFirstTrackWrapsWithRepeatAll()
	{
		final Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(0);
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void previousBeforeFirstTrackStaysOnItWithoutRepeat()
	{
		final Playlist p = playlist(3, Playlist.RepeatMode.OFF);
		p.setCurrentIndex(0);
		// With repeat OFF, previous reports false and leaves the index on 0.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffledOrderPlaysEveryOtherTrackOnceAfterTheCurrentOne()
	{
		final Playlist p = playlist(8, Playlist.RepeatMode.OFF);
		p.setCurrentIndex(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() is called after shuffleMode is set to SHUFFLE; the loop below follows that
		// order.
		p.shuffle();
		final Set<Integer> played = new HashSet<>();
		played.add(p.getCurrentIndex());
		// With repeat OFF, next returns false once the order is used up, which ends the loop. Any
		// index seen twice fails the test, and the eight indexes counted include the starting one,
		// 5.
		while (p.next(Playlist.AdvanceReason.COMPLETED))
			assertTrue("played twice: " + p.getCurrentIndex(), played.add(p.getCurrentIndex()));
		assertEquals(8, played.size());
	}

	@Test
	public void sequentialModeKeepsListOrderAfterAShuffle()
	{
		final Playlist p = playlist(8, Playlist.RepeatMode.OFF);
		p.setCurrentIndex(3);
		// shuffleMode is left as built, so a plain next still moves from index 3 to index 4.
		p.shuffle();
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(4, p.getCurrentIndex());
	}

	@Test
	public void expandableEntryIsReplacedByTheTracksItsPlaylistLists() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The first listed track has an EXTINF line with a title; the second is a bare URL.
			final byte[] body = ("#EXTM3U\n#EXTINF:-1,First talk\nhttp://127.0.0.1/a.mp3\n"
				+ "http://127.0.0.1/dir/b.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";

		final Playlist p = new Playlist.PlaylistExpander(ID, "Title").expand(
			new String[] {"track1.wav", url}, new String[] {"Local", "Remote"},
			new String[] {"d1", "d2"}, new String[] {"ASSET", "EXPANDABLE"}).build();

		// The asset track plus the two tracks the list names make 3, with the listed tracks at
		// indexes 1 and 2 in place of the EXPANDABLE entry.
		assertEquals(3, p.size());
		assertEquals("First talk", p.getItem(1).title);
		assertEquals("http://127.0.0.1/a.mp3", p.getUri(1));
		// With no EXTINF line, the title becomes the last path segment of the URL. The track is a
		// REMOTE_FILE and keeps the description d2 of the entry it replaces.
		assertEquals("b.mp3", p.getItem(2).title);
		assertEquals(AudioItem.TrackType.REMOTE_FILE, p.getItem(2).type);
		assertEquals("d2", p.getItem(2).description);
	}

	@Test
	public void expansionOfAnUnreachableSourceBuildsNothing()
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Title").expand(
			new String[] {"http://127.0.0.1:1/list.m3u"}, new String[] {"Remote"}, new String[] {""},
			new String[] {"EXPANDABLE"});
		assertNull(expander.build());
	}

	@Test
	public void cancelledExpanderBuildsNothing()
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Title");
		// Cancelled before expand, the expander builds null even from one plain asset track.
		expander.cancel();
		expander.expand(new String[] {"track1.wav"}, new String[] {"T"}, new String[] {""}, new String[] {"ASSET"});
		assertNull(expander.build());
	}
}
