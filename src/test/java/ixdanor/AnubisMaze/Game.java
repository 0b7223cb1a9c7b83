package ixdanor.AnubisMaze;

import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the device does and plays the GL thread's and the engine's parts. */
final class Game
{
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	final OpenGLView view = (OpenGLView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

	/** The GL thread gets its surface: the engine starts. */
	Game surface()
	{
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

	/** The events sent to the engine, without their times. */
	List<String> sent() throws Exception
	{
		List<String> oSent = new java.util.ArrayList<>();
		for (String sLine : events())
			if (sLine.startsWith("FrameworkSendEvent ")) oSent.add(sLine.substring(19));
		return oSent;
	}
}
