/*
 * Starts SetRingtoneService the way the screens do, with the track, its folder and a
 * RingtoneManager sound type. It runs the host until the service's single local-broadcast reply
 * has arrived, then checks that reply and the default sound URI for that type.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * SetRingtoneService as the screens start it: the track, its folder and the sound type; the
 * reply comes as a local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.";
	private static final String FOLDER = "Audio39468/playlist_342287_214224_39468";

	private Application app;
	/**
	 * The action names of the replies, in order of arrival.
	 */
	private final List<String> replies = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Host.install();
		// The one receiver takes both the success and the error reply.
		final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent.getAction());
			}
		}, filter);
	}

	private void setSound(AudioItem item, int type)
	{
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(P + "AUDIO_ITEM", item)
			.putExtra(P + "AUDIO_FOLDER", FOLDER)
			.putExtra(P + "RINGTONE_TYPE", type));
		// Idling lets the service run and send its reply before the test makes its assertions.
		Host.idle();
	}

	@Test
	public void assetTrackBecomesTheDefaultAlarmSound()
	{
		setSound(new AudioItem("Track 1", "", "track1.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

		assertEquals(1, replies.size());
		assertEquals(P + "RINGTONE_SET", replies.get(0));
		// Success sets a default URI for the alarm sound type.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingTrackIsAnError()
	{
		// There is no such file for this track, so the service replies ERROR.
		setSound(new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, replies.size());
		assertEquals(P + "ERROR", replies.get(0));
		// After the error the default ringtone stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
