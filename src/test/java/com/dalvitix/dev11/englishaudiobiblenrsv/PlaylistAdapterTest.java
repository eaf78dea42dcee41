package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.content.Context;
import android.view.ContextMenu;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The track context menu: the screen's own items first, then the playback and download items the
 * adapter adds for the row (group = action, id = track index).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	private static final String ID = "Audio39468/playlist_342287_214224_39468";

	private static List<Integer> menuGroups(Playlist playlist, int position)
	{
		final Application app = RuntimeEnvironment.getApplication();
		final PlaylistAdapter adapter = new PlaylistAdapter(app, null, new PlaylistAdapter.TrackClickListener()
		{
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int index)
			{
				menu.add(6, index, 0, "Track info");
			}
		}, playlist, R.layout.audio_list_row);
		final PlaylistAdapter.RowHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
		adapter.onBindViewHolder(holder, position);
		final Class<? extends ContextMenu> builder = ReflectionHelpers.loadClass(
			PlaylistAdapterTest.class.getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder")
			.asSubclass(ContextMenu.class);
		final ContextMenu menu = ReflectionHelpers.callConstructor(builder,
			ReflectionHelpers.ClassParameter.from(Context.class, app));
		holder.itemView.createContextMenu(menu);
		final List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); ++i)
		{
			assertEquals(position, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test
	public void playingRowOffersPauseStopAndClearProgress()
	{
		final Playlist playlist = new Playlist.PlaylistExpander(ID, "T").expand(
			new String[] {"track1.wav", "track2.wav"}, new String[] {"1", "2"}, new String[0],
			new String[] {"ASSET", "ASSET"}).build();
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Playing;

		assertEquals(Arrays.asList(6, 16, 17, 18), menuGroups(playlist, 1));
	}
}
