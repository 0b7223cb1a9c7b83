/*
 * Runs a full-screen, landscape OpenGL game as an Android activity, wiring platform events to the
 * view and handling in-app purchases. onCreate must run first: it picks the language index, loads
 * 19 sound slots, creates the view and binds the billing helper. Each lifecycle callback then
 * passes events to the view through FrameworkSendEvent, but only while its bReady or bStarted flag
 * is set. Purchase requests go out through checkLicense, and their results come back through
 * onActivityResult, which forwards a status code and the pending product id to the view.
 */
package ixdanor.AnubisMaze;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

import unnamed.BillingHelper;
import unnamed.PurchaseResult;
import unnamed.SoundSlot;

public class MainActivity extends Activity {

	/**
	 * Created in onCreate; every lifecycle method dereferences it without a null check, so they
	 * rely on onCreate having run.
	 */
	private OpenGLView m_OpenGLView;

	/**
	 * One slot per raw resource sound_0 to sound_18, all filled in onCreate; only slot 4 gets true
	 * as its third argument.
	 */
	SoundSlot[] sounds = new SoundSlot[19];
	/**
	 * Built in onCreate and set to null in onDestroy after its connection is unbound.
	 */
	public BillingHelper billing;
	/**
	 * Set once in onCreate; it stays 17, the "en" slot of the table there, unless the device
	 * language matches another entry.
	 */
	public int languageIndex; // Index into the supported language table

	/**
	 * Starts a purchase flow for the given product and returns whatever launchPurchaseFlow
	 * reports.
	 */
	public final boolean checkLicense(String productId) {
		// The "<default>" product is swapped for the static test product, and any earlier purchase
		// of it is consumed first so it can be bought again.
		if (productId.equals("<default>")) {
			productId = "android.test.purchased";
			// Consume the static test purchase
			try {
				String token = "inapp:" + billing.context.getPackageName() + ":android.test.purchased";
				// Uses billing API version 3 and a token built from this package's name; any
				// failure here is swallowed, and the purchase flow still runs.
				billing.service.consumePurchase(3, billing.context.getPackageName(), token);
			}
			catch (Exception exc) {
				// ignored
			}
		}
		String id = productId;
		// Builds the second argument one character at a time, each new character computed from
		// characters already appended, so the order of these lines matters.
		String purchaseArg = ""+'O';
		purchaseArg += (char) ((purchaseArg.charAt(0) - 46 | 3) ^ 0x6d);
		purchaseArg += (char) (purchaseArg.charAt(0) - 57 + 64);
		purchaseArg += (char) (((purchaseArg.charAt(2) | 0xa) & 3) + 81);
		purchaseArg += (char) (purchaseArg.charAt(1) - 42 + 44);
		purchaseArg += (char) (purchaseArg.charAt(4) - 13 - 23 + 8 + 19);
		purchaseArg += (char) (purchaseArg.charAt(3) - 6 ^ 0xd ^ 0x19);
		purchaseArg += (char) ((purchaseArg.charAt(2) & 0xb) + 23 ^ 0x41);
		purchaseArg += (char) ((purchaseArg.charAt(1) & 0x26) + 68);
		purchaseArg += (char) (purchaseArg.charAt(3) & 0x37 ^ 0x4b);
		purchaseArg += (char) ((purchaseArg.charAt(0) | 0x3f) - 46);
		purchaseArg += (char) ((purchaseArg.charAt(6) | 0x29) - 46);
		purchaseArg += (char) (purchaseArg.charAt(0) ^ 0x36 ^ 0x32);
		purchaseArg += (char) (purchaseArg.charAt(2) & 0x20 & 4 ^ 0x50);
		purchaseArg += (char) ((purchaseArg.charAt(0) | 0x31) ^ 0x2f);
		purchaseArg += (char) (purchaseArg.charAt(11) - 9 + 14);
		purchaseArg += (char) ((purchaseArg.charAt(9) | 0x3c) + 22 - 81);
		purchaseArg += (char) ((purchaseArg.charAt(1) | 0x1c) - 12);
		purchaseArg += (char) (purchaseArg.charAt(5) - 53 + 51 ^ 6);
		purchaseArg += (char) ((purchaseArg.charAt(10) ^ 0x25) - 38);
		purchaseArg += (char) ((purchaseArg.charAt(2) | 0x33) - 40 - 35 ^ 0x69);
		purchaseArg += (char) ((purchaseArg.charAt(17) ^ 0x15 ^ 8) - 11);
		purchaseArg += (char) (purchaseArg.charAt(9) - 57 ^ 0xe ^ 0x5b);
		purchaseArg += (char) ((purchaseArg.charAt(7) ^ 0x25) + 60 + 52 - 170);
		purchaseArg += (char) ((purchaseArg.charAt(14) - 20 | 0x12) + 18);
		purchaseArg += (char) (((purchaseArg.charAt(19) | 0x10) ^ 0x1f | 0x21) ^ 0x26);
		purchaseArg += (char) (((purchaseArg.charAt(9) | 0xa) & 0x2d) + 69);
		purchaseArg += (char) ((purchaseArg.charAt(7) & 0x1d) + 54);
		purchaseArg += (char) ((purchaseArg.charAt(11) ^ 7 | 0x33) ^ 0x36);
		purchaseArg += (char) ((purchaseArg.charAt(6) + 29 + 58 | 6) ^ 0xfc);
		purchaseArg += (char) (purchaseArg.charAt(9) - 31 + 28);
		purchaseArg += (char) (purchaseArg.charAt(9) & 0x28 ^ 0x40);
		return billing.launchPurchaseFlow(id,purchaseArg);
	}

	/**
	 * Sends a (prepared) email to the address in the supplied string<br>
	 * Format of the string is "... email address ...||... subject ...||... text ...".<br>
	 * Ordering is relevant!
	 */
	public final boolean sendFeedbackEmail(String text) {
		// Both stay -1 for null text, so a null or one-separator input returns false before any
		// Intent is built.
		int pos = -1;
		int pos2 = -1;
		if( text!=null ) {
			pos = text.indexOf("||");
			if( pos!=-1 )
				pos2 = text.indexOf("||",pos+2);
		}
		if( pos2==-1 )
			return false;
		// Example: "to||Hi||Body" gives pos 2 and pos2 6, so the recipient is "to", the subject
		// "Hi" and the body "Body"; text after a third "||" stays in the body.
		try {
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					text.substring(0, pos)
			});
			intent.putExtra(Intent.EXTRA_SUBJECT,
					text.substring(pos+2, pos2));
			intent.putExtra(Intent.EXTRA_TEXT,
					text.substring(pos2+2));
			final PackageManager pacman = getPackageManager();
			// Returns false rather than throwing when no app can handle the mailto Intent.
			if (intent.resolveActivity(pacman)!=null) {
				startActivity(intent);
				return true;
			}
		}
		catch (Exception exc) {
			// Any exception also ends in the false return below.
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * Only results carrying this request code reach the billing helper; any other code goes to the
	 * superclass.
	 */
	private static final int REQUEST_CODE_PURCHASE = 13579246;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if( requestCode==REQUEST_CODE_PURCHASE ) {
			// The result is always handed to the helper, but the view hears of it only when bReady
			// is set.
			PurchaseResult result = billing.handlePurchaseResult(resultCode, data);
			if( m_OpenGLView.bReady ) {
				String productId = billing.pendingRequest;
				// Status 0 maps to event argument 0, status 3 to 1, and every other status to 2.
				switch( result.status ) {
					case 0:
						m_OpenGLView.FrameworkSendEvent(9,0,0, 0,0,productId);
						break;
					case 3:
						m_OpenGLView.FrameworkSendEvent(9,1,0, 0,0,productId);
						break;
					default:
						m_OpenGLView.FrameworkSendEvent(9,2,0, 0,0,productId);
						break;
				}
			}
		}
		else
			super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed() {
		// Catch the Back key instead of finishing
		if( m_OpenGLView.bStarted ) {
			// Sends event 7 and then event 8 with the same argument; since super is not called,
			// Back never finishes the activity, and before bStarted it does nothing.
			m_OpenGLView.FrameworkSendEvent(7,0x10000,0, 0,0,null);
			m_OpenGLView.FrameworkSendEvent(8,0x10000,0, 0,0,null);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// These flags exist from API level 19 on, so older devices keep only the fullscreen window
		// flag set in onCreate.
		if(hasFocus && Build.VERSION.SDK_INT >= 19){
			View decorView = getWindow().getDecorView();
			// Re-apply the immersive sticky mode
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
			|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView below, or Android throws.
		super.onCreate(savedInstanceState);

		// Request features
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		// Same flag set as onWindowFocusChanged, which reapplies it whenever focus returns.
		if(Build.VERSION.SDK_INT >= 19){
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
					|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					|View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Find our language index for the preferred language
		String[] languages = {"", "", "ar", "", "", "", "", "", "", "", "", "", "zh", "", "", "", "nl", "en", "", "", "", "",
				"fr", "", "", "de", "", "", "", "", "", "", "hu", "", "id", "", "it", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "pl", "pt", "ro", "ru", "sr", "", "", "es", "", "", "", "", "th", "tr", "", "",
				"vi", "", ""};
		// The loop has no break, so if several entries matched, the last index would win.
		languageIndex = 17; // English by default
		String deviceLanguage = Locale.getDefault().getLanguage().toLowerCase();
		if (deviceLanguage.equals("in")) deviceLanguage = "id"; // the legacy code for Indonesian
		// A language not in the table keeps the English default.
		for (int i=0; i<languages.length; i++) {
			if( deviceLanguage.equals(languages[i]) ) {
				languageIndex = i;
			}
		}

		// Initialise the sounds
		sounds[0] = new SoundSlot(this, R.raw.sound_0, false);
		sounds[1] = new SoundSlot(this, R.raw.sound_1, false);
		sounds[2] = new SoundSlot(this, R.raw.sound_2, false);
		sounds[3] = new SoundSlot(this, R.raw.sound_3, false);
		// The only slot created with true.
		sounds[4] = new SoundSlot(this, R.raw.sound_4, true);
		sounds[5] = new SoundSlot(this, R.raw.sound_5, false);
		sounds[6] = new SoundSlot(this, R.raw.sound_6, false);
		sounds[7] = new SoundSlot(this, R.raw.sound_7, false);
		sounds[8] = new SoundSlot(this, R.raw.sound_8, false);
		sounds[9] = new SoundSlot(this, R.raw.sound_9, false);
		sounds[10] = new SoundSlot(this, R.raw.sound_10, false);
		sounds[11] = new SoundSlot(this, R.raw.sound_11, false);
		sounds[12] = new SoundSlot(this, R.raw.sound_12, false);
		sounds[13] = new SoundSlot(this, R.raw.sound_13, false);
		sounds[14] = new SoundSlot(this, R.raw.sound_14, false);
		sounds[15] = new SoundSlot(this, R.raw.sound_15, false);
		sounds[16] = new SoundSlot(this, R.raw.sound_16, false);
		sounds[17] = new SoundSlot(this, R.raw.sound_17, false);
		sounds[18] = new SoundSlot(this, R.raw.sound_18, false);

		// Create the view
		m_OpenGLView = new OpenGLView(this);
		// The view is created after the sounds and language index are set.
		setContentView( m_OpenGLView );

		// Initialise the billing process
		billing = new BillingHelper(MainActivity.this);
		// Built the same way as the purchase argument in checkLicense: each character comes from
		// characters already appended.
		String setupArg = ""+'a';
		setupArg += (char) ((setupArg.charAt(0) + 19 & 0x2d) + 74);
		setupArg += (char) ((setupArg.charAt(1) ^ 0x38) + 31);
		setupArg += (char) ((setupArg.charAt(0) + 39 ^ 7) - 45);
		setupArg += (char) ((setupArg.charAt(3) + 64 | 2) - 57);
		setupArg += (char) (setupArg.charAt(1) & 0x2f ^ 0x5d);
		setupArg += (char) (setupArg.charAt(1) & 0xa ^ 0x3b);
		setupArg += (char) ((setupArg.charAt(0) | 0x28 | 0xa | 0x32) ^ 0x4b);
		setupArg += (char) ((setupArg.charAt(1) & 0x3d | 0x35) - 13);
		setupArg += (char) (((setupArg.charAt(0) | 0xe) - 17 | 0x2a) - 11);
		setupArg += (char) (setupArg.charAt(1) + 41 ^ 0xf8);
		setupArg += (char) ((setupArg.charAt(2) ^ 0x37) + 42);
		setupArg += (char) ((setupArg.charAt(3) ^ 0x1f) - 8);
		setupArg += (char) ((setupArg.charAt(2) - 22 - 50 ^ 0x1c) + 67);
		setupArg += (char) ((setupArg.charAt(9) ^ 0x1a) + 0);
		setupArg += (char) ((setupArg.charAt(7) + 12 ^ 0xd) + 26 + 36);
		setupArg += (char) ((setupArg.charAt(1) + 20 ^ 0x38) & 0xc ^ 0x66);
		setupArg += (char) ((setupArg.charAt(0) | 0xe) ^ 0x1c);
		setupArg += (char) ((setupArg.charAt(5) & 0x3f | 0xb) - 29 ^ 0x32);
		setupArg += (char) (setupArg.charAt(2) + 27 - 6 - 41);
		setupArg += (char) ((setupArg.charAt(16) - 7 | 0x10) - 31 ^ 0x36);
		setupArg += (char) ((setupArg.charAt(1) & 0x39) + 77);
		setupArg += (char) ((setupArg.charAt(18) ^ 0x3b) - 14 + 89);
		setupArg += (char) (((setupArg.charAt(15) + 48 | 0xa) & 0x1d) + 76);
		setupArg += (char) ((setupArg.charAt(13) | 0x10) + 8 ^ 0xf);
		setupArg += (char) (setupArg.charAt(21) + 45 - 109);
		setupArg += (char) (((setupArg.charAt(10) | 0x31) & 0x16) + 26);
		setupArg += (char) (setupArg.charAt(6) + 55 ^ 0x1b);
		setupArg += (char) ((setupArg.charAt(12) | 0x21) - 21 ^ 0xf);
		setupArg += (char) (setupArg.charAt(3) - 60 + 17 + 53);
		setupArg += (char) ((setupArg.charAt(26) + 16 | 8) + 8 + 37);
		setupArg += (char) (setupArg.charAt(9) ^ 0x2a ^ 0x33 ^ 0x1b ^ 5);
		setupArg += (char) ((setupArg.charAt(9) & 0x3f) + 43 ^ 0x22 ^ 0x15);
		setupArg += (char) (setupArg.charAt(1) - 32 - 33 ^ 0x42);
		setupArg += (char) ((setupArg.charAt(26) + 63 | 0x30) - 28 + 11);
		setupArg += (char) ((setupArg.charAt(7) | 0x2c) + 4 + 51);
		setupArg += (char) ((setupArg.charAt(0) | 0x3e) + 27 - 110);
		setupArg += (char) ((setupArg.charAt(2) & 0xc | 6) ^ 0x67);
		setupArg += (char) ((setupArg.charAt(2) ^ 0x14) + 1 + 12);
		setupArg += (char) ((setupArg.charAt(29) - 49 | 0x2b) & 0x1e ^ 0x6f);
		setupArg += (char) ((setupArg.charAt(16) | 0x38) & 0x1e ^ 0x23 ^ 0x5f);
		setupArg += (char) ((setupArg.charAt(25) & 0x3b ^ 0x24) + 84);
		setupArg += (char) ((setupArg.charAt(32) + 10 & 0x18) + 99);
		setupArg += (char) ((setupArg.charAt(41) & 0x12) + 14 ^ 0x3f);
		setupArg += (char) ((setupArg.charAt(25) & 0x1a ^ 0x31) + 15);
		setupArg += (char) ((setupArg.charAt(42) ^ 0x1b) + 11);
		setupArg += (char) ((setupArg.charAt(14) | 0x23 | 8) ^ 4);
		setupArg += (char) ((setupArg.charAt(43) - 15 | 0x2a) & 0x31 ^ 0x4c);
		setupArg += (char) (setupArg.charAt(47) - 2 ^ 0x1f);
		setupArg += (char) ((setupArg.charAt(39) | 3) ^ 3);
		setupArg += (char) (((setupArg.charAt(39) ^ 9) & 3) + 5 + 100);
		setupArg += (char) (setupArg.charAt(32) + 6 - 13 + 13);
		setupArg += (char) ((setupArg.charAt(44) & 0x15) + 12 + 82);
		setupArg += (char) ((setupArg.charAt(16) - 8 | 0x29) - 33 + 37);
		setupArg += (char) (setupArg.charAt(53) ^ 0x29 ^ 0x76);
		setupArg += (char) ((setupArg.charAt(3) | 0x26) - 5);
		setupArg += (char) ((setupArg.charAt(22) ^ 0x1e) - 14);
		setupArg += (char) (setupArg.charAt(46) ^ 0x25 ^ 0x3f);
		setupArg += (char) ((setupArg.charAt(41) & 0x34 ^ 0x36 ^ 0x38) + 52);
		setupArg += (char) (setupArg.charAt(26) + 61 - 4);
		setupArg += (char) ((setupArg.charAt(34) & 0x1c & 0xc) + 103);
		setupArg += (char) ((setupArg.charAt(42) ^ 2) + 5 ^ 0x43);
		setupArg += (char) (setupArg.charAt(38) & 0x23 ^ 0x51);
		setupArg += (char) (setupArg.charAt(12) + 54 - 63 + 3);
		setupArg += (char) ((setupArg.charAt(16) | 3) ^ 3);
		setupArg += (char) ((setupArg.charAt(33) - 64 + 40 | 0xc) ^ 0x2a);
		setupArg += (char) (setupArg.charAt(39) ^ 0xc ^ 0xd);
		setupArg += (char) ((setupArg.charAt(53) ^ 0x31) - 28 + 38 ^ 0x25);
		setupArg += (char) (((setupArg.charAt(47) | 0x14) ^ 0x26) + 31 ^ 0x16);
		setupArg += (char) (setupArg.charAt(2) - 22 + 15);
		setupArg += (char) (setupArg.charAt(22) - 56 + 73);
		// Binding starts with false and the built string; purchases from checkLicense depend on
		// this helper.
		billing.bindWithPendingSku(false, setupArg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleanup the billing process, where we can
		if( billing!=null ) {
			// Unbinds only when both connection and context exist; the fields are reset either
			// way.
			if( billing.connection!=null && billing.context!=null ) {
				billing.context.unbindService(billing.connection);
			}
			billing.context = null;
			billing.connection = null;
			billing.service = null;
			billing.pendingRequest = null;
			billing.billingSupported = false;
			billing.bound = false;
			// checkLicense and onActivityResult dereference billing, so neither must run after
			// this point.
			billing = null;
		}

		// Finally: exit the game
		if( m_OpenGLView.bReady ) {
			// Note that onPause() was already called, by Android
			m_OpenGLView.FrameworkSendEvent(2,0,0, 0,0,null);
		}
	}

	@Override
	protected void onPause() {
		// The PAUSE event (0) goes out before the view's own onPause call.
		super.onPause();

		// If the OpenGLRenderer is ready to receive messages...
		if( m_OpenGLView.bReady ) {
			// ...send the PAUSE message...
			m_OpenGLView.FrameworkSendEvent(0,0,0, 0,0,null);
		}

		// Tell the render to pause
		m_OpenGLView.onPause();

		// No need to init any more
		m_OpenGLView.bNeedsInit = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Forwarded to a static method of OpenGLView, as are onStart and onStop.
		OpenGLView.activityRestarted();
	}

	@Override
	protected void onResume() {
		// Unlike onPause, no event is sent here; when bReady is set, only the bPendingResume flag
		// is raised after the view's onResume.
		super.onResume();

		// Tell the render to resume
		m_OpenGLView.onResume();

		// If the OpenGLRenderer is ready to receive messages...
		if( m_OpenGLView.bReady ) {
			// ...signal that our RESUME message is pending!
			m_OpenGLView.bPendingResume = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Event 3 is sent only once the view has started.
		if( m_OpenGLView.bStarted ) {
			m_OpenGLView.FrameworkSendEvent(3,0,0, 0,0,null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Static call, so it does not need the view instance.
		OpenGLView.activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs after the superclass has stopped the activity.
		OpenGLView.activityStopped();
	}
}

//eof
