/*
 * Builds MainActivity through Robolectric's full setup in each new Game and lets tests play the GL
 * thread and the engine. surface drives the view's surface callbacks. command and osCommand call
 * the view's private command methods by reflection. events and sent read the events.log in the
 * app's files dir. installStore must run before a Game is made, and idle after it, for billing to
 * be connected.
 */
package ixdanor.AnubisMaze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import playstore.PlayStoreStandIn;

/** Starts MainActivity as the device does and plays the GL thread's and the engine's parts. */
final class Game
{
	/**
	 * setup runs create, start and resume, so billing is bound and the view exists before the next
	 * field is set.
	 */
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	/**
	 * Assumes the OpenGLView is the content view's first child; otherwise the cast throws.
	 */
	final OpenGLView view = (OpenGLView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

	/** Installs the Play Store stand-in as the device would, before the game starts and binds to it. */
	static PlayStoreStandIn installStore()
	{
		Application oApp = RuntimeEnvironment.getApplication();
		PlayStoreStandIn oStore = new PlayStoreStandIn(oApp);
		ComponentName oComponent = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager oPackages = shadowOf(oApp.getPackageManager());
		oPackages.addServiceIfNotPresent(oComponent);
		oPackages.addIntentFilterForService(oComponent, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Makes bindService for this component connect to oStore as its binder.
		shadowOf(oApp).setComponentNameAndServiceForBindService(oComponent, oStore);
		return oStore;
	}

	/** Lets the main thread deliver what is queued, such as the billing service's connection. */
	static void idle()
	{
		// Robolectric's paused main looper holds posted work, such as onServiceConnected, until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The GL thread gets its surface: the engine starts. */
	Game surface()
	{
		// This 1280 x 720 size is what FrameworkInit reports in StartGameTest.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 1280, 720);
		return this;
	}

	/** A command as the engine calls it through JNI. */
	int command(int iCmdType, int iIntParam, String sStringParam) throws Exception
	{
		Method oMethod = OpenGLView.class.getDeclaredMethod("ExecuteCommand", int.class, int.class, String.class);
		oMethod.setAccessible(true);
		return (Integer) oMethod.invoke(view, iCmdType, iIntParam, sStringParam);
	}

	String osCommand(String sCmdStr) throws Exception
	{
		Method oMethod = OpenGLView.class.getDeclaredMethod("ExecuteOsCommand", String.class);
		oMethod.setAccessible(true);
		return (String) oMethod.invoke(view, sCmdStr);
	}

	/** What the engine stand-in recorded, one call a line. */
	List<String> events() throws Exception
	{
		return Files.readAllLines(new File(activity.getFilesDir(), "events.log").toPath());
	}

	/** The events sent to the engine, without their times: type, pointer, x, y, text. */
	List<String> sent() throws Exception
	{
		List<String> oSent = new java.util.ArrayList<>();
		for (String sLine : events())
			if (sLine.startsWith("FrameworkSendEvent ")) oSent.add(sLine.substring(19).replaceFirst("^(\\S+ \\S+) \\S+", "$1"));
		return oSent;
	}

	/** The last event sent to the engine, without its time. */
	String lastSent() throws Exception
	{
		List<String> oSent = sent();
		return oSent.get(oSent.size() - 1);
	}
}
