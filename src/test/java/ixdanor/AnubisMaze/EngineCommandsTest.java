/*
 * Calls the engine's command entry points through Game.command and Game.osCommand, as JNI would,
 * and checks what the activity does. Links become intents or broadcasts, command 0 finishes the
 * activity, sounds use SoundPool or MediaPlayer slots, feedback becomes a mail intent, and
 * settings are read from the GameApp shared preferences. Sound commands take the slot from the low
 * bits of the int parameter, a loop request from 0x8000, and a volume percentage from bit 16 up.
 */
package ixdanor.AnubisMaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import unnamed.SoundSlot;

/** The engine's commands and OS commands. */
@RunWith(RobolectricTestRunner.class)
public class EngineCommandsTest
{
	@Test
	public void linksAndExit() throws Exception
	{
		Game oGame = new Game();
		oGame.command(1, 0, "https://maze.example/help");
		Intent oView = shadowOf(oGame.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oView.getAction());
		assertEquals(Uri.parse("https://maze.example/help"), oView.getData());
		int iFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		// Only these two flags are checked; others may be set too.
		assertEquals(iFlags, oView.getFlags() & iFlags);

		// A link of this scheme is not viewed but broadcast. The s= form gives a search for the
		// text after it, and the p= form a detail request for the number after it.
		oGame.command(1, 0, "lgsmartworld://s=maze");
		oGame.command(1, 0, "lgsmartworld://p=42");
		List<Intent> oBroadcasts = shadowOf(oGame.activity).getBroadcastIntents();
		Intent oSearch = oBroadcasts.get(oBroadcasts.size() - 2);
		assertEquals("com.lge.lgworld.intent.action.VIEW", oSearch.getAction());
		assertEquals(new ComponentName("com.lge.lgworld", "com.lge.lgworld.LGReceiver"), oSearch.getComponent());
		assertEquals("LGSW_INVOKE_SEARCH", oSearch.getStringExtra("lgworld.receiver"));
		assertEquals("maze", oSearch.getStringExtra("SEARCH_KEYWORD"));
		Intent oDetail = oBroadcasts.get(oBroadcasts.size() - 1);
		assertEquals("LGSW_INVOKE_DETAIL", oDetail.getStringExtra("lgworld.receiver"));
		assertEquals("42", oDetail.getStringExtra("APP_PID"));

		assertFalse(oGame.activity.isFinishing());
		oGame.command(0, 0, null);
		assertTrue(oGame.activity.isFinishing());
	}

	@Test
	public void soundPoolSlot() throws Exception
	{
		Game oGame = new Game();
		// There are nineteen slots, 0 to 18. Slot 0 is backed by a SoundPool and slot 4 by a
		// MediaPlayer.
		assertEquals(19, oGame.activity.sounds.length);
		SoundSlot oSlot = oGame.activity.sounds[0];
		assertEquals(1, oGame.command(2, 0, null));
		assertNotNull(oSlot.oSoundPool);
		ShadowSoundPool oPool = shadowOf(oSlot.oSoundPool);

		// loop bit set, volume 150 capped at 100
		oGame.command(4, 0x8000 | (150 << 16), null);
		ShadowSoundPool.Playback oPlayback = oPool.getResourcePlaybacks(R.raw.sound_0).get(0);
		// -1 is SoundPool's loop-forever value, and the capped 100 maps to full volume 1.0.
		assertEquals(-1, oPlayback.loop);
		assertEquals(1.0f, oPlayback.leftVolume, 0);
		oGame.command(4, 50 << 16, null);
		// Without the loop bit, loop is 0; a volume of 50 gives 0.5 on each channel.
		oPlayback = oPool.getResourcePlaybacks(R.raw.sound_0).get(1);
		assertEquals(0, oPlayback.loop);
		assertEquals(0.5f, oPlayback.rightVolume, 0);
		assertTrue(oSlot.iStreamId != 0);

		// Command 5 stops the stream and clears its id; command 3 releases the pool and clears the
		// field.
		oGame.command(5, 0, null);
		assertEquals(0, oSlot.iStreamId);
		oGame.command(3, 0, null);
		assertNull(oSlot.oSoundPool);

		// slots out of range are ignored
		assertEquals(0, oGame.command(2, 19, null));
		assertEquals(0, oGame.command(2, -1, null));
		oGame.command(4, 19, null);
		oGame.command(6, 19, null);
		oGame.command(5, 19, null);
		oGame.command(3, 19, null);
	}

	@Test
	public void mediaPlayerSlot() throws Exception
	{
		Game oGame = new Game();
		// Robolectric's MediaPlayer shadow needs media info for a data source before it can
		// prepare it. This registers a 200 ms clip under the resource URI of sound_4.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + oGame.activity.getPackageName() + "/" + R.raw.sound_4),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		SoundSlot oSlot = oGame.activity.sounds[4];
		assertEquals(1, oGame.command(2, 4, null));
		MediaPlayer oPlayer = oSlot.oMediaPlayer;

		oGame.command(4, 4 | 0x8000 | (150 << 16), null);
		assertTrue(oPlayer.isPlaying());
		assertTrue(oPlayer.isLooping());
		assertEquals(1.0f, shadowOf(oPlayer).getLeftVolume(), 0);

		// Command 6 changes a playing slot: 30 gives 0.3, and a missing loop bit turns looping
		// off.
		oGame.command(6, 4 | (30 << 16), null);
		assertFalse(oPlayer.isLooping());
		assertEquals(0.3f, shadowOf(oPlayer).getRightVolume(), 0.001);

		// stopped, it is prepared again before it plays
		oGame.command(5, 4, null);
		assertFalse(oPlayer.isPlaying());
		oGame.command(4, 4 | (100 << 16), null);
		assertTrue(oPlayer.isPlaying());

		oGame.command(3, 4, null);
		assertNull(oSlot.oMediaPlayer);
		// Release ends the player as well as dropping the field.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(oPlayer).getState());
	}

	@Test
	public void feedbackMail() throws Exception
	{
		Game oGame = new Game();
		// Returns false while no activity answers a mailto SENDTO intent.
		assertFalse(oGame.activity.sendFeedbackEmail("a@b||Hi||Body"));

		ComponentName oMail = new ComponentName("mail.app", "mail.app.Compose");
		shadowOf(oGame.activity.getPackageManager()).addActivityIfNotPresent(oMail);
		IntentFilter oFilter = new IntentFilter(Intent.ACTION_SENDTO);
		oFilter.addCategory(Intent.CATEGORY_DEFAULT);
		oFilter.addDataScheme("mailto");
		shadowOf(oGame.activity.getPackageManager()).addIntentFilterForActivity(oMail, oFilter);
		// Even with a mail app present, two parts are too few.
		assertFalse(oGame.activity.sendFeedbackEmail("a@b||Hi"));

		oGame.command(15, 0, "a@b||Hi||Body||more");
		Intent oIntent = shadowOf(oGame.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, oIntent.getAction());
		assertEquals(Uri.parse("mailto:"), oIntent.getData());
		assertArrayEquals(new String[] { "a@b" }, oIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", oIntent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The string is split on || into at most three parts, so the body keeps any later
		// separators.
		assertEquals("Body||more", oIntent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void oldSettings() throws Exception
	{
		Game oGame = new Game();
		oGame.activity.getSharedPreferences("GameApp", Context.MODE_PRIVATE).edit().putBoolean("sound", true).putInt("level", 7)
				.putFloat("speed", 1.5f).putString("name", "Anubis").commit();
		assertEquals("true", oGame.osCommand("GetOldSettingsBool::sound::false"));
		assertEquals("7", oGame.osCommand("GetOldSettingsInt::level::0"));
		assertEquals("1.500000", oGame.osCommand("GetOldSettingsFloat::speed::0"));
		assertEquals("Anubis", oGame.osCommand("GetOldSettingsString::name::none"));
		// the engine parses plain digits and a dot, whatever the device's language
		Locale oDefault = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.GERMAN);
			// German formatting would write 1,500000; the result must not change with the default
			// locale.
			assertEquals("1.500000", oGame.osCommand("GetOldSettingsFloat::speed::0"));
			Locale.setDefault(new Locale("ar"));
			assertEquals("7", oGame.osCommand("GetOldSettingsInt::level::0"));
		}
		finally
		{
			Locale.setDefault(oDefault);
		}

		// A missing key, or a value of another type, gives the default after the second ::. An
		// unknown command name or a missing default gives an empty string.
		assertEquals("42", oGame.osCommand("GetOldSettingsInt::missing::42"));
		assertEquals("42", oGame.osCommand("GetOldSettingsInt::name::42"));
		assertEquals("", oGame.osCommand("GetNewSettings::level::0"));
		assertEquals("", oGame.osCommand("GetOldSettingsInt::level"));
	}
}
