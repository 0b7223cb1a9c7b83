/*
 * Drives MainActivity's billing against PlayStoreStandIn, bound as the Play Store's billing
 * service. Covers price and currency lookups, the support check, and purchases through
 * onActivityResult to the event the engine receives. Each Game binds in onCreate, so the store
 * must be installed first, and Game.idle must deliver the connection before billing commands run.
 */
package ixdanor.AnubisMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import playstore.PlayStoreStandIn;

/** Billing through the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private PlayStoreStandIn oStore;

	@Before
	public void installStore() throws Exception
	{
		// Runs before every test so the bind in Game's onCreate finds this store; a Game made
		// after a destroy binds to the same store.
		oStore = Game.installStore();
		oStore.addItem("maze.pack", 1990000, "EUR");
	}

	@Test
	public void connectionAsksPricesAndCommandsReadThem() throws Exception
	{
		Game oGame = new Game();
		Game.idle();
		// the pending price list that onCreate builds was asked once the store connected
		assertEquals(1, oStore.askedItemLists.size());
		assertFalse(oStore.askedItemLists.get(0).isEmpty());

		// The 1990000 given to addItem comes back as 199. An unknown id gives -1 and sends a new
		// price query naming only that id.
		assertEquals(199, oGame.command(17, 0, "maze.pack"));
		assertEquals(-1, oGame.command(17, 0, "unknown.pack"));
		assertEquals(List.of("unknown.pack"), oStore.askedItemLists.get(oStore.askedItemLists.size() - 1));
		// The currency code is packed one letter to a byte, first letter highest: 'E' in bits 16
		// to 23, 'R' in bits 0 to 7.
		assertEquals(('E' << 16) | ('U' << 8) | 'R', oGame.command(18, 0, null));

		oGame.controller.pause().stop().destroy();
		// Once the store answers 3 to the support check, a new Game has no price for an id it knew
		// before.
		oStore.answerBillingSupported(3);
		oGame = new Game();
		Game.idle();
		assertEquals(-1, oGame.command(17, 0, "maze.pack"));
	}

	@Test
	public void billingSupportedOnlyWhenTheStoreSaysSo() throws Exception
	{
		Game oGame = new Game();
		Game.idle();
		assertEquals(1, oGame.command(14, 0, null));

		oStore.answerBillingSupported(3);
		oGame = new Game();
		Game.idle();
		assertEquals(0, oGame.command(14, 0, null));
		// An unsupported answer leaves the service unused but keeps the binding, so bound stays
		// true.
		assertFalse(oGame.activity.billing.serviceConnected);
		assertNull(oGame.activity.billing.service);
		assertTrue(oGame.activity.billing.bound);
	}

	@Test
	public void purchaseFlowAndItsResults() throws Exception
	{
		// surface starts the engine, which writes the events that lastSent reads.
		Game oGame = new Game().surface();
		Game.idle();

		// unpaid: cancelled
		assertEquals(1, oGame.command(13, 0, "maze.pack"));
		ShadowActivity.IntentSenderRequest oRequest = shadowOf(oGame.activity).getLastIntentSenderRequest();
		// onActivityResult must see this request code to handle the result.
		assertEquals(13579246, oRequest.requestCode);
		assertEquals("maze.pack", oStore.boughtProduct);
		String sPayload = oStore.developerPayload;
		assertFalse(sPayload.isEmpty());
		shadowOf(oGame.activity).callOnActivityResult(oRequest.requestCode, oStore.resultCode(), oStore.resultData());
		assertEquals("9 1 0 0 maze.pack", oGame.lastSent());

		// paid: consumed at the store
		oStore.pay();
		assertEquals(1, oGame.command(13, 0, "maze.pack"));
		// The next purchase in this Game sends the same payload.
		assertEquals(sPayload, oStore.developerPayload);
		shadowOf(oGame.activity).callOnActivityResult(13579246, oStore.resultCode(), oStore.resultData());
		assertEquals(1, oStore.consumedTokens.size());
		assertEquals("9 0 0 0 maze.pack", oGame.lastSent());

		// a result from another package or with another payload is not trusted
		for (String sKey : new String[] { "packageName", "developerPayload" })
		{
			oGame.command(13, 0, "maze.pack");
			Intent oData = oStore.resultData();
			JSONObject oPurchase = new JSONObject(oData.getStringExtra("INAPP_PURCHASE_DATA")).put(sKey, "other");
			oData.putExtra("INAPP_PURCHASE_DATA", oPurchase.toString());
			shadowOf(oGame.activity).callOnActivityResult(13579246, oStore.resultCode(), oData);
			// Type 9 carries the outcome in its second field: 1 for the cancel, 0 for the consumed
			// purchase, and 2 for these rejected results.
			assertEquals("9 2 0 0 maze.pack", oGame.lastSent());
		}
		assertEquals(1, oStore.consumedTokens.size());

		// the static test product
		assertEquals(1, oGame.command(13, 0, "<default>"));
		assertEquals("android.test.purchased", oStore.boughtProduct);
	}
}
