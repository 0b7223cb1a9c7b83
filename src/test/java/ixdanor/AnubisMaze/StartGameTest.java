/*
 * Starts the engine on a 1280 x 720 surface, runs two frames and destroys the activity, then
 * checks events.log. FrameworkInit comes first, one FrameworkLoop follows per onDrawFrame, and
 * type 2 is the last event sent.
 */
package ixdanor.AnubisMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the game once on Robolectric's device and prints what the engine received. */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest
{
	@Test
	public void startsTheGameAndRunsTheEngine() throws Exception
	{
		Game oGame = new Game().surface();
		oGame.view.onDrawFrame(null);
		oGame.view.onDrawFrame(null);
		oGame.controller.pause().stop().destroy();

		List<String> oEvents = oGame.events();
		System.out.println("events.log:\n" + String.join("\n", oEvents));
		assertEquals("FrameworkInit 1280 720 ixdanor.AnubisMaze assets " + oGame.activity.getFilesDir() + " 17 35", oEvents.get(0));
		assertEquals("FrameworkLoop", oEvents.get(1));
		assertEquals("FrameworkLoop", oEvents.get(2));
		assertTrue(oGame.sent().contains("0 0 0 0 null"));
		assertEquals("2 0 0 0 null", oGame.lastSent());
	}
}
