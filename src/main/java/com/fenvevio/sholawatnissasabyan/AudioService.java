package com.fenvevio.sholawatnissasabyan;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with {@link #setPlaylist} on one MediaPlayer, for all the
 * screens of the app's process. The screens bind with the action
 * com.fenvevio.sholawatnissasabyan.audio.action.START, send the commands that the
 * action getters name with startService, and follow the broadcasts below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.fenvevio.sholawatnissasabyan.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The track a PLAY without TRACK_INDEX starts at */
	public int startIndex;

	/** Whether a PLAY intent that a bind carries starts playback */
	private boolean autoStart;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/** The track in the player, null while stopped */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** As the last command gave it; sent back with each state */
	private int playerType;
	/** False while the track in the player is an asset or a file of the audio cache */
	private boolean streaming;
	/** Bound as the screens bind it; tells which remote tracks are downloaded */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		if (autoStart && ACTION_PLAY.equals(intent.getAction()))
			onStartCommand(intent, 0, 0);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		else if (ACTION_PAUSE.equals(action) && isPlaying())
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
		}
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			load(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			load(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Resumes the paused track when it is the one asked for, else loads the track at index */
	private void play(int index)
	{
		if (playlist == null)
			return;
		if (isPaused() && AudioItem.areSame(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setPlaybackState(PlaybackState.Playing);
		}
		else
			load(index);
	}

	/** Prepares the track at index of the playlist (stops when there is none); onPrepared starts it */
	private void load(int index)
	{
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		if (currentItem == null)
		{
			setPlaybackState(PlaybackState.Stopped);
			return;
		}
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			String cachedFile = cachedFile(currentItem);
			streaming = !currentItem.isAsset() && cachedFile == null;
			if (currentItem.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				player.setDataSource(streaming ? currentItem.uri : cachedFile);
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			fail();
		}
	}

	/** The file that the audio cache holds for a downloaded remote track, else null */
	private String cachedFile(AudioItem item)
	{
		if (cacheService == null || !cacheService.isDownloaded(item.uri))
			return null;
		String path = cacheService.getPath(item.uri);
		return new File(path).exists() ? path : null;
	}

	private void stop()
	{
		release();
		currentItem = null;
		setPlaybackState(PlaybackState.Stopped);
	}

	/** Stops, then tells the screens that the current track can't be played */
	private void fail()
	{
		String message = getString(R.string.audio_error_playing, nowPlayingText);
		stop();
		sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/** Moves on as the playlist's repeat mode and shuffle order say */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		if (playlist.getCurrentIndex() == -1)
			stop();
		else
			load(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The playlist that the next PLAY's TRACK_INDEX refers to; what plays goes on playing */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	/** True while a track is in the player (preparing, playing or paused) */
	public boolean isActive()
	{
		return playbackState != PlaybackState.Stopped;
	}

	/** The current track's title, else its uri */
	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** @return ms, -1 when unknown */
	public int getDuration()
	{
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/** @return ms, -1 when unknown */
	public int getPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	/** True while the track in the player plays from its URL */
	public boolean isStreaming()
	{
		return currentItem != null && streaming;
	}

	/** Seeks the playing or paused track to ms */
	public void seekTo(int ms)
	{
		if (isPlaying() || isPaused())
		{
			player.seekTo(ms);
			sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}
