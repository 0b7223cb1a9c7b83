/*
 * Hosts a GL surface whose renderer hands every frame and touch to a native engine from the
 * framework library, and whose private command methods let that engine drive the activity: exit,
 * links, per-slot sound playback, billing queries and reading older saved settings.
 * onSurfaceChanged retries FrameworkInit until command 16 sets bStarted, and touches are dropped
 * until then. onSurfaceCreated sets bNeedsInit, which picks the argument of the resume event.
 * Renderer callbacks run on the GL thread, while onTouchEvent runs on the UI thread.
 */
package ixdanor.AnubisMaze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.EglContextFactory;
import unnamed.RgbConfigChooser;
import unnamed.SoundSlot;

public class OpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer 
{
	static
	{
		// The static initializer runs when the class is first used, so the library is loaded
		// before the constructor or any native method can run.
		System.loadLibrary("framework");
	}

	public static void onIdle()
	{
	}	
	
	public static void clearEglErrors(String sMessage, EGL10 oEGL)
	{
		// Calls eglGetError until it returns EGL_SUCCESS, which empties the pending error queue;
		// the message argument is not used.
		while (oEGL.eglGetError()!=EGL10.EGL_SUCCESS){} // clear
	}
	
	// native code calls
	public native boolean FrameworkInit(int iViewWidth, int iViewHeight, String sAppPath, AssetManager oAssetManager, String sConfigPath, int iLangId, int iSdkVersion);
	/**
	 * Arguments are event type, pointer id, time in milliseconds cast to int, x, y and an optional
	 * string; touch input uses types 5, 4 and 6, and resume uses type 1.
	 */
	public native void FrameworkSendEvent(int iEventTypeId, int iPointId, int iTime, float fX, float fY, String sDataStr);	
	/**
	 * Runs once per frame from onDrawFrame on the GL thread.
	 */
	public native void FrameworkLoop();
	
	// game activity instance
	MainActivity oActivity;	
	// engine initialized by FrameworkInit
	boolean bReady;	
	// flag which tells onSurfaceChanged if the initialize engine again (needs reinit command)
	boolean bNeedsInit;
	// flag which tells onSurfaceChanged to send resume event (if we are ready)
	boolean bPendingResume;
	// asset manager for native code
	private AssetManager oAssets;	
	// set once the native side reports that it is fully initialized
	boolean bStarted;
	
	/**
	 * Keeps the asset manager for FrameworkInit and starts with the engine not ready and needing
	 * init. The context factory and config chooser must be set before setRenderer, because
	 * GLSurfaceView rejects those setters once a renderer exists.
	 */
	public OpenGLView(MainActivity oActivity)
	{
		super(oActivity);
		oAssets = oActivity.getResources().getAssets();
		this.oActivity = oActivity;
		bReady = false;
		bStarted = false;
		bNeedsInit = true;		
		bPendingResume = false;
		
		// Configures the SurfaceView so context survives pause in API level 11+
		if(Build.VERSION.SDK_INT >= 11) {
			// Keeps the EGL context through onPause, so GL objects that native code owns survive a
			// pause; this setter exists only from API 11.
			setPreserveEGLContextOnPause(true);
		}
		
		setEGLContextFactory(new EglContextFactory());
		setEGLConfigChooser(new RgbConfigChooser(5, 6, 5, 0, 0, 0));
		setRenderer(this); 
	}
	
	// --------------
	// Rendering
	// --------------
	
	@Override
	public void onDrawFrame(GL10 oGl) 
	{
		// All per-frame work happens inside the native loop; this method adds nothing around it.
		FrameworkLoop();
	}
	
	/**
	 * Runs on the GL thread after each surface creation and on every size change. While bStarted
	 * is false, each call retries FrameworkInit with the current size, package name, assets, files
	 * directory, language index and SDK level. Success sets bReady and clears bNeedsInit.
	 */
	@Override
	public void onSurfaceChanged(GL10 oGl, int iWidth, int iHeight) 
	{					
		// initialize the engine until it reports being fully initialized
		if (!bStarted)
		{			
			bReady=false;
			bStarted = false;
			
			File oFilesDir=oActivity.getApplicationContext().getFilesDir();
			// With no files directory the engine cannot be given a config path, so bReady stays
			// false and a later surface change retries.
			if (oFilesDir==null) { bReady=false; return; }			
			String sFilesDir=oFilesDir.toString();	

			if (FrameworkInit(iWidth, iHeight, oActivity.getPackageName(), oAssets, sFilesDir, oActivity.languageIndex, Build.VERSION.SDK_INT)) 
			{
				bReady = true;
				bNeedsInit =false;
			}
		}
		
		// send resume event the first we are ready
		if (bReady && bPendingResume && bStarted)
		{
			// The pending flag is cleared before sending, so one resume request produces at most
			// one event.
			bPendingResume = false;
			// The second argument is 1 when bNeedsInit is still set and 0 otherwise.
			if (bNeedsInit) FrameworkSendEvent(1, 1, 0, 0, 0, null);
			else FrameworkSendEvent(1, 0, 0, 0, 0, null);
		}
		// we dont need to resume anymore, cancel event
		bPendingResume = false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 oGl, EGLConfig oConfig) 
	{
		// Every new surface, including one created after the context was lost, sets this flag, and
		// only a successful FrameworkInit clears it.
		bNeedsInit = true;
	}
	
	/**
	 * These static lifecycle hooks are empty, so calling them has no effect.
	 */
	public static void onResumeHook()
	{		
	}
	
	public static void onDestroyHook()
	{		
	}
	
	public static void activityStarted()
	{
	}
	
	public static void activityStopped()
	{
	}
	
	public static void activityRestarted()
	{
	}
	
	// -----------
	// Events
	// -----------
		
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{	
		// multi touch event manager for FrameworkLoop
		// (up to 8 fingers)
		int action = event.getAction();
		// The low bits hold the action; the pointer index comes from the bits of the deprecated
		// ACTION_POINTER_ID_MASK, which is why the deprecation warning is suppressed.
		int actionCode = action & MotionEvent.ACTION_MASK;
		// pointer index and identifier of the event
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK ) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerId = event.getPointerId(pointerIndex);
		int pointerCount = event.getPointerCount();
		// Pointer ids of 8 or more are ignored, so the engine only sees ids 0 to 7, but the event
		// still counts as consumed.
		if (pointerId>=8) return true;
		// 5 = press, 4 = release, 6 = move	
		if (bStarted)	
			switch (actionCode) 
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:					
					// Casting currentTimeMillis to int keeps only its low 32 bits, so the value
					// wraps and can be negative.
					FrameworkSendEvent(5, pointerId, (int)System.currentTimeMillis(), event.getX(pointerIndex), event.getY(pointerIndex), null);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					FrameworkSendEvent(4, pointerId, (int)System.currentTimeMillis(), event.getX(pointerIndex), event.getY(pointerIndex), null);
					break;			
				case MotionEvent.ACTION_MOVE:
				    // A move event carries every active pointer, so each pointer is sent with its
				    // own id and coordinates, and ids of 8 or more are skipped.
				    for (int i=0; i < pointerCount; i++) 
				    {		
				    	int id = event.getPointerId(i);
				    	if (id>=8) continue;
				    	FrameworkSendEvent(6, id, (int)System.currentTimeMillis(), event.getX(i), event.getY(i), null);
				    }
				    break;
			}
		// Returning true even before bStarted keeps the view receiving the rest of each gesture.
		return true;
	}


	/**
	 * Dispatches one command by type id. It returns 1 for a successful sound create, license check
	 * or billing-support check, the price or packed currency code for 17 and 18, and 0 in every
	 * other case. Slot commands first check the slot index against the activity's sounds array and
	 * do nothing when it is out of range.
	 */
	private int ExecuteCommand(int iCmdType, int iIntParam, String sStringParam) 
	{
		int currentPrice;				
		    switch (iCmdType)
		    {
		        // exit game
		    	case 0:  			    		
		    		oActivity.finish();
		    		break;
		        // open url		
		    	case 1: 					    		
		    		try
		    		{	
		    			// Links with this custom scheme become a broadcast to a fixed receiver
		    			// instead of a view intent. Both the s= and p= forms drop the 17-character
		    			// prefix and pass the rest as an extra.
		    			if (sStringParam.startsWith("lgsmartworld://")) 
		    			{					
		    				Intent oIntent = new Intent("com.lge.lgworld.intent.action.VIEW");
		    				oIntent.setClassName("com.lge.lgworld", "com.lge.lgworld.LGReceiver");
		    				if (sStringParam.startsWith("lgsmartworld://s=")) {
		    					oIntent.putExtra("lgworld.receiver", "LGSW_INVOKE_SEARCH");					
		    					oIntent.putExtra("SEARCH_KEYWORD", sStringParam.substring(17, sStringParam.length()));
		    				}
		    				if (sStringParam.startsWith("lgsmartworld://p=")) {
		    					oIntent.putExtra("lgworld.receiver", "LGSW_INVOKE_DETAIL");
		    					oIntent.putExtra("APP_PID", sStringParam.substring(17, sStringParam.length()));
		    				}
		    				oActivity.sendBroadcast(oIntent);							 
		    			}		    			
		    			else
		    			{	
		    				Intent oIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(sStringParam));
		    				// NO_HISTORY keeps the opened activity off the back stack once the
		    				// user leaves it.
		    				oIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
		    				oActivity.startActivity(oIntent);
		    			}
					}
					catch (Exception e) 
					{			
						// -- do nothing    		
					}	
					// Malformed links, a missing handler or a null string all throw inside the try
					// and are swallowed, so the command returns 0 either way.
					break;	
		        // create sound (param int - slot)
		    	case 2:	
		    		if ((iIntParam<0) || (iIntParam>=oActivity.sounds.length)) break;
		    		SoundSlot oCreateSlot = oActivity.sounds[iIntParam];
		    		oCreateSlot.iStreamId = 0;		    		
		    		boolean bCreateSucess=false;
		    		if (oCreateSlot.bUseMediaPlayer)
	    			{
	    				// MediaPlayer.create returns a player that is already prepared, or null,
	    				// so no prepare is pending.
	    				oCreateSlot.oMediaPlayer=MediaPlayer.create(oCreateSlot.oContext, oCreateSlot.iResId);
	    				oCreateSlot.bMediaPlayerNeedsPrepare = false;
	    				if (oCreateSlot.oMediaPlayer!=null) bCreateSucess=true;
	    			}
		    		else
		    		{
		    			// Each slot gets its own pool with one stream. Success is reported as soon
		    			// as load is requested, and because load is asynchronous, a play issued
		    			// immediately may not sound.
		    			oCreateSlot.oSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		    			if (oCreateSlot.oSoundPool!=null)
		    			{
		    				oCreateSlot.iSoundId = oCreateSlot.oSoundPool.load(oCreateSlot.oContext, oCreateSlot.iResId, 1); 
		    				bCreateSucess=true;
		    			}
		    		}
		    		if (bCreateSucess) return 1;	
		    		break;
		        // destroy sound (param int .. sound slot)
		    	case 3: 
		    		if ((iIntParam<0) || (iIntParam>=oActivity.sounds.length)) break;
		    		SoundSlot oDestroySlot = oActivity.sounds[iIntParam];
		    		// Any live stream is stopped before the sample is unloaded and the pool
		    		// released; fields are reset so later commands see an empty slot.
		    		if (oDestroySlot.oSoundPool!=null) {
						if (oDestroySlot.iStreamId!=0) oDestroySlot.oSoundPool.stop(oDestroySlot.iStreamId);
						oDestroySlot.oSoundPool.unload(oDestroySlot.iSoundId);
						oDestroySlot.oSoundPool.release();
						oDestroySlot.oSoundPool = null;
						oDestroySlot.iStreamId = 0;
					}
		    		if (oDestroySlot.oMediaPlayer!=null)
	    			{
	    				oDestroySlot.oMediaPlayer.stop();
	    				oDestroySlot.oMediaPlayer.release();
	    				oDestroySlot.oMediaPlayer = null;
	    			}
		    		break;
		        // play sound (param bits 0-14 - slot :: bit 15 - loop :: bits 16-23 - volume (0-100))
		    	case 4:  
		    		// For example, 0x00328003 gives slot 0x8003 & 0x7fff = 3, the loop bit 0x8000
		    		// set, and volume 0x32 = 50, which becomes 0.5f.
		    		int iSoundPortion = iIntParam & 0x7fff;
					int iVolumePortion = (iIntParam>>16) & 0xff;
					// Volumes above 100 are clamped so the float volume never exceeds 1.0.
					if (iVolumePortion>100) iVolumePortion=100;
					if ((iSoundPortion<0) || (iSoundPortion>=oActivity.sounds.length)) break;
					SoundSlot oPlaySlot = oActivity.sounds[iSoundPortion];
					float fp_volume = iVolumePortion/100.0f; 
                    boolean bLoop=(iIntParam&0x8000)!=0;
					if (oPlaySlot.oSoundPool!=null) 
					{						
							// A loop count of -1 repeats until stopped. The returned stream id is
							// stored so that stop and update can address this stream.
							if (bLoop) oPlaySlot.iStreamId=oPlaySlot.oSoundPool.play(oPlaySlot.iSoundId, fp_volume, fp_volume, 0, -1, 1.0f);
							else oPlaySlot.iStreamId=oPlaySlot.oSoundPool.play(oPlaySlot.iSoundId, fp_volume, fp_volume, 0, 0, 1.0f);											
					}
					if (oPlaySlot.oMediaPlayer!=null)
					{
						// A player that is already playing only gets its loop and volume changed.
						// A stopped player must be prepared again before start, which is why the
						// flag set by stop is checked here.
						if (!oPlaySlot.oMediaPlayer.isPlaying()) 
						{							
							try 
							{
								// Exceptions from prepare or start are swallowed, and the flag is
								// then left as it was.
								if (oPlaySlot.bMediaPlayerNeedsPrepare) oPlaySlot.oMediaPlayer.prepare();
								oPlaySlot.oMediaPlayer.start();
								oPlaySlot.bMediaPlayerNeedsPrepare = false;
							}
							catch (Exception e)
							{
							}
						}
						oPlaySlot.oMediaPlayer.setLooping(bLoop);
						oPlaySlot.oMediaPlayer.setVolume(fp_volume,fp_volume);
					}
		    		break;	
		        // stop sound
		    	case 5: 
		    		if ((iIntParam<0) || (iIntParam>=oActivity.sounds.length)) break;
					SoundSlot oStopSlot = oActivity.sounds[iIntParam];
					if (oStopSlot.oSoundPool!=null)
					{					
						if (oStopSlot.iStreamId!=0) 
						{
							oStopSlot.oSoundPool.stop(oStopSlot.iStreamId);																
						}
						// The stream id is reset even when nothing was playing, so update and
						// destroy skip the stale id.
						oStopSlot.iStreamId = 0;
					}	
					if (oStopSlot.oMediaPlayer!=null)
					{
						oStopSlot.oMediaPlayer.stop();
						// After stop, a MediaPlayer cannot start again without prepare, so case 4
						// calls prepare when it sees this flag.
						oStopSlot.bMediaPlayerNeedsPrepare = true;
					}
		    		break;	
		        // update sound (param bits 0-14 - slot :: bit 15 - loop :: bits 16-23 - volume (0-100))
		    	case 6: 		    		
		    		// Uses the same bit layout as case 4, but only changes streams and players
		    		// that already exist and never starts playback.
		    		int iSoundPortion2 = iIntParam & 0x7fff;
					int iVolumePortion2 = (iIntParam>>16) & 0xff;
					if (iVolumePortion2>100) iVolumePortion2=100;
					if ((iSoundPortion2<0) || (iSoundPortion2>=oActivity.sounds.length)) break;
					SoundSlot oUpdateSlot = oActivity.sounds[iSoundPortion2];					
					float fp_volume2 = iVolumePortion2/100.0f;
					if (oUpdateSlot.oSoundPool!=null)
					{
						if (oUpdateSlot.iStreamId!=0)
						{
	    					oUpdateSlot.oSoundPool.setVolume(oUpdateSlot.iStreamId, fp_volume2, fp_volume2);	
						}	
					}
					if (oUpdateSlot.oMediaPlayer!=null)
					{
						oUpdateSlot.oMediaPlayer.setVolume(fp_volume2, fp_volume2);
					}
					boolean bLoop2=(iIntParam&0x8000)!=0;
					// Looping is only set on a player that has not been stopped, which is the
					// state this flag tracks.
					if ((oUpdateSlot.oMediaPlayer!=null) && (!oUpdateSlot.bMediaPlayerNeedsPrepare)) 
					{
						oUpdateSlot.oMediaPlayer.setLooping(bLoop2);
					}
					if (oUpdateSlot.oSoundPool!=null) 
					{
						if (oUpdateSlot.iStreamId!=0) 
						{
							if (bLoop2) oUpdateSlot.oSoundPool.setLoop(oUpdateSlot.iStreamId, -1);
							else oUpdateSlot.oSoundPool.setLoop(oUpdateSlot.iStreamId, 0);
						}
					}
		    		break;	
			    // check license
		    	case 13: 		    		
					if (oActivity.checkLicense(sStringParam)) return 1;
		    		break;		    			    				
	        	// is billing supported
	        	case 14:
					if (oActivity.billing.billingSupported) return 1;
	        		break;	          					
	        	// sendFeedbackEmail
		        case 15:
		        	oActivity.sendFeedbackEmail(sStringParam);
		        	break;		        		
		        // setFullyInitialized
		        case 16:		        	
		        	// Marks the engine fully initialized: onSurfaceChanged then stops calling
		        	// FrameworkInit, and touch events start reaching native code.
		        	bStarted = true;
			        break;
			    // getItemPrice (-1 if unknown)
			    case 17:			    	
                   // Returns the cached price, or else queries this one id (the trailing comma
                   // matches the comma-list format) and reads the cache again. The result is -1
                   // when the price is still unknown, and prices are in hundredths of the currency
                   // unit.
                   currentPrice = -1;
			    	if (oActivity.billing.prices.containsKey(sStringParam)) {
						currentPrice = oActivity.billing.prices.get(sStringParam);
					}
					else if (oActivity.billing.queryItemPrices(sStringParam + ",")) {
						if (oActivity.billing.prices.containsKey(sStringParam)) {
							currentPrice = oActivity.billing.prices.get(sStringParam);
						}
					}
			        return currentPrice;
		        // getCurrencyCode
		        case 18:
			        // Three letters packed into one int by currencyCodeToInt, or 0 when no price
			        // query has reported a currency yet.
			        return oActivity.billing.currencyCode;
		    }
		    return 0;
	}

	private String ExecuteOsCommand(String sCmdStr) 
	{
		// Fields are separated by '::'. For example, GetOldSettingsInt::volume::5 asks for the int
		// stored under key volume, with 5 as the default text.
		String sResults[] = sCmdStr.split("::");
		if ((sResults==null) || (sResults.length==0)) return "";
		if (sResults[0].equals("GetOldSettingsBool")) return getOldSetting(sResults, 0);
		else if (sResults[0].equals("GetOldSettingsInt")) return getOldSetting(sResults, 1);
		else if (sResults[0].equals("GetOldSettingsFloat")) return getOldSetting(sResults, 2);
		else if (sResults[0].equals("GetOldSettingsString")) return getOldSetting(sResults, 3);
		// Unknown command names get an empty string, the same as a malformed request.
		return ""; // command not support (return empty string)
	}
	
	/**
	 * Needs exactly a name, a key and default text, and reads the GameApp preferences. A stored
	 * value comes back as text: %b gives true or false, and %f gives six decimals such as
	 * 0.500000, with Locale.US keeping the dot as the separator.
	 */
	private String getOldSetting(String sResults[], int iType)
	{
		if (sResults.length!=3) return "";
		SharedPreferences oSettings = oActivity.getSharedPreferences("GameApp", Context.MODE_PRIVATE);
		if (oSettings==null) return "";
		// A missing key returns the caller's default text unchanged rather than the getter's
		// fallback.
		if (!oSettings.contains(sResults[1])) return sResults[2];
		try
		{
			switch (iType)
			{
				// boolean
				case 0:  return String.format("%b",oSettings.getBoolean(sResults[1], false));
				// int
				case 1:  return String.format(Locale.US, "%d",oSettings.getInt(sResults[1], 0));
				// float
				case 2:  return String.format(Locale.US, "%f",oSettings.getFloat(sResults[1], 0));
				// string
				case 3:  return oSettings.getString(sResults[1], sResults[2]);
			}
		}
		catch(Exception e) { /* do nothing */ }
		// Reached when a stored value has a different type and the getter throws
		// ClassCastException, or when iType is unknown; the default text is returned.
		return sResults[2];
	}
	
}
