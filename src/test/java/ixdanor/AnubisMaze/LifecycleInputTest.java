/*
 * Checks what MainActivity and OpenGLView send the engine on lifecycle changes, touches and Back.
 * Also checks the window setup and the language index passed at init. Events are compared as
 * Game.sent returns them: type, second field, x, y, text.
 */
package ixdanor.AnubisMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lifecycle, touch, Back, window and language. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleInputTest
{
	@Test
	public void lifecycleReachesTheEngine() throws Exception
	{
		Game oGame = new Game().surface();
		oGame.controller.saveInstanceState(new Bundle());
		assertEquals("3 0 0 0 null", oGame.lastSent());

		// resume with the GL context kept
		oGame.controller.pause().resume();
		oGame.view.onSurfaceChanged(null, 1280, 720);
		// Resume is sent only when the surface changes. Its second field is 0 for a kept context
		// and 1 for a new one.
		assertEquals("1 0 0 0 null", oGame.lastSent());
		// resume with the GL context made anew
		oGame.controller.pause().resume();
		oGame.view.onSurfaceCreated(null, null);
		oGame.view.onSurfaceChanged(null, 1280, 720);
		assertEquals("1 1 0 0 null", oGame.lastSent());
		// no resume pending: nothing more
		int iCount = oGame.sent().size();
		oGame.view.onSurfaceChanged(null, 1280, 720);
		assertEquals(iCount, oGame.sent().size());

		ServiceConnection oConnection = oGame.activity.billing.connection;
		oGame.controller.pause().stop().destroy();
		assertEquals("2 0 0 0 null", oGame.lastSent());
		assertNull(oGame.activity.billing);
		// Destroy sends type 2, drops the billing helper and unbinds the connection it held.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(oConnection));
	}

	@Test
	public void touchAndBackReachTheEngineOnceFullyInitialised() throws Exception
	{
		Game oGame = new Game().surface();
		// an engine that has not yet reported command 16 gets nothing
		oGame.view.bStarted = false;
		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		oGame.activity.onBackPressed();
		oGame.controller.saveInstanceState(new Bundle());
		// These are dropped, not queued: none of them appears after command 16 either.
		assertTrue(oGame.sent().isEmpty());
		oGame.command(16, 0, null);

		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		// Pointer id 9 goes down at (30, 40) but gets no event, neither here nor in the move; id 3
		// does.
		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 9));
		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 9));
		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 3));
		oGame.view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		// Down is type 5, move 6 and up 4; the move reports pointer 0 only.
		assertEquals(List.of("5 0 10 20 null", "6 0 10 20 null", "5 3 30 40 null", "4 0 10 20 null"), oGame.sent());

		oGame.activity.onBackPressed();
		List<String> oSent = oGame.sent();
		// Back sends 7 then 8, each with 65536, and does not finish the activity.
		assertEquals(List.of("7 65536 0 0 null", "8 65536 0 0 null"), oSent.subList(oSent.size() - 2, oSent.size()));
		assertFalse(oGame.activity.isFinishing());
	}

	@Test
	public void windowIsFullScreenLandscapeAndImmersive()
	{
		Game oGame = new Game();
		Window oWindow = oGame.activity.getWindow();
		int iFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(iFlags, oWindow.getAttributes().flags & iFlags);
		assertTrue(oWindow.hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, oGame.activity.getRequestedOrientation());
		View oDecor = oWindow.getDecorView();
		// The whole visibility value is checked, and it is set again when the window regains
		// focus.
		assertEquals(0x1706, oDecor.getSystemUiVisibility());

		oDecor.setSystemUiVisibility(0);
		oGame.controller.windowFocusChanged(true);
		assertEquals(0x1706, oDecor.getSystemUiVisibility());
	}

	@Test
	public void languageIndexFollowsTheDeviceLanguage() throws Exception
	{
		Locale oDefault = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.FRENCH);
			// Each Game appends its FrameworkInit to the same events.log in the shared files dir,
			// so the nth Game's line is at index n - 1. The next-to-last field is the language
			// index.
			assertTrue(new Game().surface().events().get(0).endsWith(" 22 35"));
			Locale.setDefault(new Locale("xx"));
			assertTrue(new Game().surface().events().get(1).endsWith(" 17 35"));
			// Indonesian, which the device reports under its legacy code "in"
			Locale.setDefault(new Locale("id"));
			assertTrue(new Game().surface().events().get(2).endsWith(" 34 35"));
		}
		finally
		{
			Locale.setDefault(oDefault);
		}
	}

	/** A touch of pointer 0 at (10, 20) and, with a second id, a pointer at (30, 40). */
	private static MotionEvent touch(int iAction, int iFirstId, int iSecondId)
	{
		// A second id of 0 means a one-pointer event.
		int iCount = (iSecondId == 0) ? 1 : 2;
		MotionEvent.PointerProperties[] oProperties = new MotionEvent.PointerProperties[iCount];
		MotionEvent.PointerCoords[] oCoords = new MotionEvent.PointerCoords[iCount];
		for (int i = 0; i < iCount; i++)
		{
			oProperties[i] = new MotionEvent.PointerProperties();
			oProperties[i].id = (i == 0) ? iFirstId : iSecondId;
			oCoords[i] = new MotionEvent.PointerCoords();
			oCoords[i].x = 10 + 20 * i;
			oCoords[i].y = 20 + 20 * i;
		}
		return MotionEvent.obtain(0, 0, iAction, iCount, oProperties, oCoords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
