/*
 * Holds one sound resource and the player that ExecuteCommand creates for it: a MediaPlayer when
 * bUseMediaPlayer is set, otherwise a one-stream SoundPool with the loaded sample id and the id of
 * its last played stream. The constructor creates no player; creation, play, stop and release all
 * happen through the sound commands.
 */
package unnamed;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundSlot {
	
    // resource id of the sound
	public int iResId;    
	// media player (used when bUseMediaPlayer is set)
	public MediaPlayer oMediaPlayer;
	// does media player need prepare
	public boolean bMediaPlayerNeedsPrepare;
    // sound pool (used when bUseMediaPlayer is not set)
	public SoundPool oSoundPool;
	// stream id of the playing sound pool stream (0 if none)
	public int iStreamId;
	// sound sample id from soundpool
	public int iSoundId;
	// reference to activity class
	public Activity oContext;	
	// should we use media player (or sound pool instead)
	public boolean bUseMediaPlayer;
	
	public SoundSlot(Activity oContext, int iResId, boolean bUseMediaPlayer)
	{
		this.oContext = oContext;
		this.iResId = iResId;
		oSoundPool = null;
		oMediaPlayer = null;		
		this.bUseMediaPlayer = bUseMediaPlayer;
		bMediaPlayerNeedsPrepare = false;
		iStreamId = 0;
	}
	
}
