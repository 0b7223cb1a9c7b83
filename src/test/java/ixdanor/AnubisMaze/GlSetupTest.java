/*
 * Runs RgbConfigChooser and EglContextFactory against an EGL10 built with java.lang.reflect.Proxy,
 * which answers only the calls they make and records create and destroy arguments in oCalls.
 * oConfigs keeps insertion order, so the chooser sees configs in the order a test puts them.
 */
package ixdanor.AnubisMaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EglContextFactory;
import unnamed.RgbConfigChooser;

/** The GL setup the GL thread uses. OpenGLView loads the engine, so this runs in the shared sandbox. */
@RunWith(RobolectricTestRunner.class)
public class GlSetupTest
{
	private final Map<EGLConfig, int[]> oConfigs = new LinkedHashMap<>();
	private final List<Object> oCalls = new ArrayList<>();
	private final EGLContext oContext = new EGLContext() { public GL getGL() { return null; } };

	/** A display that offers the given configs: red, green, blue, alpha, depth, stencil sizes each. */
	private EGL10 egl()
	{
		// Any EGL call not listed throws, so a new call in the setup code fails this test until it
		// is answered here.
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (oProxy, oMethod, oArgs) -> {
			switch (oMethod.getName())
			{
				case "eglChooseConfig":
					EGLConfig[] oOut = (EGLConfig[]) oArgs[2];
					// Ignores the requested attributes and offers every config, so all filtering
					// falls to the chooser's own checks. A null array marks the counting pass.
					if (oOut != null) oConfigs.keySet().toArray(oOut);
					((int[]) oArgs[4])[0] = oConfigs.size();
					return true;
				case "eglGetConfigAttrib":
					int[] oSizes = oConfigs.get(oArgs[1]);
					int[] oNames = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };
					for (int i = 0; i < oNames.length; i++)
						if (oNames[i] == (Integer) oArgs[2]) ((int[]) oArgs[3])[0] = oSizes[i];
					return true;
				case "eglGetError":
					return EGL10.EGL_SUCCESS;
				case "eglCreateContext":
					oCalls.add(oArgs[3]);
					return oContext;
				case "eglDestroyContext":
					oCalls.add(oArgs[1]);
					return true;
				default:
					throw new UnsupportedOperationException(oMethod.getName());
			}
		});
	}

	@Test
	public void rgb565ConfigAndEs2Context()
	{
		oConfigs.put(new EGLConfig() {}, new int[] { 8, 8, 8, 8, 24, 8 });
		// Differs from the third config only in alpha 8, so it fails the exact alpha check for 0,
		// and the third config is picked.
		oConfigs.put(new EGLConfig() {}, new int[] { 5, 6, 5, 8, 16, 0 });
		EGLConfig oRgb565 = new EGLConfig() {};
		oConfigs.put(oRgb565, new int[] { 5, 6, 5, 0, 16, 0 });
		EGL10 oEgl = egl();
		assertSame(oRgb565, new RgbConfigChooser(5, 6, 5, 0, 0, 0).chooseConfig(oEgl, null));

		EglContextFactory oFactory = new EglContextFactory();
		assertSame(oContext, oFactory.createContext(oEgl, null, oRgb565));
		oFactory.destroyContext(oEgl, null, oContext);
		// The factory's attribute list, then the destroyed context, in call order.
		assertArrayEquals(new int[] { 0x3098, 2, EGL10.EGL_NONE }, (int[]) oCalls.get(0));
		assertEquals(oContext, oCalls.get(1));
	}
}
