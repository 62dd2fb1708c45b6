/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback from a bar of controls:
 * play, pause, previous, next, shuffle, repeat and a seek bar. Control works by sending start
 * intents to a bound AudioService, and the screen follows that service through broadcast
 * receivers. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded and refreshed by Audio344493_PlaylistManager, which answers with broadcasts that replace
 * the playlist field and hand it to the service. onStart binds the player and cache services and
 * registers four receivers, and onStop undoes all of this after saving the playlist. When the
 * cache service connects, a background PlaylistCacheSyncTask brings each track's cache state in
 * line with the player. The context menu shows track metadata in managed dialogs, shares a track,
 * or sets it as a ringtone, notification or alarm sound after the write-settings and storage
 * permissions are granted.
 */
package com.fenvevio.sholawatnissasabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main interface for the Audio / Podcasts option, showing a list of tracks that
 * can be played, and function controls.
 */

@SuppressWarnings("deprecation")
public class Audio344493 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {

	private static boolean defaultFlag = true;

	// This handles logic that will tell whether the parent activity for this activity is reachable
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Index of the station used for the generic share text
	int stationIndex = -1;

	// Menu group constants for context menu
	private static final int MENU_ITEM_RINGTONE = 1;
	/**
	 * Groups 1 to 3 also serve as the request codes passed to ActivityCompat.requestPermissions,
	 * so onRequestPermissionsResult can tell from the code alone which sound type to set. Group 6
	 * is added for each item that has an AudioItem.
	 */
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;

	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, where each acts on the playlist index
	 * carried as the menu item's id.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 11;                            // download and play
	private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_SOLO = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_DOWNLOAD_HIGHER_PRIORITY = 18;
	private static final int MENU_ITEM_DELETE_CACHE = 19;

	// These fields store context menu information to be used if the user needs to be granted permission to the storage
	// device, for example if a ringtone needs to be saved to external storage to be set as the default ringtone
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in both fields means no permission flow is pending. onActivityResult resumes
	 * the storage request only when both differ from -1, and every path that ends a flow sets both
	 * back to -1.
	 */
	private int pendingRequestArg = -1;

	// Code to send to startActivityForResult() when a WRITE_SETTINGS permission request is displayed. The same
	// code will be passed to the callback onActivityResult().
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Possible values for the track info dialog
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * These ids are passed to showDialog. onCreateDialog builds the dialog once, and
	 * onPrepareDialog fills it or starts the metadata fetch each time it is shown.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	// The default play mode will be stream, because cache may not be available
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * The action of the bind intent sent to AudioService in onStart.
	 */
	private static final String ACTION_START = "com.fenvevio.sholawatnissasabyan.audio.action.START";

	private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
	private static final String PLAYER_STATE_PREFERENCE = "playerState";
	/**
	 * The file name given to the playlist manager for loading, saving and expanding, so all three
	 * work on the same file.
	 */
	private static final String CURRENT_PLAYLIST_FILENAME = "Audio344493_playlist.json";
	/**
	 * Selected in the cache service as soon as it connects, before the sync task reads any cache
	 * items.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio344493_cache.dat";

	// The recycler view
	protected RecyclerView recyclerView;
	/**
	 * Scrolls to the saved "listIndex" in refreshPlaylistAdapter and supplies the first fully
	 * visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Nearly every use checks it for
	 * null, because the binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * serviceBound becomes true only when the connection arrives. serviceBindingPending covers the
	 * gap between bindService and that callback, so onStart does not bind twice and onStop still
	 * unbinds a request that never connected.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBindingPending = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, track 0 is played once the playlist and the service are both ready, either on
	 * connection or in refreshPlaylistAdapter. onCreate clears it.
	 */
	private boolean pendingStart;

	private boolean needRefreshAction;				// whether to show the refresh option
	private boolean progressPending;				// whether to show the progress animation for the refresh option
	private boolean playlistExpandable;				// whether the playlist can be expanded (refreshed)
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when that item is removed. While
	 * it is null, startRefreshAnimation only sets progressPending.
	 */
	private MenuItem refreshMenuItem;

	// Context menu option settings
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * Read in onCreateOptionsMenu: when true the share action is forced to show on the toolbar,
	 * and when false it is removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Replaced as a whole by loaded or expanded playlists. After onServiceConnected or
	 * syncServicePlaylist the service may hold this same object, so changes to its index or modes
	 * can reach the player.
	 */
	private Playlist playlist;
	private CacheStore cacheStore;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;                                    // maintain a reference to status text
	private boolean blinkOn = false;                            // controls whether the current time is drawn or not
	/**
	 * A single Toast is reused by showToast, so a quick run of mode changes replaces the text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Overwritten in applyToolbarColors. This initial value stays only when no toolbar theme
	 * attribute resolves and no swatch color has arrived.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Taken from the toolbar swatch and used as the background of the player control bar.
	 */
	private int toolbarBackgroundColor;

	// Handler used to post track info dialog updates
	private final Handler handler = new Handler();

	/**
	 * Read from the default display in onCreate and left at -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Created each time the cache service connects and cancelled in onStop, so a sync started in
	 * one visible period does not carry into the next.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Runs on each connection to AudioService. It takes the service object, refreshes the seek
	 * bar, reconciles the activity's playlist with the service's, then honours pendingStart and
	 * refreshes the mode icons.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioService, so any other binder fails on the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBarState();

			// When the service is paused on this playlist, the current time blinks, just as it
			// does when a Paused broadcast arrives.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist with the same tracks, the activity
			// adopts that object so the index and state match the player. If the service holds
			// nothing, it receives this playlist. If it holds a different non-empty playlist,
			// neither side changes and the service keeps playing its own list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A start that was requested before the service connected plays the first track
				// once, and the flag is cleared so a later reconnection does not replay it.
				if (pendingStart) {
					playTrackAt(0);
					pendingStart = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Takes the cache service, points it at this screen's cache file and starts a sync task. On
	 * disconnect, cacheStore is cleared with the flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);

			// Bring the tracks' cache states in line with the player
			cacheSyncTask = new PlaylistCacheSyncTask();
			// The task reads this activity's fields from a background thread, so the reference
			// must be set before execute.
			cacheSyncTask.activity = Audio344493.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Called repeatedly by BlinkController. Each call flips blinkOn, so calls alternate
			// between showing and hiding the current time.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and the time label to the service's position, then posts itself again
	 * after 1000 ms only while the service is playing. The loop therefore ends on its own at pause
	 * or stop, and updateSeekBarState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// ListView.INVALID_POSITION (-1) is used as the service's "no position" value,
					// and the label then reads "0:00".
					if (currentPosition != ListView.INVALID_POSITION) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");

					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Overridden methods from base class
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio344493_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Inflates the control bar, wires the buttons and the recycler, restores dialog, title and
	 * refresh-action state from the bundle, then builds or requests the playlist and applies theme
	 * colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio344493_activity_title);

		// Inflate the player controls shown at the bottom of the screen
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the control layout only when the content layout contains it. If
		// inflation yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// a replacement id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// These lookups run only when the field is still null, and every button is optional, so
		// layouts without some controls still work.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// This is set to true because the size of the recycler view will not change in response to changes in
		// content, which should allow for some optimizations
		recyclerView.setHasFixedSize(true);
		// This provides a stock layout for the items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet chosen. The theme index picks the app name used in the generic share
		// text.
		if (stationIndex == -1) {
			stationIndex = AppInfo.getThemeIndex(this);
		}

		// true if the track info dialog was showing or being prepared
		boolean trackInfoPending = false;
		// Restores the keys written by onSaveInstanceState. A key that is missing leaves a null
		// string, false or 0.
		if (savedInstanceState != null) {
			// Restore various settings
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means metadata was still being fetched, which counts as the
			// track info being pending even if the dialog flag was false.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title text is shown again at once, so the bar does not stay blank until the
			// service sends new text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Playback is never started automatically from onCreate.
		pendingStart = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made here.
		if (!Audio344493_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track type and file resource arrays. Expandable playlists go
			// through the manager, and all others are built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio344493_track_types, R.array.Audio344493_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist. If the track info dialog was showing or being prepared, any saved playlist
				// is loaded regardless of its age; otherwise a saved playlist is used only if it is less than a
				// day old.
				long freshnessAge = DateUtils.DAY_IN_MILLIS;
				// Passing 0 tells the manager any saved playlist will do.
				if (showingTrackInfo || trackInfoPending) freshnessAge = 0L;
				// With the default limit of DateUtils.DAY_IN_MILLIS (86,400,000 ms), a file saved
				// 25 hours ago is too old, but 0 accepts it while a track info dialog is being
				// restored.
				loadPlaylist(freshnessAge);
			} else {
				// A fixed playlist is built from the title, file, description and type arrays and
				// takes the saved shuffle and repeat modes, so no broadcast is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folderPath = "Audio344493/playlist_820158_245788_344493";
				expander = expander.withTracks(this, R.array.Audio344493_track_files, R.array.Audio344493_track_titles, R.array.Audio344493_track_descriptions, R.array.Audio344493_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh create the expandable flag is worked out here. On a re-create the
			// restored values are kept, so an open menu keeps its refresh action.
			if (savedInstanceState == null) {
				// Save the flag to indicate that this playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio344493_track_types, R.array.Audio344493_track_files);
				needRefreshAction = playlistExpandable;                // force display of the Refresh action
			}
			// The refresh spinner is shown if the manager is still expanding.
			if (Audio344493_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// If the phone's volume buttons are pressed, the volume should adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad banner is loaded into the content ad area, and onDelayedAdLoad repeats this
		// later.
		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adViewLayout);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only when a display is returned, otherwise displayRotation
		// stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the default foreground background color
		applyToolbarColors(-1);

	}

	/**
	 * A swatchForegroundColor of -1 means the accent is taken from the toolbar theme's control
	 * color. Any other value is used as the accent directly.
	 */
	private void applyToolbarColors(int swatchForegroundColor) {
		// Based on the Toolbar icon color, create a related accent (highlight, enabled) color and secondary (dimmed) color, and
		// apply these to the colors of the player controls
		if (swatchForegroundColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getControlColor(
						ThemeUtils.getToolbarColor(this, toolbarTheme));
			}
		} else {
			accentColor = swatchForegroundColor;
		}

		// The secondary color equals the accent unless a toolbar theme exists to derive a dimmer
		// one.
		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getToolbarColor(this, toolbarTheme),
					accentColor
			);
		}

		ImageView imageView;
		TextView textView;

		// Play, pause, previous, next and both time labels use the accent. Shuffle and repeat
		// start in the secondary color and are lit by updateShuffleIcon and updateRepeatIcon when
		// their modes are on.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
	}

	/**
	 * A background of -1 means the swatch gave none, so the bar keeps its color but the foreground
	 * colors are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// Use the toolbar background color as the background color for the player controls
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventTag() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Re-reads the player type, binds both services, registers receivers only if they are not
	 * registered already, and refreshes the seek bar. onStop reverses each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindingPending) {
			// Marked before bindService so a second onStart, or playTrackAt, does not bind again
			// while the connection is still pending.
			serviceBindingPending = true;
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			// This extra is sent with 0, the same value the play button sends.
			intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, Service.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheServiceBound) {
			// The cache service is bound on every start, which is why onStop always unbinds it.
			Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Service.BIND_AUTO_CREATE);
		}

		// Each receiver field is set back to null in onStop, and these null checks stop a double
		// registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.ERROR");
			// Only broadcasts that carry one of these actions and the default category are
			// delivered here.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// SetRingtoneReceiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Receives the load, save, expand and error results of requests sent by loadPlaylist,
		// savePlaylist and expandPlaylist.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the position of the SeekBar
		updateSeekBarState();
	}

	/**
	 * When the user returns to a stopped activity with an expandable playlist, a status of
	 * EXPANDED starts a new expansion and SAVED reloads the file, refreshing it if it is over 24
	 * hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus = Audio344493_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load the playlist, refreshing it if it is older than 24 hours
				loadPlaylist(DateUtils.DAY_IN_MILLIS);            // maximum age is 24 hours
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list position, current track and player state are written on every pause, so they
	 * survive even if the process is killed after this point.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		// The activity is not being stopped for a configuration change
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adViewLayout);
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds both services, unregisters all four
	 * receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio344493_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();                    // save to JSON file

		// Cancelling stops the loop in doInBackground and blocks onPostExecute from touching the
		// views.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound || serviceBindingPending) {
			// This runs even if the connection never arrived, because serviceBindingPending covers
			// a bind that is still in flight.
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindingPending = false;
		}

		// onStart binds the cache every time, so it is unbound even before it has connected.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// updateSeekBarState and setTrackTitle look these views up again. While seekBar is null, a
		// pending progressUpdater run does nothing and does not post itself again.
		trackTitleView = null;
		seekBar = null;
		// Blinking starts again when the service connects on the next start.
		stopBlinking();

		// The menu spinner is dropped, and progressPending is cleared so it does not reappear on
		// the next menu build.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A metadata task still running would call showTrackInfo on a destroyed activity, so it is
		// cancelled here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Clean up references from the activity to the audioService, which should allow the activity to be
		// garbage collected.
		audioService = null;
	}

	/**
	 * Called before a configuration change tears down the activity, so the flag marks that case
	 * until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;        // activity is going to be stopped due to a configuration change
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate, and the names must match exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember the flags that indicate if the track info dialog is showing, and if downloading
		// track info.
		if (pendingTrackItem != null) {
			// Only a non-null item is written, and onCreate treats its presence as a fetch that
			// was still running.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scrolling position of the track information text (if it's being shown)
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is taken from the live view only while the dialog is showing.
			// Otherwise the key is omitted and onCreate falls back to 0.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();        // actual vertical scroll position
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Remember the fields that are needed to supply track information data when this activity instance is recreated
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Remember the progress and refresh action settings
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		// This lets a re-created activity keep the refresh action and its spinner before the
		// manager replies.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Remember the last text displayed in the TextView control for the track title
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Asks the playlist manager service to expand (refresh) the playlist.
	private void expandPlaylist() {
		// Builds a playlist template from the folder and the current modes and stores it as the
		// manager's current playlist. It then starts the manager with the resource ids of the
		// tracks, and the reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344493_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folderPath = "Audio344493/playlist_820158_245788_344493";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The template is stored before startService, so it is already in place when the service
		// handles the intent.
		Audio344493_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344493_track_files);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344493_track_titles);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344493_track_descriptions);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344493_track_types);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		// The manager is asked to save the playlist after expanding it, under
		// CURRENT_PLAYLIST_FILENAME.
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the menu is not built yet, this only sets progressPending, and onCreateOptionsMenu
		// starts the spinner later.
		startRefreshAnimation();        // starts the animation for the refresh action
	}

	/**
	 * Sets the current playlist on the recycler view adapter and restores the
	 * saved list position.
	 */
	private void refreshPlaylistAdapter() {
		// Called after every playlist change. The first call creates the adapter, and later calls
		// swap the playlist into the same adapter.
		if (recyclerView == null) return;

		// The activity passes itself as the click and context-menu listener, so onItemClick and
		// onCreateContextMenu receive adapter positions.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344493));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Reads the row saved by savePlaybackState from the activity-private preferences, and
			// defaults to row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending start plays track 0 only if the service is preparing, or is paused on a
		// different playlist. In every other case the flag is simply cleared.
		if (pendingStart) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}

				pendingStart = false;
			}
		}
	}

	// ItemClickListener
	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions, such as RecyclerView's -1 for "no position", are ignored.
		if (itemPosition < 0) return;

		playTrackAt(itemPosition);
		getEventTag();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play intent for
	 * that index. If the service is not yet bound, the same intent is also used to bind it.
	 */
	private void playTrackAt(int trackPosition) {
		if (playlist != null)
			playlist.setCurrentIndex(trackPosition);

		AudioItem trackItem = null;

		// The item comes from the adapter, so trackPosition must be an adapter position that lines
		// up with the playlist index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = adapter.getItem(trackPosition);
		}

		// Without a connected service or a valid item nothing is sent, but the playlist's current
		// index has already moved.
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;        // queued playlist start index is zero based
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The track index is zero-based, so the first row is sent as 0.
			intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", trackPosition);        // track index is zero based

			startService(intent);

			// Avoid trouble with the last text remaining after the user starts selecting other stations or
			// podcasts
			trackTitleView = null;        // might need to call findViewById() to set to non-null value

			// The play intent already names the service class, so it is reused to bind. The seek
			// bar is refreshed only when the service is already bound; otherwise
			// onServiceConnected refreshes it.
			if (!serviceBound) {
				serviceBindingPending = true;
				bindService(intent, playerServiceConnection, Service.BIND_AUTO_CREATE);
			} else {
				// Update the position of the SeekBar
				updateSeekBarState();
			}
		}
	}

	/**
	 * Returns true if the playlist being played is the current playlist used in
	 * this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is connected and holds a playlist that isSameAs this one.
		// Broadcast handling and the prev and next buttons depend on this check.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private SharedPreferences getAudioPreferences() {
		// The shuffle and repeat modes live in this named file, shared across activities, while
		// the list position uses the activity-private getPreferences.
		return getSharedPreferences("com.fenvevio.sholawatnissasabyan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then saves it. A null or
	 * empty message, as the options menu sends, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// Save the repeat mode
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right away.
				preferencesEditor.commit();
			}
		}
		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local and service playlists, updates the icon, saves it and shows the
	 * toast if a message is given.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			// Switching to SHUFFLE shuffles the local playlist each time, and switching to
			// SEQUENTIAL leaves the order as it is.
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		// Also set the service's playlist mode, even if the playlist isn't the same.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// If just switched to Shuffle and the service's playlist does not have the same tracks as the one in
			// use here, make sure that it is shuffled.
			if (mode == Playlist.PlaylistMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				// The service's list is shuffled too when there is no local playlist or its tracks
				// differ. When the tracks match, it is left as it is.
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// Save the shuffle mode
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	// If not found, uses the repeat mode of the playlist or the audio service.
	private Playlist.RepeatMode getRepeatMode() {
		// Enum valueOf returns a constant or throws for an unknown stored name. The null fallback
		// is therefore reached only when getAudioPreferences returns null, and a missing key gives
		// OFF.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// No repeat mode has been set, so get repeat mode from the play
			// list, or the audio service itself, or use the default repeat
			// mode.
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// If not found, uses the playlist mode of the playlist or the audio service.
	private Playlist.PlaylistMode getShuffleMode() {
		// A missing key gives SEQUENTIAL. As in getRepeatMode, the null fallback depends on the
		// preferences object being null.
		Playlist.PlaylistMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		if (mode == null) {
			// No mode has been set, so get it from the playlist, the audio
			// service, or use the default.
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves data on the position in the list, the current track, and the
	 * current player state.
	 */
	private void savePlaybackState() {
		// The first fully visible row is saved, with -1 (no fully visible row) saved as 0. The
		// playlist's state and current index are saved only when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == ListView.INVALID_POSITION) {
				listIndex = 0;            // first row
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The enum name is stored so it can be turned back with valueOf.
						preferencesEditor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
						preferencesEditor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
					}

					preferencesEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, shows or removes share and refresh according to the flags, and lets
		// the base class finish the menu.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner can be attached. If a refresh began before the
		// menu existed, progressPending starts the spinner now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu items that match the saved modes each time the menu opens, since modes
		// can also change through the control buttons.
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL ticks "shuffle on".
				MenuItem subMenuItem = subMenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuItemID = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS choose their own items, and OFF or any other value
				// keeps repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuItemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemID = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						// Do nothing
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(subMenuItemID);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Returns true when handled here. Otherwise the base class decides.
		boolean consumed = false;
		switch (menuItem.getItemId()) {
			// This option always shows the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				// Save the current playback state, then expand the playlist
				savePlaybackState();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.share:
				// When the service is active, the text uses its now-playing text plus the current
				// URL. Otherwise it comes from the local current item. An empty result falls back
				// to "listening to" with the app name.
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningToText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					// If shareText is empty, use some generic text
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
				}

				// Only text/plain with EXTRA_TEXT is sent, and the system chooser picks the
				// target.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");                    // must set the type
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;

				break;

			// Repeat items act only when a playlist exists. Shuffle items below act even without
			// one.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			// consumed stays false here, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.stop:
				// The stop intent is sent only if the service is connected, but the item is
				// consumed either way.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		return consumed || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		// The track index is stored as each item's id, and the action as its group, so
		// onContextItemSelected reads both back from the MenuItem. Invalid indexes get no items.
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem audioItem = playlist.getItem(itemPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_ITEM_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item appears only on devices that report a phone type.
			if (contextRingtoneEnabled && hasTelephony()) {
				menu.add(MENU_ITEM_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (contextNotificationEnabled) {
				menu.add(MENU_ITEM_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (contextAlarmEnabled) {
				menu.add(MENU_ITEM_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(MENU_ITEM_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The id is the track index set in onCreateContextMenu. An id of -1 is passed straight to
		// the base class.
		int info = menuItem.getItemId();
		if (info == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean consumed = true;

		switch (menuItem.getGroupId()) {

			// The item is stored and the progress dialog is shown. onPrepareDialog for that dialog
			// starts the metadata fetch.
			case MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(info);
					if (audioItem != null) {
						audioItem.trackType.isLive();
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case MENU_ITEM_RINGTONE:
				if (contextRingtoneEnabled) {
					// Write-settings permission is needed first. If it is already granted, the
					// flow goes on to storage; otherwise the settings screen opens and
					// onActivityResult continues from there.
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_RINGTONE, info);

					} else {
						requestWriteSettingsPermission(MENU_ITEM_RINGTONE, info);
					}
				}
				break;

			case MENU_ITEM_NOTIFICATION_SOUND:
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_NOTIFICATION_SOUND, info);

					} else {
						requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_SOUND, info);
					}
				}
				break;

			case MENU_ITEM_ALARM_SOUND:
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_ALARM_SOUND, info);

					} else {
						requestWriteSettingsPermission(MENU_ITEM_ALARM_SOUND, info);
					}
				}
				break;

			// The text is built from the chosen track rather than the playing one, and the generic
			// text is used when it comes out empty.
			case MENU_ITEM_SHARE:
				if (contextShareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(info);
						if (audioItem != null) {

							// Build the "listening to" text
							String listeningToText = buildListeningToText(audioItem);

							if (listeningToText.length() == 0) {
								listeningToText = getString(R.string.listening_to,
										AppInfo.getAppName(this, stationIndex));
							}

							// Build a Share intent from the current playlist track
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");    // must set the type
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// With the cache service bound the call is direct; otherwise a DELETE intent starts
			// the service with the track URI.
			case MENU_ITEM_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(info);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Downloads and then plays. The AUTOPLAY flag returns in the cache service's
			// broadcast, and AudioCacheServiceReceiver then plays the matching track.
			case MENU_ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(info);
					// Live streams and items that are not downloadable are skipped without a
					// message.
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isLive()) {

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventTag();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Like the download above, but with autoplay off, so the finished download starts
			// nothing.
			case MENU_ITEM_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(info);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isLive()) {

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Sets the track's cached playback position to 0. If it is the service's current track
			// on this playlist, playback also seeks to 0, and the list is redrawn when anything
			// changed.
			case MENU_ITEM_DOWNLOAD_HIGHER_PRIORITY:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(info)) {

						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.uriAt(info), 0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {

						audioCacheService.setPlaybackPosition(playlist.uriAt(info), 0);
						needUpdate = true;
					}

					if (needUpdate) {
						// Update recycler view
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null)
							recyclerViewAdapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(info);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both play groups call the same playTrackAt.
			case MENU_ITEM_PLAY:
				playTrackAt(info);
				getEventTag();
				getActivityTitleForAnalytics();
				break;

			case MENU_ITEM_PLAY_SOLO:
				playTrackAt(info);
				getEventTag();
				getActivityTitleForAnalytics();
				break;

			// Pause is sent only when the service is playing this playlist and the chosen row is
			// its current track.
			case MENU_ITEM_PAUSE:
				boolean playingCurrentPlaylist = false;
				if (audioService != null && playlist != null) {
					playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(info);
				}
				if (playingCurrentPlaylist) {
					audioService.startIndex = 0;        // the startIndex field is zero-based
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_ITEM_STOP:
				playingCurrentPlaylist = false;
				if (audioService != null && playlist != null) {
					playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(info);
				}
				if (playingCurrentPlaylist) {
					audioService.startIndex = 0;        // the startIndex field is zero-based
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				consumed = false;
				break;
		}

		// The base class is asked only when no case here handled the group.
		boolean superResult = false;
		if (!consumed) {
			superResult = super.onContextItemSelected(menuItem);
		}

		return (consumed || superResult);
	}

	// Request permission to save a file that will be used as a ringtone.
	private void requestStoragePermission(int menuItemId, int info) {

		// Store this context menu information in case it's needed later.
		pendingRequestCode = menuItemId;
		// Kept so the dialog listener and onRequestPermissionsResult know which sound to set for
		// which track once permission is granted.
		pendingRequestArg = info;

		// When permission is missing, the rationale dialog is shown first if the system asks for
		// it; otherwise the request goes straight out with the menu group as its code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission has not been granted. If a user has previously denied the request, then display further
			// explanation of the need for the permission, and then again request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// OK sends the permission request, while Cancel or dismissal ends the flow and
				// clears the pending fields.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the menu group stored earlier, which
										// onRequestPermissionsResult maps back to a ringtone type.
										ActivityCompat.requestPermissions(Audio344493.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// reset the pendingRequestCode flag
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// A dismissal clears the pending request, just as the Cancel
								// button does.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});


			} else {
				// No explanation needed; request the permission. The result of the permission request is handled by a
				// callback, onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuItemId);            // the menu group is used as the request code
			}
		} else {
			// Permission has already been granted. Proceed with the action.

			switch (menuItemId) {
				// Permission is already held, so the sound is set at once through the matching
				// RingtoneManager type.
				case MENU_ITEM_RINGTONE:
					setRingtone(info, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_ITEM_NOTIFICATION_SOUND:
					setRingtone(info, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ITEM_ALARM_SOUND:
					setRingtone(info, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// reset the pendingRequestCode flag
			pendingRequestCode = -1;
			// Cleared once the action has been sent, so a later unrelated result finds nothing
			// pending.
			pendingRequestArg = -1;
		}
	}

	/**
	 * One listener serves both buttons, and its which argument tells OK from Cancel. The cancel
	 * listener handles back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();

	}

	/**
	 * Maps the request code (the menu group) to a RingtoneManager type and sets it for
	 * pendingRequestArg if the permission was granted. The pending fields are cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_RINGTONE:
				// grantResults can be empty when the request is interrupted, so its length is
				// checked before the first result is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_ITEM_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ITEM_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pendingRequestCode flag
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	// Asks the user to grant the permission to modify system settings.
	private void requestWriteSettingsPermission(int menuItemId, int info) {
		// Stored before the dialog is shown, because the result arrives much later in
		// onActivityResult.
		pendingRequestCode = menuItemId;
		pendingRequestArg = info;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package's write-settings
								// permission, and the return lands in onActivityResult with
								// WRITE_SETTINGS_REQUEST_CODE.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvevio.sholawatnissasabyan"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// reset the pendingRequestCode flag
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	// Settings.System.canWrite() is only checked on API 23 (Android 6.0) and later.
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so it returns true.
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	/**
	 * Called when a metadata task finishes. It clears the task references at once, then posts the
	 * dialog swap to the handler, so the dialogs change on the thread that created the handler,
	 * after the current callback returns.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The managed progress dialog is removed rather than dismissed, so it is not
					// restored later.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// With no result, or the empty result, only the item title is shown and the
					// server text is blank, which hides its section.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";

					} else {
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// For example, an item titled "Radio" with the song "Tune" gives
							// "Radio", two line separators, then "Tune".
							trackInfoTitle = audioItem.title + crlf + crlf + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline (online when serverStatus is non-zero),
						// current and unique listeners, peak, max and bitrate.
						trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								crlf +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								crlf +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								crlf +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								crlf +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Blank artist, album and year make onPrepareDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A new dialog starts at the top, and only a restored dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies these fields into the
					// inflated view.
					showDialog(TRACK_INFO_DIALOG);

					hasNewTrackInfo(audioItem.uri);
				}
			});
		}
	}

	// Utility function
	private boolean hasNewTrackInfo(String uri) {
		// True when the uri is non-null and differs from lastBadStreamUri. While lastBadStreamUri is null,
		// every non-null uri counts as changed.
		return (uri != null && !uri.equals(lastBadStreamUri));
	}

	// Clears the track information, so that nothing of an earlier track remains.
	static void resetTrackInfoState(Audio344493 activity) {
		// Empty strings, not null, so every section test, which checks length, treats the fields
		// as absent.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
		activity.trackInfoScrollY = 0;
	}

	// Shows the trackInfo* fields in the track info view; a section whose text is empty is hidden.
	static void updateTrackInfoViews(Audio344493 activity) {
		// Does nothing until onCreateDialog has inflated the view.
		View view = activity.trackInfoView;
		if (view == null) return;

		TextView textView = view.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ?
					activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
		}

		// Each row lists a section's heading, divider and text view, in the same order as texts.
		// For example, an empty trackInfoArtist hides all three artist views.
		int[][] sections = {
				{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		String[] texts = {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
				activity.trackInfoShoutcast, activity.trackInfoDescription};
		for (int i = 0; i < sections.length; i++) {
			boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int id : sections[i]) {
				View sectionView = view.findViewById(id);
				if (sectionView != null) sectionView.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			// Index 2 of each row is the text view, and it is cleared when hidden so old text does
			// not remain.
			textView = view.findViewById(sections[i][2]);
			if (textView != null) textView.setText(shown ? texts[i] : "");
		}
	}

	// Builds the options menu again, so that it matches the track info being shown.
	static void refreshTrackInfoMenu(Audio344493 activity) {
		// Asks the support library to rebuild the options menu, which runs onCreateOptionsMenu and
		// onPrepareOptionsMenu again.
		activity.supportInvalidateOptionsMenu();
	}

	// -- Dialogs

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs once per activity. Any other id goes to the base class.
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog, onSaveInstanceState and
				// updateTrackInfoViews can reach it.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps a later saved state from
								// reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// An indeterminate progress dialog is shown while metadata is fetched, and
				// cancelling it stops the task.
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and the dialog removed. A cancel with
						// no task leaves the dialog to close normally.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							// The progress dialog is managed by the activity, so remove it to properly close it.
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
		// progress dialog.
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// To close this dialog, click somewhere outside it, or press the Back button.
			case TRACK_INFO_DIALOG:
				// The view is filled only while the dialog is meant to show and has been inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}

					// Each section's heading, line and text are shown together when its field has
					// text, and hidden together when it does not. The same pattern repeats for
					// album, year, server text and description.
					View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) titleHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleHeading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) titleHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleHeading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) titleHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) titleHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleHeading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scrolling position, e.g. after the orientation of the device changed.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the text has its
							// height. It is restored only when a description is shown.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (titleHeading != null) titleHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// Copied to a local so the callbacks keep the item after the field is cleared.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams fetch stream metadata. Other tracks read tags from an asset or
					// a file.
					if (trackItem.trackType.isLive()) {
						// Live stream metadata is fetched again only when the uri differs from
						// lastBadStreamUri; otherwise the title alone is shown.
						boolean needUpdate = hasNewTrackInfo(trackItem.uri);
						// The fetch runs only when hasNewTrackInfo says the URI is new. Otherwise
						// showTrackInfo runs with the empty result, which shows just the title.
						if (needUpdate) {
							// There is new information to get. Restart that task.
							pendingTrackItem = trackItem;
							MetadataTask.Listener trackInfoCallback = new MetadataTask.Listener() {
								@Override
								public void onMetadataTaskCompleted(String uri, DownloadResult result) {
									showTrackInfo(trackItem, result);
								}
							};

							// The task is kept in trackInfoTask so cancelling the dialog, or
							// onDestroy, can stop it.
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackInfoCallback);

							trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute(trackItem.uri);
						} else {
							// Otherwise, just display the current track information
							showTrackInfo(trackItem, DownloadResult.empty());
						}
					} else {
						// Get information from a file

						pendingTrackItem = trackItem;
						MetadataTask.Listener fileCallback = new MetadataTask.Listener() {
							@Override
							public void onMetadataTaskCompleted(String uri, DownloadResult result) {
								showTrackInfo(trackItem, result);
							}
						};
						// An asset path is joined to the playlist folder when one is set. For
						// example, folder "f" and URI "a.mp3" open the asset "f/a.mp3".
						if (trackItem.isAsset()) {    // audio item has a relative path
							LocalMetadataTask localMetaDataTask = new LocalMetadataTask(fileCallback);
							trackInfoTask = localMetaDataTask;
							try {
								String trackUri = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !("".equals(folder))) {
									trackUri = folder + "/" + trackUri;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor. The catch below then shows the title only.
								localMetaDataTask.execute(getAssets().openFd(trackUri));

							} catch (IOException e) {
								// The task and pending item are cleared, and an empty result is
								// posted, so the progress dialog still closes.
								e.printStackTrace();

								trackInfoTask = null;        // clear the task
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(trackItem, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							// Any other URI is passed to the file metadata task as it stands.
							FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
							trackInfoTask = fileMetadataTask;
							fileMetadataTask.execute(trackItem.uri);
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next handler turn.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen, the flow continues to the storage permission if
		// write access was granted and a request is still pending. If access was refused, the
		// request is dropped.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestArg);
					}
				} else {

					// Reset the pendingRequestCode flag
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;            // true if showing track info dialog
	/**
	 * Non-null while metadata is being fetched. It is saved as a parcelable so a re-created
	 * activity can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Set in onCreateDialog. Null until the info dialog has been created once.
	 */
	private View trackInfoView;
	int trackInfoScrollY;                    // keeps track of the track information scroll position
	MetadataTask trackInfoTask;            // async task for getting track info

	// Saved and restored with the instance state; compared with a track's uri before fetching stream metadata.
	volatile String lastBadStreamUri;

	// Returns false only for devices without a phone radio.
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks storage, the playlist, the index and the track type in that order, with a toast for
	 * each failure. Only when all pass does it start SetRingtoneService with the item, folder and
	 * type.
	 */
	private void setRingtone(int info, int ringtoneType) {
		// The ringtone file is written to external storage, so it must be mounted.
		String state = Environment.getExternalStorageState();
		// The file is written to external storage, so an unmounted state refuses the request with
		// a toast that names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null, which shows the "could not get selected item"
				// toast.
				if (playlist.isValidIndex(info)) {
					item = playlist.getItem(info);
				}

				if (item != null) {
					// A live stream has no file to save, so it is refused.
					if (item.trackType.isLive()) {
						// Live streams can't be saved

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Without telephony only the ringtone type is refused. Notification and
						// alarm sounds still go ahead.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, its folder and the type, and
							// reports back through the broadcasts that SetRingtoneReceiver listens
							// for.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the label used in the error toasts. Any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String ringtoneTypeDescription;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeDescription = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeDescription = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeDescription = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeDescription;
	}

	/**
	 * Returns a "listening to" text for the given audio item.
	 *
	 * @param audioItem the audio item
	 * @return the "listening to" text for the supplied audio item
	 */
	private String buildListeningToText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" with only the parts present, then adds the URL for
		// web items. For example, title "Song", artist "A" and album "B" give "Song (A, B)". An
		// empty title falls back to the URI with no details, and a null item wraps an empty
		// string.
		String listeningToText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					String reference = trackTitle + " (";
					if (hasArtist) {
						reference += artist;
						if (hasAlbum) {
							reference += ", " + album;
						}
						if (hasYear) {
							reference += ", " + year;
						}
					} else if (hasAlbum) {
						reference += album;
						if (hasYear) {
							reference += ", " + year;
						}
					} else if (hasYear) {
						reference += year;
					}
					trackTitle = reference + ")";
				}

				// If showUri exists, add it to the description
				if (audioItem.isUrl()) {
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += audioItem.uri;
				}
			}

			listeningToText = trackTitle;
		}

		// Now wrap the text with the "listening to" text so that it is clear where the shared text came from
		return getString(R.string.listening_to, listeningToText);
	}

	// Handles clicks on the player control buttons.
	@Override
	public void onClick(View view) {
		// Handles the control buttons. Play, pause and stop send intents to the service, previous
		// and next either go to the service or move the local cursor, and the shuffle and repeat
		// icons cycle their modes.
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {

				if (audioService != null) {
					// Play hands over this playlist each time and starts at its current index, so
					// pressing it after browsing plays the selected row.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventTag();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist it moves the track. Otherwise only the
				// local cursor moves, and the list is redrawn to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// "Manual" advance / previous. This should not affect the
					// state of the player if it is not playing the current
					// playlist.
					if (playlist != null) {
						playlist.previous();

						// Update recycler view
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null)
							recyclerViewAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// "Manual" advance / previous. This should not affect the
					// state of the player if it is not playing the current
					// playlist.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Update recycler view
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null)
							recyclerViewAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Switches between SEQUENTIAL and SHUFFLE. Any saved mode other than SEQUENTIAL
				// counts as on and is turned off.
				Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					shuffleMode = Playlist.PlaylistMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));

				} else {
					shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	// Start the animation shown in the menu
	private void startRefreshAnimation() {
		// If the refresh item exists, a progress layout replaces its icon. Otherwise
		// progressPending asks onCreateOptionsMenu to do it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	// Stop the animation shown in the menu
	private void stopRefreshAnimation() {
		// Restores the normal icon and always clears the pending flag.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Updates the SeekBar used to adjust the playback position.
	 */
	private void updateSeekBarState() {
		// Looks up the seek bar again each time, which restores it after onStop clears it. The bar
		// is active only while the service plays this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					// The maximum is the service's duration, in the same units as getPosition, so
					// progress and max line up.
					seekBar.setMax(audioService.getDuration());

					// The title is reloaded from the service only after playTrackAt or onStop has
					// cleared the view reference.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != ListView.INVALID_POSITION) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != ListView.INVALID_POSITION) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The progress loop starts only while playing, and progressUpdater keeps
						// it going from there.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only changes made by touch seek the player. The updater's own setProgress calls
				// arrive with fromTouch false and are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progressValue, boolean fromTouch) {
								if (fromTouch && audioService != null) {
									// Seeking applies only while this playlist is playing, but the
									// time label follows the thumb either way.
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progressValue);
									}
									setCurrentTimeText(TimeFormatter.format(progressValue));
								}
							}
						});
				// Reached only when audioService is non-null, since the branch above checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled when the service is absent or busy with another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist.
	 *
	 * @param maxAge the maximum age in milliseconds, passed to the playlist manager
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved playlist within maxAge. The reply is PLAYLIST_LOADED,
		// or PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.LOAD", null, this, Audio344493_PlaylistManager.class);

		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	// Save the current playlist to a JSON file
	private void savePlaylist() {
		// The playlist is stored as the manager's current one before the service starts, and the
		// manager writes it to CURRENT_PLAYLIST_FILENAME.
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.SAVE", null, this, Audio344493_PlaylistManager.class);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);

		Audio344493_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only when playing is true and the
		// service holds this playlist; in every other case play shows.
		boolean playButtonVisible = true;
		if (playing && isPlayingCurrentPlaylist()) {
			playButtonVisible = false;
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playButtonVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playButtonVisible) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shuffle keeps its drawable and only switches to the accent color. Sequential, and any other
	 * mode, resets the drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton button;
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// Light up the accent color
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK has its own drawable. ALL_TRACKS uses the same drawable as OFF but in the accent
	 * color, and OFF uses the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					final Drawable repeatImage = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
					);
					repeatIcon.setImageDrawable(repeatImage);
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:
					final Drawable repeatImageRepeatOne = getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp
					);
					repeatIcon.setImageDrawable(repeatImageRepeatOne);

					// Light up the accent color
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;

				case ALL_TRACKS:
					final Drawable repeatImageRepeatAll = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
					);
					repeatIcon.setImageDrawable(repeatImageRepeatAll);

					// Light up the default accent color
					final int resolvedAccentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(resolvedAccentColor);

					// Light up the Toolbar accent color
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					final Drawable repeatImageDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatImageDefault);
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored, and the single Toast is created on first use.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and skips the update when the layout has no total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is saved even when the view is missing, so onSaveInstanceState and the stop logic
	 * still see the latest title.
	 */
	private void setTrackTitle(String message) {

		// Save the new text
		statusText = message;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	// Returns true if the cached file for the given uri exists.
	private boolean isCacheFilePresent(String uri) {
		// Checks the file at the cache service's path for the URI. It is false when the service is
		// not bound or the URI is empty, and it is called from the sync task's background thread.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Stops the blinking and shows the current time.
	private void stopBlinking() {
		// The time is made visible after stopping, so a blink cycle cannot leave it hidden.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar if needed, then sets it to 0 and the time label to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Makes the current time blink.
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Hands the given playlist to the audio service, keeping the track that the service is playing current.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service newPlaylist only when the service has no playlist, holds one identical
		// to the activity's playlist, or holds one with the same tracks. In the last case the
		// service's current track is carried over by its index, or else looked up by item and then
		// by URI. For example, a service playing URI "u" with index -1 sets the current index of
		// newPlaylist to the position of "u".
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearTrackState();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service always receives newPlaylist when it reaches this line, with its start
			// index at 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Redraws both mode icons from the saved preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded playlists replace the field, take the
	 * saved modes, are synced to the service and shown, and a loaded one is also saved again. A
	 * missing file starts an expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			boolean updateService = true;

			if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Because && binds tighter than ||, updateService becomes false when there is no
				// service, or when the service holds a playlist that is not the same as the
				// current one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The saved modes are read before the swap, so they override any modes stored in
				// the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio344493_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					// The sync runs before the adapter refresh, so the service's current track is
					// already marked when the list is drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved playlist, for example one older than maxAge, so a fresh
				// expansion is requested.
				expandPlaylist();
			} else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio344493_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusName = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not one of PlaylistStatus's constants.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Save and load errors end handling here. Only an expand error has a
						// visible effect, which is to stop the spinner.
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into control-bar updates. Every broadcast is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateText = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.STATE");
				intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name, so an unknown name throws here.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState) {
					// Preparing shows the pause button and resets the bar to 0, before any
					// position is known.
					case Preparing:
						// Set title as statusText, which should be derived from TRACK_TITLE
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset the SeekBar
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar, shows play and clears the title unless it already
					// shows the "no track" text.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinking();

						// Erase the statusText, if it was ever set
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing refreshes the whole bar, which also restarts the progress loop.
					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and makes the time blink until the next state change.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Update recycler view
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				// Rows are redrawn so each track's state marker follows the player.
				if (recyclerViewAdapter != null)
					recyclerViewAdapter.notifyDataSetChanged();

			} else if ("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// The position is applied only while the seek bar reference is set.
					int position = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Empty text becomes "no track". While stopped, new text blanks the title unless
				// it currently reads "no track"; for example, a title "Song" during Stopped
				// becomes "".
				String trackTitle = null;
				String nowPlayingText = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					trackTitle = nowPlayingText;

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);
			} else if ("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.fenvevio.sholawatnissasabyan.broadcast.ERROR".equals(intentAction)) {
				// A service error message replaces the title, and a missing message leaves it
				// unchanged.
				String errorText = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Receives messages from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Shows cache errors as toasts. For other cache broadcasts that carry AUTOPLAY true, it
		 * plays the track whose URI matches FROM_URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache's ERROR broadcast carries its message in ERROR_MESSAGE.
			if ("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				String message = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			else if (intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false) && playlist != null) {
				// indexOf gives -1 when the URI is not in this playlist, and such broadcasts are
				// ignored.
				int trackPosition = playlist.indexOf(intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI"));
				if (trackPosition >= 0)
					playTrackAt(trackPosition);
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the player state, in the background.
	 * The recycler view is refreshed afterwards if anything changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground reads every value through it.
		 */
		Audio344493 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks every track. It clears downloaded flags whose file is gone or whose storage is
			// unavailable, queues allowed downloads, stops stale playing marks and marks the
			// service's current track. The result reports whether the list needs redrawing.
			Playlist currentPlaylist = activity.playlist;
			boolean playlistHasChanged = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Read once before the loop, so the whole pass uses the same storage and
				// auto-download settings.
				boolean storageAvailable = ConnectionSettings.isStorageAvailable();
				boolean downloadIsAllowed = ConnectionSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// track for the comparisons below.
					boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					playlistHasChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

						// If the track has a cache item, update the state if necessary
						if (activity.audioCacheService.contains(uri)) {
							// Only tracks the cache already knows about are reconciled here. The
							// playing-track mark further down applies even without a cache entry.
							CacheItem trackCacheItem = activity.audioCacheService.getItem(uri);

							// The downloaded flag is cleared unless storage is available and the
							// file is already cached.
							if (trackCacheItem.downloaded &&
									!(storageAvailable && activity.isCacheFilePresent(uri))) {
								// For example, a track marked downloaded whose file is missing is
								// set back to not downloaded, and the list is redrawn.
								activity.audioCacheService.setDownloaded(uri, false);
								playlistHasChanged = true;
							}

							CacheItem.CacheState cacheState = trackCacheItem.state;
							// Queued tracks start downloading only if auto-download is allowed and
							// the track is downloadable and not live. This call does not set
							// playlistHasChanged.
							if (downloadIsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
									activity.audioCacheService.download(audioItem.uri, false, false);
								}

							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylistIsPlaying || !isCurrentTrack)) {
								// A PLAYING or STREAMING mark on any track other than the
								// service's current one on this playlist is reset to STOPPED.
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								playlistHasChanged = true;
							}
						}

						// Mark the currently playing track as streaming, playing or paused
						if (currentPlaylistIsPlaying && isCurrentTrack) {
							// The current track gets STREAMING or PLAYING while playing, or PAUSED
							// while paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								// If the service is neither playing nor paused, the track is left
								// alone and playlistHasChanged is not set for it.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							playlistHasChanged = true;
						}
					}
				} else {
					// Without the player service only the downloaded flags are checked.
					int count = activity.playlist.size();
					playlistHasChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(storageAvailable && activity.isCacheFilePresent(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								playlistHasChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The flag is boxed because the raw AsyncTask returns an Object.
			return new Boolean(playlistHasChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObj) {
			// Make sure that the task wasn't cancelled before attempting to update the views.
			boolean playlistHasChanged = (Boolean) resultObj;
			// Views are touched only if the task was not cancelled and something changed. A
			// cancelled task does not redraw the list.
			if (!isCancelled() && playlistHasChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
