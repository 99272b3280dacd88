package com.pelvazo.player;

import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.http.HttpRequest;
import appkit.j2me.base.util.EventLog;
import appkit.j2me.base.util.ImageLoader;

import com.pelvazo.media.Track;
import com.pelvazo.app.AppManager;
import com.pelvazo.model.AdInfo;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.remote.AdRequest;
import com.pelvazo.remote.AlbumArtTask;
import com.pelvazo.remote.LyricsTask;
import com.pelvazo.screens.PlayerScreen;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class LyricsPlayer extends ParamMap implements TaskListener, PlayerListener
{

	/** The current playlist */
	private Vector trackList; // of Track
	
	/** Whether a new playlist was set */
	private boolean hasNewPlaylist;
	
	/** The index of the track to play from the current playlist */
	private int trackIndex;
	
	/** Progress of the playing piece as set by the progress timer */
	private float progress;
	
	/** The track that is currently playing */
	private Track currentTrack;
	
	/** The lyrics of the current track */
	private Lyrics lyrics;
	
	/** The current display indicies */
	private int lyricLineIndex = -1;
	private int lyricBottomIndex = -1;
	private boolean timingMode;
	private Object[][] timingLines;
	
	/** Timer task for updating progress */
	private TimerTask progressTask;
	
	/** The task for updating the lyrics */
	private TimerTask lyricsTask;
	
	/** Lyrics Task */
	private Task lyricsRequest;
	
	/** Album Art Task */
	private Task albumArtRequest;
	
	/** The album art of the current track */
	private Image albumArt;
	
	/** The album art that is the default */
	private Image defaultAlbumArt;
	
	/** The query to use to fetch the lyrics */
	private String lyricsQuery;
	
	/** The app timer */
	private Timer timer;

	/** Ad info object */
	private AdInfo adInfo;

	/** The task to fetch a new ad */
	private TimerTask adFetchTask;
	
	/** The task to wipe the current ad */
	private TimerTask adWipeTask;
	
	/** The AdRequest for fetching an ad */
	private AdRequest adRequest;
	
	/** Playback stuff */
	private String playerStatus = "none";
	private PopupBox syncPopup;
	private String videoUrl;
	private Player player;
	private VolumeControl volumeControl;
	private int volume = -1, volumeStep = 10;	
	
	/**
	 * Production player
	 *
	 */
	public LyricsPlayer() 
	{
		this.timer = AppManager.timer();
		String sVolume;
		if((sVolume = AppManager.settings().getString("last.volume")) != null)
		{
			try 
			{
				volume = Integer.parseInt(sVolume);
			} 
			catch(Exception e) {}
		}
		try
		{
			this.defaultAlbumArt = ImageLoader.loadImage(AppManager.settings().getString("albumart.default_image"));
		}
		catch(Exception e)
		{
			UiHelper.showMessage(UiHelper.getString("error_loading_defaultart") + ": " + e);
		}
	}
	
	/**
	 * Video requests
	 *
	 */
	public LyricsPlayer(Track track, String url)
	{
		this.currentTrack = track;
		this.videoUrl = url;
		this.timer = AppManager.timer();
		String sVolume;
		if((sVolume = AppManager.settings().getString("last.volume")) != null)
		{
			try 
			{
				volume = Integer.parseInt(sVolume);
			} 
			catch(Exception e) {}
		}
	}

	public final void setPlaylist(Vector v)
	{
		this.hasNewPlaylist = true;
		this.trackList = v;
		this.progress = 0f;
		this.trackIndex = 0;
	}
		
	public final void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public final boolean hasTracks()
	{
		if(trackList != null && trackList.size() > 0)
			return true;
		return false;
	}

	//
	// Player methods
	//
	public final Player getPlayer()
	{
		// A video URL always opens a player. A playlist opens one only after setPlaylist, and
		// otherwise this returns null.
		if(videoUrl != null)
		{
			if(AppManager.settings().getBoolean("ads.enabled"))
				startAdTimers();
			return openTrack();
		}
		else if(hasNewPlaylist)
		{
			Player p;
			// User may have deleted a track while the song was playing. Detect here.
			if((p = openTrack()) == null)
			{
				UiHelper.showActionMessage(UiHelper.getString("track.no.longer.exists"),
						PopupBox.YES | PopupBox.NO, "musicscan", "back");
				return null;				
			}
			if(AppManager.settings().getBoolean("ads.enabled"))
				startAdTimers();
			// The flag is cleared only after a successful open, so later calls return null instead
			// of reopening the same track.
			hasNewPlaylist = false;
			return p;
		}
		return null;
	}
	
	public final Track getTrack()
	{
		return currentTrack;
	}
	
	private Player openTrack()
	{
		if(videoUrl == null)
		{
			try
			{
				// An index outside the playlist, including any index of an empty playlist, makes
				// this return null. getPlayer reports that as a missing track.
				currentTrack = (Track) trackList.elementAt(trackIndex);
			}
			catch(Exception e)
			{
				return null;
			}
		}

		// Close the player
		if(player != null)
		{
			player.close();
			player = null;
		}
		
		// Stop the progress timer
		if(progressTask != null)
		{
			progressTask.cancel();
			progressTask = null;
		}

		// Stop the lyrics timer and reset the line index
		if(lyricsTask != null)
		{
			lyricsTask.cancel();
			lyricsTask = null;
		}
		// The lyric indices are reset and the old requests dropped before the new track opens.
		// Otherwise lines from the previous track could show against the new one.
		lyricLineIndex = -1;
		lyricBottomIndex = -1;
		notifyChanged("lyrics.topline");
		notifyChanged("lyrics.bottomline");
		lyricsRequest = null; 
		
		albumArt = null;
		notifyChanged("album.art");
		albumArtRequest = null;

		try
		{
			if(videoUrl != null)
			{
				player = Manager.createPlayer(videoUrl);
				player.addPlayerListener(this);
			}
			else
			{
				// open the file and load the player
				FileConnection c = (FileConnection) Connector.open("file://" + currentTrack.path, Connector.READ);
				// The file may have been deleted since the playlist was built. This check lets the
				// user be sent back to a rescan instead of seeing a playback error.
				if(!c.exists()) 
				{
					c.close();
					UiHelper.showActionMessage(UiHelper.getString("track.no.longer.exists"),
							PopupBox.YES | PopupBox.NO, "musicscan", "back");
					AppManager.flush();
					return null;
				}
				// The connection is only used to check that the file exists. It is closed before
				// the player opens the same path.
				c.close();

				player = Manager.createPlayer("file://" + currentTrack.path);
				player.addPlayerListener(this);
			}
			
			player.realize();
			player.prefetch();
			
			volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			if(volumeControl != null)
			{
				// A volume of -1 means no level was saved, so the device level is adopted.
				// Otherwise the saved level is applied, and the level the control actually
				// accepted is stored.
				if(volume == -1)
					volume = volumeControl.getLevel();
				else
					volume = volumeControl.setLevel(volume);
			}
			
			player.start();
			progressTask = new ProgressTimerTask(this);
			try {
				// The first progress update comes after one second, then repeats at the configured
				// period. If scheduling fails, playback continues without progress updates.
				this.timer.schedule(progressTask, 1000, AppManager.settings().getLong("progress.update.delay"));
			} catch (Exception e2) {
			}
		} 
		catch (Throwable e1) 
		{
			// A player that failed to open is closed, so the failure is reported below
			closePlayer();
			player = null;
		}
		
		notifyChanged("track.name");
		notifyChanged("track.album");
		notifyChanged("track.artist");

		if(player == null)
		{
			if(videoUrl != null)
				UiHelper.showActionMessage(UiHelper.getString("video.playback_fail"), PopupBox.OK, "back", null);
			else
				UiHelper.showMessage(UiHelper.getString("track.playback_fail"));
			AppManager.flush();
			return null;
		}
		
		// We only load album art if we have a track and not a video
		if(videoUrl == null)
		{
			albumArt = AppManager.albumArt(currentTrack.artist, currentTrack.album);
			if(albumArt == null) // Request fetch from server
			{			
				albumArtRequest = new AlbumArtTask(currentTrack);
				TaskRunner.execute(albumArtRequest, this);
			}
			else
				notifyChanged("album.art");
		}
		
		// load lyrics object (will be null if it doesn't exist in cache)
		lyrics = lyricsQuery == null ? AppManager.cachedLyrics(currentTrack.artist, currentTrack.title) : null;
		if(lyrics != null)
			initLyrics();
		
		// Request fetch of lyrics from server
		lyricsRequest = new LyricsTask(currentTrack, lyricsQuery);
		TaskRunner.execute(lyricsRequest, this);
		notifyChanged("lyrics.status");
		notifyChanged("lyrics.topline");
		notifyChanged("lyrics.bottomline");

		AppManager.flush();
		return player;
	}
	
	public final void closePlayer() 
	{
		if(player != null)
		{
			try 
			{
				player.close();
			}
			catch(Exception e) {}
		}
	}

	public final long seekTo(long time)
	{
		try
		{
			long rc = player.setMediaTime(time);
			// After a seek the line is searched again from the new position, not advanced from the
			// old one.
			lyricLineIndex = -1;
			lyricBottomIndex = -1;
			updateLyricLine();
			return rc;
		} 
		catch (MediaException e) 
		{
		} 
		return -1;
	}
	
	public final long getMediaTime()
	{
		return player.getMediaTime();
	}
	
	public final long getDuration()
	{
		return player.getDuration();
	}
	
	/**
	 * Find and shift lyric lines from loaded list on the current time
	 */
	public final void updateLyricLine() 
	{
		if (lyrics != null && lyrics.lines != null && lyrics.lines.length > 0) 
		{
			// Timing mode
			if(timingMode)
			{
				// In timing mode the display starts at the first two lines. After that it only
				// advances through advanceTimedLyrics.
				if(lyricLineIndex == -1)
				{
					lyricLineIndex = 0;
					lyricBottomIndex = 1;
				}				
				notifyChanged("lyrics.status");
				notifyChanged("lyrics.topline");
				notifyChanged("lyrics.bottomline");
			}
			// Playback mode
			else
			{
				long t;
				// Only attempt to read the time if the player is around
				// DO NOT CALL getMediaTime() IF PLAYER IS NOT AVAILABLE!
				if(player == null || (t = getMediaTime()) == -1)
				{
					AppManager.flush();
					return;
				}
	
				// Player media time is in microseconds, but line start times are compared in
				// milliseconds, so divide by 1000 first.
				t = t / 1000;
				// find first line
				if (lyricLineIndex == -1) 
				{
					// The loop keeps overwriting the index, so it ends on the last line whose
					// start time is at or before t. This relies on the lines being ordered by
					// ascending start time. If t is before the first line, the index stays -1
					// and the first line is the next one, which the lyrics timer waits for.
					for (int i = 0; i < lyrics.lines.length; i++) 
					{
						Long lineTime = (Long) lyrics.lines[i][0];
						if (t >= lineTime.longValue()) 
						{
							lyricLineIndex = i;
							// A single-line lyric has no bottom line, so the bottom index stays
							// -1.
							if(lyrics.lines.length > 1)
								lyricBottomIndex = lyricLineIndex + 1;
						}
					}
					if (lyricLineIndex == -1)
						lyricBottomIndex = 0;
					notifyChanged("lyrics.status");
					notifyChanged("lyrics.topline");
					notifyChanged("lyrics.bottomline");
					scheduleLyricLine();
				}
				else
				{				
					// advance only if there are more lines
					if (lyricLineIndex == (lyrics.lines.length - 1)) 
					{
						lyricBottomIndex = -1;
						notifyChanged("lyrics.bottomline");
						return;
					}
					else
					{
						long nextLineTime = ((Long) lyrics.lines[lyricLineIndex + 1][0]).longValue();
						if (t >= nextLineTime) 
						{
							lyricLineIndex++;
							notifyChanged("lyrics.status");
							notifyChanged("lyrics.topline");
							if(lyrics.lines.length - 1 >= (lyricBottomIndex + 1))
							{
								lyricBottomIndex++;
								notifyChanged("lyrics.bottomline"); 
							}
							else
							{
								lyricBottomIndex = -1;
								notifyChanged("lyrics.bottomline");
							}
							scheduleLyricLine();
						}
						// otherwise, reschedule lyrics
						else
						{
							// The next line is not due yet. This usually means the timer fired
							// early or the time moved, so the timer is rebuilt from the current
							// position.
							restartLyricsTimer();	
						}
					}
				}
			}
		}
		AppManager.flush();
	}
	
	/**
	 * If lyrics are new, load up timers and display the top padding
	 */
	private void initLyrics() 
	{
		this.timingMode = false;

		// timed lyrics
		if (lyrics != null && lyrics.lines != null && lyrics.lines.length > 0 && ((Long)(lyrics.lines[0][0])).longValue() != -1) 
		{
			timingMode = false;
			updateLyricLine();
			return;
		}
		// untimed lyrics: enter timing mode
		else if(lyrics != null && lyrics.lines != null && lyrics.lines.length > 0 && ((Long)(lyrics.lines[0][0])).longValue() == -1)
		{
			timingMode = true;
			timingLines = new Object[lyrics.lines.length][];
			// lyrics.lines may be re-assigned, so keep a copy of each line now; timing them leaves the
			// lyrics untimed
			for(int i = 0; i < lyrics.lines.length; i++)
			{
				timingLines[i] = new Object[lyrics.lines[i].length];
				System.arraycopy(lyrics.lines[i], 0, timingLines[i], 0, lyrics.lines[i].length);
			}
			// The first line starts at 0
			timingLines[0][0] = new Long(0);
			if(isPlayerScreenActive())
				UiHelper.showMessage(UiHelper.getString("lyrics.no.timing"));
		}

		updateLyricLine();
		AppManager.flush();
	}
	
	public final boolean isPlayerScreenActive()
	{
		return ((UiHelper.navigator().currentScreen() instanceof PlayerScreen));
	}
	
	//
	// Methods that affect player
	//
	public final void showSyncDialog()
	{
		clearLyricsState();
		
		// put lines into the template scope
		ParamMap scope = new ParamMap();
		if(lyrics != null && lyrics.lines.length > 0)
		{
			for(int i = 0; i < lyrics.lines.length; i++)
			{
				ParamMap lineParams = new ParamMap();
				lineParams.put("line.text", lyrics.lines[i][1]);
				lineParams.put("line.time", "" + lyrics.lines[i][0]);
				scope.put("lines", lineParams);
			}
			syncPopup = UiHelper.showPopup("scroll", -1, 
					UiHelper.loadLayout("lyrics_manual_sync_pop.xml", scope),            
					null, null, "cancel", null, null);
		}
		else
		{
			UiHelper.showMessage(UiHelper.getString("no_lyrics_to_sync") + " " + 
					(lyrics == null ? "null" : "empty"));
		}
		AppManager.flush();
	}
	
	public final void resetToTime(long time)
	{
		if(syncPopup != null)
			syncPopup.dismiss();
		if(player != null)
		{
			try
			{
				player.setMediaTime(time);
			}
			catch(MediaException me) {}
		}
		restartLyricsTimer();
	}
		
	//
	// Lyrics methods
	//
	
	/**
	 * Clear out the lyrics status (skipping timer initialization)
	 */
	private void clearLyricsState()
	{
		if(lyricsTask != null)
		{
			lyricsTask.cancel();
			lyricsTask = null;
		}		
		lyricLineIndex = -1;
		lyricBottomIndex = -1;
		notifyChanged("lyrics.status");
		notifyChanged("lyrics.topline");
		notifyChanged("lyrics.bottomline");
		AppManager.flush();
	}
	
	private void restartLyricsTimer() 
	{
		if (lyricsTask != null) 
		{
			lyricsTask.cancel();
			lyricsTask = null;
		}
		lyricLineIndex = -1;
		lyricBottomIndex = -1;				
		initLyrics();
	}
	
	//
	// Navigation methods
	//
	
	public final void previousTrack()
	{
		int incIndex = trackIndex;
		// Going back from the first track wraps around to the last.
		if((incIndex - 1) < 0) // circular shift
			incIndex = trackList.size() - 1;
		else
			incIndex--;
		// Pending requests are cancelled so their replies cannot be applied to the next track.
		if(albumArtRequest != null) // Cancel any active requests
		{
			albumArtRequest.cancel();
			albumArtRequest = null;
		}
		if(lyricsRequest != null) // Cancel any active requests
		{
			lyricsRequest.cancel();
			lyricsRequest = null;
		}
		trackIndex = incIndex;
		this.openTrack();
	}
	
	public final void nextTrack()
	{
		int incIndex = trackIndex;
		// Going forward from the last track wraps around to the first.
		if((incIndex + 1) > (trackList.size() - 1)) // circular shift
			incIndex = 0;
		else
			incIndex++;
		if(albumArtRequest != null) // Cancel any active requests
		{
			albumArtRequest.cancel();
			albumArtRequest = null;
		}
		if(lyricsRequest != null) // Cancel any active requests
		{
			lyricsRequest.cancel();
			lyricsRequest = null;
		}
		trackIndex = incIndex;
		this.openTrack();
	}	

	/**
	 * Notifies the ad fields
	 *
	 */
	public final void clearAdFields()
	{
		notifyChanged("ad.isready"); 
		notifyChanged("ad.istext"); 
		notifyChanged("ad.text");
		notifyChanged("ad.isimage");
		notifyChanged("ad.image");
		notifyChanged("ad.image.width");
		notifyChanged("ad.image.height");
	}
	
	private void startAdTimers()
	{		
		adInfo = null;
		clearAdFields();

		// Reschedule ad for fetching
		if(this.adFetchTask != null)
			this.adFetchTask.cancel();
		if(this.adWipeTask != null)
			this.adWipeTask.cancel();
		// A cancelled TimerTask cannot be scheduled again, so new task objects are created on
		// every restart.
		this.adFetchTask = new AdFetchTask(this);
		this.adWipeTask = new AdWipeTask(this);

		// Cancel any pending adRequest
		if (this.adRequest != null)
			this.adRequest.cancel();
		this.timer.schedule(this.adFetchTask, AppManager.settings().getLong("ads.fetch.delay"));
	}
	

	//
	// ParamMap methods
	//
	public final Object lookupValue(String name)
	{
		if("track.name".equals(name))
		{
			return LyricsTask.reverseRtlWords(currentTrack.title);
		}
		else if("track.album".equals(name))
		{
			return LyricsTask.reverseRtlWords(currentTrack.album);
		}
		else if("track.artist".equals(name))
		{
			return LyricsTask.reverseRtlWords(currentTrack.artist);
		}
		else if("track.progress".equals(name))
		{
			return "" + progress;
		}
		else if("station.name".equals(name))
		{
			return null;
		}
		else if("lyrics.status".equals(name))
		{
			// A pending request takes priority. Whether a lyrics timer exists decides between
			// searching for new lyrics and updating existing ones.
			if(lyricsRequest != null)
			{
				if(lyricsTask == null)
					return "searching for lyrics...";
				else
					return "updating lyrics...";
			}
			else if(lyricLineIndex == -1 && lyricsTask == null) // skipped or hit the end
				return UiHelper.getString("lyrics.no.lyrics");
			else if(lyricLineIndex == -1) // waiting for first line
				return UiHelper.getString("lyrics.loading");
			else
				return null;
		}
		else if("lyrics.topline".equals(name))
		{
			if(lyrics != null && lyrics.lines != null
					&& lyricLineIndex >= 0 && lyricLineIndex < lyrics.lines.length)
				return lyrics.lines[lyricLineIndex][1];
			else
				return null;
		}
		else if("lyrics.bottomline".equals(name))
		{
			if(lyrics != null && lyrics.lines != null
					&& lyricBottomIndex >= 0 && lyricBottomIndex < lyrics.lines.length)
				return lyrics.lines[lyricBottomIndex][1];
			else
				return null;
		}
		else if("album.art".equals(name))
		{
			// When there is no track or no fetched art, the default image is shown, and the size
			// fields are refreshed to match.
			if(currentTrack == null || albumArt == null) // return the default album art
			{
				notifyChanged("imageWidth");
				notifyChanged("imageHeight");
				return defaultAlbumArt;
			}
			else
			{
				notifyChanged("imageWidth");
				notifyChanged("imageHeight");
				return albumArt;
			}
		}
		else if("imageWidth".equals(name))
		{
			return (currentTrack == null || albumArt == null ?
					Integer.toString(defaultAlbumArt.getWidth()) : Integer.toString(albumArt.getWidth()));
		}
		else if("imageHeight".equals(name))
		{
			return (currentTrack == null || albumArt == null ?
					Integer.toString(defaultAlbumArt.getHeight()) : Integer.toString(albumArt.getHeight()));
		}
		else if("youtube.enabled".equals(name))
			return "" + AppManager.settings().getBoolean("youtube.enabled");
		else if("translation.enabled".equals(name))
			return "" + AppManager.settings().getBoolean("translation.enabled");
		else if("status.enabled".equals(name))
			return "false"; // Permanently disable this
		else if("ads.enabled".equals(name))
			return "" + AppManager.settings().getBoolean("ads.enabled");

		// Ad fields
		else if("ad.isready".equals(name))
		{
			return "" + (this.adInfo != null);
		}
		else if("ad.istext".equals(name))
		{
			return "" + (this.adInfo != null && this.adInfo.text != null);
		}
		else if("ad.text".equals(name))
		{
			return (this.adInfo == null ? "" : this.adInfo.text);
		}
		else if("ad.isimage".equals(name))
		{
			return "" + (this.adInfo != null && this.adInfo.image != null);
		}
		else if("ad.image".equals(name))
		{
			return (this.adInfo == null ? null : this.adInfo.image);
		}
		else if("ad.image.width".equals(name))
		{
			return (this.adInfo != null && this.adInfo.image != null ? "" + this.adInfo.image.getWidth() : "0");
		}
		else if("ad.image.height".equals(name))
		{
			return (this.adInfo != null && this.adInfo.image != null ? "" + this.adInfo.image.getHeight() : "0");
		}

		// playback
		else if("video.url".equals(name))
			return this.videoUrl;
		else if("player.status".equals(name))
			return this.playerStatus;
		else
			return null;
	}
	
	public final void setProgress(float progress) 
	{ 
		this.progress = progress;
		notifyChanged("track.progress");
	}
	
	public final void togglePlayback()
	{
		if(player == null)
			return;
		if(player.getState() == Player.STARTED)
		{
			try 
			{
				player.stop();
			} 
			catch (MediaException e1) 
			{
				return;
			}
		}
		else if(player.getState() == Player.PREFETCHED || 
				player.getState() == Player.REALIZED)
		{
			try 
			{
				player.start();
				// Resetting the indices after a restart lets updateLyricLine find the line for the
				// current position again.
				lyricLineIndex = -1;
				lyricBottomIndex = -1;
				updateLyricLine();
			} 
			catch (MediaException e1) 
			{
				return;
			}			
		}
	}
	
	public final void resumePlayback()
	{
		if(player == null)
			return;
		if(player.getState() == Player.PREFETCHED || 
				player.getState() == Player.REALIZED)
		{
			try 
			{
				player.start();
			} 
			catch (MediaException e1) 
			{
				return;
			}			
		}		
	}
	
	public final void pausePlayback()
	{
		if(player == null)
			return;
		if(player.getState() == Player.STARTED)
		{
			try 
			{
				player.stop();
			} 
			catch (MediaException e1) 
			{
				return;
			}
		}		
	}

	public final void volumeUp()
	{
		if(volumeControl != null)
			volume = volumeControl.setLevel(volume + volumeStep);
	}
	
	public final void volumeDown()
	{
		if(volumeControl != null)
			volume = volumeControl.setLevel(volume - volumeStep);
	}
	
	public final int getVolume()
	{
		return this.volume;
	}
	
	public final void advanceTimedLyrics()
	{
		if (!timingMode)
			return;

		// Increase Display Counters
		if (lyrics != null && lyrics.lines != null && lyrics.lines.length > 0)
		{
			if (lyricLineIndex >= 0 && lyricLineIndex < lyrics.lines.length - 1 && player != null)
			{
				long currentTime = player.getMediaTime();
				if ( currentTime != -1)
				{
					currentTime = currentTime /1000;
					// When the user advances in timing mode, the current playback time in
					// milliseconds becomes the start time of the line being moved to.
					timingLines[lyricLineIndex + 1][0] = new Long (currentTime);
				}
			}
			if (lyricLineIndex < lyrics.lines.length - 1)
			{
				lyricLineIndex++;
				notifyChanged("lyrics.status");
				notifyChanged("lyrics.topline");
				if(lyricLineIndex == (lyrics.lines.length - 1) && timingMode)
				{
					System.gc();
					new TimingSaveThread(this).start();				
				}
			}
			
			// The bottom line moves together with the top line. When it reaches the last line it
			// is cleared to -1 so only the top line is shown.
			if (lyricBottomIndex != -1 && lyricBottomIndex < lyrics.lines.length - 1)
			{
				lyricBottomIndex++;
				notifyChanged("lyrics.bottomline");
			}
			else if (lyricBottomIndex == (lyrics.lines.length - 1))
			{
				lyricBottomIndex  = -1;
				notifyChanged("lyrics.bottomline");
			}
		}
		AppManager.flush();
	}	

	public final void resyncLyrics()
	{
		if(lyrics == null || lyrics.lines == null || lyrics.lines.length == 0)
		{
			UiHelper.showMessage(UiHelper.getString("cannot_resync_nolyrics"));
			return;
		}
		else if(lyrics.lockState < 0)
		{
			UiHelper.showMessage(UiHelper.getString("cannot_resync_locked"));
			return;
		}
		
		// Cancel the lyrics timer
		if(lyricsTask != null)
		{
			lyricsTask.cancel();
			lyricsTask = null;
		}
		
		if(player != null)
		{
			try
			{
				player.setMediaTime(0L);
			}
			catch (MediaException e) 
			{
				UiHelper.showMessage(UiHelper.getString("unable_to_start_timing") + " " + e);
				return;
			}
			// Resync starts again from time 0 with a fresh timing array. The first line is fixed
			// at 0, just as when entering timing mode.
			timingLines = new Object[lyrics.lines.length][];
			for(int i = 0; i < lyrics.lines.length; i++)
			{
				timingLines[i] = new Object[lyrics.lines[i].length];
				System.arraycopy(lyrics.lines[i], 0, timingLines[i], 0, lyrics.lines[i].length);
			}
			timingLines[0][0] = new Long(0);
			
			timingMode = true; 
			lyricLineIndex = 0;
			lyricBottomIndex = 1;			
			notifyChanged("lyrics.status");
			notifyChanged("lyrics.topline");
			notifyChanged("lyrics.bottomline");
			UiHelper.showMessage(UiHelper.getString("lyrics.add.timing"));
		}
	}
	
	public final void playerUpdate(Player p, String ev, Object obj) 
	{

			this.playerStatus = ev;
			if(obj != null)
				playerStatus = playerStatus + " data:" + obj;
			notifyChanged("player.status");	
		
		
		// Automatically call next track if at end of media
		if(videoUrl == null && "endOfMedia".equals(ev))
		{
			nextTrack();
		}
	}
	
	public final void cancelTimers()
	{
		// Cancel the progress timer
		if(progressTask != null) 
		{
			progressTask.cancel();
			progressTask = null;
		}
		
		// Terminate the lyrics timers if active
		if(lyricsTask != null)
		{
			lyricsTask.cancel();
			lyricsTask = null;
		}
	}

	public final Lyrics getLyrics() 
	{
		return this.lyrics;
	}
	
	public final void setLyricsQuery(String query) 
	{
		if(query == null)
		{
			this.lyricsQuery = null;
			// Clearing the query goes back to the cached default lyrics when there are any.
			// Otherwise a new default search is started.
			this.lyrics = AppManager.cachedLyrics(currentTrack.artist, currentTrack.title);
		}
		else
		{
			this.lyricsQuery = query;
			this.lyrics = null;
		}
		// In the case of a cache hit, just force a reload of lyrics
		if(this.lyrics != null)
		{
			restartLyricsTimer();
			notifyChanged("lyrics.status");
			notifyChanged("lyrics.topline");
			notifyChanged("lyrics.bottomline");
		}
		// Otherwise, just request a new batch of lyrics
		else
		{
			lyricsRequest = new LyricsTask(currentTrack, this.lyricsQuery);
			TaskRunner.execute(lyricsRequest, this);
			notifyChanged("lyrics.status");
			notifyChanged("lyrics.topline");
			notifyChanged("lyrics.bottomline");
		}
		AppManager.flush();
	}
	
	public final AdInfo getAdInfo()
	{
		return this.adInfo;
	}
	
	//
	// Private methods
	//
	
	/**
	 * Reschedule the position of the lyrics timer relative to the next line.
	 */
	private synchronized void scheduleLyricLine() 
	{
		// Ensure the player hasn't been closed before proceeding
		long t;
		// -1 means the time is unknown, for example after the player was closed. Scheduling
		// against it would give a meaningless delay.
		if((t = getMediaTime()) == -1)
			return;
		
		// Schedule a lyrics timer
		t = t / 1000;
		// The bottom line is the next line to show. Its start time is what the lyrics timer waits
		// for, so with no bottom line nothing is scheduled.
		if (lyricBottomIndex != -1 && lyricBottomIndex <= lyrics.lines.length - 1) 
		{
			// shedule lyrics update
			if (lyricsTask != null)
				lyricsTask.cancel();
			// Both values are in milliseconds. For example, if the next line starts at 42000 and
			// the media time is 40500000 µs (so t = 40500), the timer fires in 1500 ms. A negative
			// delay means playback moved back before the next line, so the indices are rebuilt
			// from scratch.
			long clockDelay = ((Long) lyrics.lines[lyricBottomIndex][0]).longValue() - t;
			// make sure the song didn't jump back, reset everything and return
			if(clockDelay < 0) 
			{
				lyricLineIndex = -1;
				lyricBottomIndex = -1;
				updateLyricLine();
				return;
			}
			lyricsTask = new LyricsTimerTask(this);
			this.timer.schedule(lyricsTask, clockDelay);
		}
	}
	
	//
	// Background Task handler methods
	//
	public final void onEvent(TaskEvent te) 
	{	
		// Success
		if (te.getType() == 100) 
		{
			if (te.getPayload() instanceof AlbumArtTask) 
			{
				AlbumArtTask art = (AlbumArtTask) te.getPayload();
				Track track = art.getTrack();
				byte[] imageData = art.getImageData();
				if (track == null || imageData == null || imageData.length <= 0)
					return;
				// Tasks are compared by identity, so only the most recent album art request can
				// update the display.
				if (art != this.albumArtRequest) // Discard any late or duplicate albumArt objects
				{
					return;
				}
				albumArtRequest = null;
				// The track may have changed since the request started. Art for an earlier track
				// is dropped without touching the display.
				if (track == this.currentTrack)
				{
					this.albumArt = AppManager.albumArt(this.currentTrack.artist, this.currentTrack.album);
					notifyChanged("album.art");
					AppManager.flush();
				}
			} else if (te.getPayload() instanceof LyricsTask) 
			{
				LyricsTask task = (LyricsTask) te.getPayload();

				// discard late lyrics
				if (lyricsRequest != null && task != lyricsRequest)
					return;
				Lyrics newLyrics = task.getLyrics();
				String useLang = task.getLang();
				
				// no lyrics returned for current track
				if(newLyrics == null)
				{
					notifyChanged("lyrics.status");
					AppManager.flush();
					return;
				}
				
				Track track = this.currentTrack;
				
				// BLOCKED SONG
				if (newLyrics.status < 0)
				{
					switch(newLyrics.status)
					{
						case -100:
							UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_artist"));
							break;
						case -101:
							UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_song"));
							break;
						case -102:
							UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_song"));
							break;
						case -1:
								UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_editor"));
								break;
						case -2:
								UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_publisher"));
								break;
						case -103:
								UiHelper.showMessage(UiHelper.getString("lyrics.lock.blocked_song"));
								break;
						// Trial expiration alert
						case -104:
								UiHelper.showMessage(UiHelper.getString("lyrics.lock.trial_expired"));
								break;
					}
					EventLog.log("lyrics", track.artist+"_"+track.title+"_lyrics");
					// Locked lyrics are never cached or displayed. The request is cleared so the
					// status text stops saying it is searching.
					lyricsRequest = null;
					clearLyricsState();
					return; // DO NOT CACHE IF LOCKED				
				}

				// WE ARE OK TO REQUEST NEW LYRICS HERE
				lyricsRequest = null; 

				// reject empty lyrics
				if (newLyrics.lines == null 
						|| newLyrics.lines == null
						|| newLyrics.lines.length == 0) 
				{
					// user requested a search by language
					if(useLang != null)
						UiHelper.showMessage(UiHelper.getString("lyrics.no.lyrics_lang"));
				} 
				else if (lyrics == null) 
				{
					// Results for a specific language are kept out of the cache, so the cached
					// entry for this artist and title stays the default lyrics.
					if(useLang == null) // Exclude per-lang queries from cache
						AppManager.cacheLyrics(task.getRawData(), track.artist, track.title, newLyrics);
					lyrics = newLyrics;
					restartLyricsTimer();
				} 
				else if (newLyrics.version > lyrics.version) // newer from server
				{
					if(useLang == null) // Exclude per-lang queries from cache
						AppManager.cacheLyrics(task.getRawData(), track.artist, track.title, newLyrics);
					lyrics = newLyrics;
					restartLyricsTimer();
				} 
				// Force a re-init even if version is the same
				else if(useLang != null)
				{
					lyrics = newLyrics;
					restartLyricsTimer();
				}
				notifyChanged("lyrics.status");
				AppManager.flush();
			}
			else if(te.getPayload() instanceof AdRequest)
			{
				// This may be null when no ad was returned. The pixel prefetch is guarded by the
				// catch, and the wipe timer is only scheduled for a real ad.
				this.adInfo = ((AdRequest)te.getPayload()).getAdInfo();
				// Pre-fetch all tracking pixels
				try
				{
					if(this.adInfo.trackingUrls != null)
					{
						Enumeration enu = this.adInfo.trackingUrls.elements();
						String url;
						while(enu.hasMoreElements())
						{
							HttpRequest.prefetch(url = (String)enu.nextElement());
						}
					}
				}
				catch(Exception e) {}
				clearAdFields(); // erase current info
				this.adRequest = null;
				// If there is an ad, go ahead and start the timer
				if(this.adInfo != null)
					timer.schedule(adWipeTask, AppManager.settings().getLong("ads.wipe.delay"));
			}
		// Error
		} 
		else if (te.getType() == 200) 
		{
			if(te.getPayload() instanceof LyricsTask)
			{
				Throwable t;
				if((t = te.getError()) != null) 
					UiHelper.showMessage(UiHelper.getString("lyrics_error") + ": " + t);
				// paranoid & lyrics still running (user not skipped track)
				if(lyricsRequest != null) 
				{
					lyricsRequest = null;
					notifyChanged("lyrics.topline");
					notifyChanged("lyrics.status");
					AppManager.flush();
				}
			}
			if (te.getPayload() instanceof AlbumArtTask) 
			{
				Throwable t;
				if((t = te.getError()) != null)
				{
					UiHelper.showMessage(UiHelper.getString("albumart_error") + ": " + t);
					AppManager.flush();
				}
			}
			else if(te.getPayload() instanceof AdRequest)
			{
				this.adRequest = null;
				// Schedule a new fetch thread
				startAdTimers();
			}
		} 
		// INTERRUPT
		else if (te.getType() == 300) 
		{
			if(te.getPayload() instanceof LyricsTask)
			{
				// Paranoia
				if(lyricsRequest != null) 
				{
					lyricsRequest = null;				
					notifyChanged("lyrics.topline");
					notifyChanged("lyrics.status");
					AppManager.flush();
				}
			}
			else if(te.getPayload() instanceof AdRequest)
			{
				this.adRequest = null;
				// Schedule a new fetch thread
				startAdTimers();
			}
		}
	}	

	//
	// Accessors for the timer tasks in this package
	//

	static Player playerOf(LyricsPlayer lp)
	{
		return lp.player;
	}

	/**
	 * Cancels any pending ad request and starts fetching a new ad for the current track
	 */
	static void fetchAd(LyricsPlayer lp)
	{
		// Only one ad request is kept at a time. A pending one is cancelled before a new one
		// starts.
		if(lp.adRequest != null)
			lp.adRequest.cancel();
		lp.adRequest = new AdRequest(lp.currentTrack);
		TaskRunner.execute(lp.adRequest, lp);
	}

	static void restartAdTimers(LyricsPlayer lp)
	{
		lp.startAdTimers();
	}

	/**
	 * This always clears the ad and returns null, whatever info is passed in.
	 */
	static AdInfo clearAdInfo(LyricsPlayer lp, AdInfo info)
	{
		lp.adInfo = null;
		return null;
	}

	static Object[][] timingLinesOf(LyricsPlayer lp)
	{
		return lp.timingLines;
	}

	static Track trackOf(LyricsPlayer lp)
	{
		return lp.currentTrack;
	}

	static String lyricsQueryOf(LyricsPlayer lp)
	{
		return lp.lyricsQuery;
	}
}
