/*
 * Wraps one android.media.MediaPlayer so native game code can play one music track at a time.
 * open() creates the player and stores the activity's AssetManager, and prepare() needs both.
 * prepare() finds the path as a file on disk, as a file under Config.s_sdcardDir, or as a packaged
 * asset, loads it, and returns its length in seconds. The playback methods act only on whatever
 * player m_mediaPlayer holds. close() releases that player and clears both fields, so the next
 * open() builds a new one. Every method catches its own exceptions and logs them, so failures come
 * back as defaults such as a length of 0 or "not playing" rather than as thrown errors.
 */
package com.lanvavio.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.lanvavio.Game.Config;

import java.io.File;

/**
 * The class is registered as its own player's error, completion and prepared listener in open(),
 * so those callbacks arrive here for the player it owns.
 */
public class drMediaPlayer
						implements 	MediaPlayer.OnCompletionListener,
							 		MediaPlayer.OnErrorListener,
							 		MediaPlayer.OnPreparedListener
{
	//member vars
	private AssetManager	m_assetMgr;
	/**
	 * Null before open() and after close(); every other method checks it first and only logs an
	 * error when it is null.
	 */
	private MediaPlayer		m_mediaPlayer;

	//static members
	private static boolean 	s_verbose = false;

	/**
	 * The reason for this (and close) is that the open() and close() functions 
	 * called from C++ will call the open and close (respectively) on this Java
	 * class.  If the media player isn't completely released, this will cause 
	 * problems on some devices.  Therefore, try to initialise the media player 
	 * here in open(), and ensure that it is released in close()!
	 * @param The activity that we belong to
	 */
	public void open( Activity _activityApp)
	{
		elLog( "drMediaPlayer::open()");

		//see if we have created the media player yet
		if ( m_mediaPlayer == null)
		{
			// Calling open() again while a player exists keeps that player, and only m_assetMgr is
			// replaced below.
			try
			{
				//create it, and set the volume keys to control the music stream
				m_mediaPlayer = new MediaPlayer();
				// With this object as error listener, a failing player is routed to onError, which
				// resets it or closes this object.
				m_mediaPlayer.setOnErrorListener(this);
				m_mediaPlayer.setOnCompletionListener(this);
				m_mediaPlayer.setOnPreparedListener(this);
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} 
			catch (Exception e)
			{
				// A failure here is only logged; the asset manager is still stored below.
				elError("drMediaPlayer::open() Exception: " + e.getMessage());
			}
		}

		//set the app asset manager
		m_assetMgr = _activityApp.getAssets();
	}

	/**
	 * In close, we shall release the media player. Therefore, we shall 
	 * re-initialise it in open()!
	 */
	public void close()
	{
		elLog("drMediaPlayer::close()");
		
		//see if we have created the media player yet
		if ( m_mediaPlayer != null)
		{
			try
			{
				// Call release
				m_mediaPlayer.release();
			} 
			catch (Exception e )
			{
				elError("drMediaPlayer::close() Exception: " + e.getMessage());
			}
			// Cleared even if release() threw, so the next open() always builds a new player
			// instead of reusing a released one.
			m_mediaPlayer = null;
		}
		
		//just set the app asset manager to null
		m_assetMgr = null;
	}
	
	/**
	 * Purpose:	
	 * @param 	_path: The audio filepath 
	 * @return	float: The length in seconds
	 */	
	public float prepare( String _path)
	{
		elLog("drMediaPlayer::prepare()" + " _path: " + _path);
		
		// Duration in milliseconds. It stays 0 on any failure, so the caller receives 0.0 seconds.
		int len = 0;
		if ( m_mediaPlayer != null)
		{
			// make sure that the media player is stopped
			if ( m_mediaPlayer.isPlaying())
			{
				// A track still playing when another is prepared is stopped here; reset() below
				// then puts the player back in the idle state, where setDataSource is allowed.
				elLog( "WARNING: drMediaPlayer::prepare() Currently playing, stopping...");
				m_mediaPlayer.stop();
			}
			
			try
			{
				// If the asset manager exists, proceed
				if( m_assetMgr != null)
				{
					// reset the player
					m_mediaPlayer.reset();
					
					// Candidate path under the sdcard directory from Config, tried only when _path
					// itself is not an existing file.
					String filePath = Config.s_sdcardDir + _path;

					// check if we are trying to handle a host-system file
					File f1 = new File(_path);
					File f2 = new File(filePath);
					// Lookup order is _path as given, then Config.s_sdcardDir + _path, then a
					// packaged asset of the same name. Example: "music/a.ogg" that exists in
					// neither place on disk is opened with openFd("music/a.ogg").
					if( f1.exists() )
					{
						elLog("Java:drMediaPlayer::prepare: HOST FILE:" + _path);
						m_mediaPlayer.setDataSource( _path);
					}
					else if (f2.exists() )
					{
						elLog("Java:drMediaPlayer::prepare: LOCAL FILE:" + filePath);
						m_mediaPlayer.setDataSource( filePath);						
					}
					else
					{
						elLog("Java:drMediaPlayer::prepare: VFS FILE:" + _path);
						
						//Open this vfs resource for reading.
						AssetFileDescriptor afd	= m_assetMgr.openFd(_path);
						// A packaged asset sits inside the package file, so the player gets a
						// descriptor plus start offset and length instead of a path. openFd throws
						// for a missing or compressed asset, and the catch below turns that into a
						// length of 0.
						m_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					}
					
					//prepare the player, and get the length
					m_mediaPlayer.prepare();
					// prepare() is synchronous, so the duration is known on return; it is in
					// milliseconds, so 95000 becomes 95.0 seconds in the return below.
					len	= m_mediaPlayer.getDuration();
				}
				else
				{
					elError( "drMediaPlayer::prepare() Asset Manager has not been supplied!");
				}
			} 
			catch (Exception e)
			{
				elError("drMediaPlayer::prepare() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::prepare() Media player has not been created!");
		}

		//done
		return ((float)len) * 0.001f;
	}
	
	/**
	 * Purpose:	
	 * @param 	_bLoop: Whether to loop
	 */	
	public void loop(boolean _bLoop)
	{
		elLog("drMediaPlayer::loop()" + " _bLoop: " + _bLoop);
		
		// loop() works before or during playback, but a later play() sets looping again with its
		// own flag.
		if( m_mediaPlayer != null)
		{
			try
			{
				// That's all that is required!
				m_mediaPlayer.setLooping(_bLoop);
			} 
			catch (Exception e) 
			{
				elError("drMediaPlayer::loop() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::loop() Media player has not been created!");	
		}
	}
	
	/**
	 * Purpose:	Start playback
	 * @param 	_bLoop: Whether to loop
	 */	
	public void play(boolean _bLoop)
	{
		elLog("drMediaPlayer::play()" + " _bLoop: " + _bLoop);
		
		if( m_mediaPlayer != null)
		{
			// if not already playing
			if( !m_mediaPlayer.isPlaying() )
			{
				// A call made while the track is already playing does nothing, and its _bLoop is
				// ignored too; use loop() to change looping mid-track.
				try
				{
					// Start playback, and set whether to loop.
					m_mediaPlayer.start();
					// Looping is applied after start(), so it overrides any earlier loop() call.
					m_mediaPlayer.setLooping(_bLoop);
				} 
				catch (Exception e) 
				{
					elError("drMediaPlayer::play() Exception: " + e.getMessage());
				}
			}
		}
		else
		{
			elError("drMediaPlayer::play() Media player has not been created!");	
		}
	}
	
	/**
	 * Purpose:	Pauses playback
	 * @return
	 */	
	public void pause()
	{
		elLog("drMediaPlayer::pause()");	
		
		if( m_mediaPlayer != null)
		{
			try
			{
				// Only a playing track is paused; a call on an idle or stopped player is skipped
				// instead of being passed to MediaPlayer.
				if( m_mediaPlayer.isPlaying() )
					m_mediaPlayer.pause();
			} 
			catch (Exception e)
			{
				elError("drMediaPlayer::pause() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::pause() Media player has not been created!");	
		}
	}
	

	/**
	 * Purpose:	Stop playback and rewind
	 * @return
	 */	
	public void stop()
	{
		elLog("drMediaPlayer::stop()");
		
		if( m_mediaPlayer != null)
		{
			try
			{
				// Only a playing track is stopped, so a paused track stays paused and keeps its
				// position.
				if( m_mediaPlayer.isPlaying() )
				{
					// Seek to start and stop
					m_mediaPlayer.seekTo(0);
					m_mediaPlayer.stop();
				}
			}
			catch (Exception e) 
			{
				elError("drMediaPlayer::stop() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::stop() Media player has not been created!");
		}				
	}
	
	
	/**
	 * Purpose:	Is the player playing
	 * @return 	Whether the player is playing
	 */	
	public boolean isPlaying()
	{
		// False both when nothing is playing and when no player has been created; only the log
		// tells the two apart.
		boolean bPlaying = false;
		
		if( m_mediaPlayer != null)
		{
			try
			{
				if( m_mediaPlayer.isPlaying() )
					bPlaying = true;
			} 
			catch (Exception e)
			{
				elError("drMediaPlayer::isPlaying() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::isPlaying() Media player has not been created!");
		}
			
		return bPlaying;
	}

	
	/**
	 * Purpose:	Is the player playing
	 * @return 	_params[0]: Position in milliseconds
	 * @return 	Whether the player is playing
	 */	
	public boolean isPlaying(int _params[])
	{
		boolean bPlaying = false;
		
		if( m_mediaPlayer != null)
		{
			try
			{
				if( m_mediaPlayer.isPlaying() )
				{
					// _params needs at least one element. It is written only while playing, so a
					// paused or stopped track leaves the caller's earlier value in _params[0].
					_params[0] = m_mediaPlayer.getCurrentPosition();
					bPlaying = true;
				}
			}
			catch (Exception e)
			{
				elError("drMediaPlayer::isPlaying() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::isPlaying() Media player has not been created!");	
		}

		//done
		return bPlaying;
	}
	
	
	/**
	 * Purpose:	Seek to a pos in the audio steam
	 * @return
	 */	
	public void seek(int _posInMs)
	{
		elLog("drMediaPlayer::seek()");	
		
		if( m_mediaPlayer != null)
		{

			try
			{
				// The position is in milliseconds and is passed through without a range check; an
				// exception from a bad player state is caught and logged.
				m_mediaPlayer.seekTo(_posInMs);
			}
			catch (Exception e)
			{
				elError("drMediaPlayer::seek() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::seek() Media player has not been created!");
		}				
	}
	
	
	/**
	 * Purpose:	Set the volume separately for each channel
	 * @return
	 */	
	public void setVolume(float _left, float _right )
	{
		elLog("drMediaPlayer::setVolume()" + " _left: " + _left + " right: " + _right );
		
		if( m_mediaPlayer != null)
		{
			try
			{
				// Each channel's scale is passed straight to MediaPlayer, which uses the 0.0 to
				// 1.0 range.
				m_mediaPlayer.setVolume(_left, _right);
			}
			catch (Exception e)
			{
				elError("drMediaPlayer::setVolume() Exception: " + e.getMessage());
			}
		}
		else
		{
			elError("drMediaPlayer::isPlaying() Media player has not been created!");
		}
	}
	

	/**
	 * Purpose:	Reset the player
	 * @return
	 */	
	public void reset()
	{
		// Unlike the other methods, this one ignores a missing player silently; after reset() a
		// new prepare() is needed before playback.
		if( m_mediaPlayer != null)
		{
			try
			{
				m_mediaPlayer.reset();
			}
			catch (Exception e)
			{
				elError("drMediaPlayer::reset() Exception: " + e.getMessage());
			}
		}
	}
	

	/**
	 * Purpose:	onError
	 * @param 	_mediaPlayer which MP?
	 * @param 	_what	
	 * @param 	_extra	
	 * @returns If successfully acted upon
	 */	
	@Override
	public boolean onError(MediaPlayer _mediaPlayer, int _what, int _extra)
	{
		boolean bHandled = false;
		elError("drMediaPlayer::onError() what: " + _what + " extra: " + _extra );
		

		// make sure the message is for THIS media player
		if( _mediaPlayer == m_mediaPlayer && m_mediaPlayer != null)
		{
			try
			{
				// reset the player
				m_mediaPlayer.reset();
				bHandled = true;
			}
			catch(Exception ex)
			{
				elError("drMediaPlayer::onError() Exception: " + ex.getMessage());
				bHandled = false;
			}
			
		}
		
		// if not handled, close this object
		if( !bHandled)
			this.close();
		
		// Returning true tells MediaPlayer the error was dealt with, so it does not also call
		// onCompletion; after a failed reset, false lets that call happen.
		return bHandled;
	}

	/**
	 * Purpose:	onPrepared
	 * @param 	_mediaPlayer which MP?	
	 */	
	@Override
	public void onPrepared(MediaPlayer _mediaPlayer)
	{
		elLog("drMediaPlayer::onPrepared()");
	}

	/**
	 * Purpose:	onCompletion
	 * @param 	_mediaPlayer which MP?
	 */	
	@Override
	public void onCompletion(MediaPlayer _mediaPlayer)
	{
		// Only logged. A looping track never reaches this callback, and a finished track can be
		// started again with play().
		elLog("drMediaPlayer::onCompletion()");
	}
	
	/**
	 * Purpose:	elLog 
	 * @param
	 */
	public void elLog( String _text)
	{
		if( s_verbose )
			Log.d("elLog", _text);
	}

	/**
	 * Purpose:	elError
	 * @param
	 */
	public void elError( String _text)
	{
		//always error
		Log.d("elLog", "ERROR: "+_text);
	}
	
	/**
	 * Purpose:	A dummy function which can be used as a JNI callback
	 * @param
	 */
	public void callMeFromCplusplus()
	{
		Log.d("MP:", "drMediaPlayer::callMeFromCplusplus() has been called!");
	}

}
