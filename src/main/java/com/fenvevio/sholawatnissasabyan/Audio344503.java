/*
 * Shows a fixed audio playlist in a RecyclerView above a bar of player controls. Playback runs
 * through a bound AudioService and caching through a bound AudioCacheService, while
 * Audio344503_PlaylistManager loads, expands and saves the playlist. onStart binds both services
 * and registers four broadcast receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them, so the receivers act only while the activity is started. The playlist is
 * either built at once from resource arrays or, when expandable, loaded from or expanded into a
 * JSON file by the manager, whose broadcasts then install it and pass it to the service.
 * Long-press menus offer track info, fetched by a metadata task behind a progress dialog, and
 * setting a track as ringtone, notification or alarm sound after the settings and storage
 * permissions are checked, while shuffle and repeat modes are kept in shared preferences and
 * applied to both the local and the service playlists.
 */
package com.fenvevio.sholawatnissasabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu.
 */
public class Audio344503 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener
{
// Persistent data
	private static boolean firstLaunch = true;

// State data
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();	// Checks whether the parent activity is reachable
	/**
	 * Last text written to the track title; it is saved across recreation and compared against the
	 * no-track string to decide whether a stopped player clears the title.
	 */
	private String statusText;

// Services and their receivers
	private AudioService audioService;
	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop nulls it after unregistering, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection once connected and cleared in onStop; onStart binds the cache service
	 * only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Task started each time the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private CacheTask cacheTask;

// Track info dialog
	private View trackInfoView = null;
	/**
	 * Vertical offset of the track info dialog's scroll view, read from the live view in
	 * onSaveInstanceState and reapplied by onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track info dialog; showTrackInfo fills them, the instance state carries
	 * them across recreation, and a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

/**	The item whose track info is being fetched, and the task fetching it. */
	AudioItem pendingItem = null;
	MetadataTask pendingTask = null;
	/**
	 * A live item whose uri equals this value skips the metadata fetch, through hasNewTrackInfo;
	 * it is saved under KEY_LAST_BAD7_HTML.
	 */
	volatile String lastBadStreamUri = null;

	/**
	 * Bundle keys for the state onSaveInstanceState writes and onCreate reads back; changing a key
	 * string makes state saved under the old string unreadable.
	 */
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * The stored value is startProgressWhenReady, although the key string reads differently.
	 */
	private static final String KEY_RESTART_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Kept in getPreferences rather than the bundle, so the row position outlives the process;
	 * savePosition writes it and refreshAdapter scrolls back to it.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";	// The index of the topmost row visible in the playlist view

	/**
	 * True when the track resources need the playlist manager to expand them; it switches
	 * onCreate, onRestart and onStop between the manager path and the playlist built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshAdapter plays track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;

	private boolean retainingConfig;

	/**
	 * Created in onCreate and used without a null check in playTrackAt and several handlers, so
	 * those must not run before onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh entry of the options menu, or null while the menu is not built or the entry was
	 * removed; showRefreshAction puts a progress view into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can show it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button and cancel clear it, and it is saved
	 * so the dialog is filled again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist; after onServiceConnected adopts a matching service playlist,
	 * both fields reference the same object.
	 */
	private Playlist playlist;
	private CacheStore cacheStore;

	/**
	 * Looked up again by refreshPlayerControls and set to null in onStop, so a progress update
	 * posted after stop finds no seek bar and stops rescheduling.
	 */
	private SeekBar seekBar;
	/**
	 * Cached lazily by the text helpers; titleView is reset to null in onStop and playTrackAt so
	 * the next refreshPlayerControls rewrites the title from the service.
	 */
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 means not yet read; onCreate fills it from AppInfo, and the share texts use it to pick
	 * the app name.
	 */
	int themeIndex = -1;
	/**
	 * Context menu group and track index of a ringtone request waiting on a permission; -1 means
	 * none, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shared toast
	 * instead of building another.
	 */
	private Toast toast = null;

	/**
	 * accentColor tints play, pause, prev, next and the time and title texts; secondaryColor tints
	 * the shuffle and repeat indicators while their mode is off.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background colour of the control bar, kept only when onToolbarSwatchReady gets a value other
	 * than -1.
	 */
	private int swatchColor;

	private boolean serviceBound;	// true if we successfully bound to the service at some point
	private boolean serviceBinding;	// true if we are binding to the service but haven't connected yet
	/**
	 * Each flag gates both a context menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;

/**	Whether the share item is shown in the options menu */
	private boolean shareMenuVisible = true;

	/**
	 * Built on the thread that constructs the activity, the main thread, so runnables posted to it
	 * may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

// Access to binding data
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reconciles playlists on connect: a service playlist with the same tracks is adopted, an
		// empty or missing one is replaced by the local one, and a different non-empty one is left
		// untouched.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the cast expects the service to
			// return a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the reconciliation below, so the controls first reflect whatever
			// playlist the service held when it connected.
			refreshPlayerControls();
			// A paused service playing this playlist makes the current time blink, matching the
			// handling of the Paused broadcast.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist is compared; a null or empty one falls to the
				// else branch and receives this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Both fields now reference one object, so changes the service makes to it
						// are what the adapter displays.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A refresh that was waiting for the service starts track 0 now that it is
				// connected.
				if (pendingPlaylistRefresh)
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// The icons come from the stored preferences, not from the service's modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache file before the sync task
			// queries it.
			audioCacheService.selectFile("Audio344503_cache.dat");
			// Brings the cache states of the playlist's items in line with the player
			cacheTask = new CacheTask();
			cacheTask.activity = Audio344503.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// A false flag lets the next onStart bind again; audioCacheService keeps its last
			// reference.
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Visibility the blink runnable applies next; it flips on each run, so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Started for paused playback of this playlist and stopped on Preparing, Playing, Stopped and
	 * in onStop; stopBlinking also forces the time visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
	/**	Toggles the visibility of the current time */
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

/**	Update progress seekbar */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar is still given -1, which a
					// ProgressBar clamps to its minimum, and the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposts itself every second only while playing, so pause or stop ends the
					// loop until refreshPlayerControls posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Group ids of context menu entries; onContextItemSelected dispatches on the group and reads
	 * the track index from the item id. The ringtone, notification and alarm ids also serve as
	 * permission request codes.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Download, playback and cache entries; most handlers check for the playlist or service they
	 * need and do nothing when it is missing.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_AUTOPLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_QUEUE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_SET_SELECTED_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_NOW = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_NOW = 17;
	private static final int CONTEXT_MENU_GROUP_GO_TO_START_OF_TRACK = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled each time they are shown by
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

/**	The key to use when logging an event. */
	private static String getEventName()
	{
		// Lowercases the fixed type name and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio344503_activity_title); }
	/**
	 * The checker is static, so every instance of this activity shares it.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setToolbarTitle(R.string.Audio344503_activity_title);

		// The control bar is inflated into its stub before the button lookups below, which find
		// nothing until it exists.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);	// Keep the id of the stub on the inflated controls bar

			View inflated = vs.inflate();
			if (inflated == null)
				vs.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayButtons swaps their visibility
		// later; the other buttons only need the click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain the recycler; it is used without a null check from here on.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = AppInfo.getThemeIndex(this);

// Restore volatile state
		boolean trackInfoPending;
		// On recreation the track info flags come first: a saved pending item also counts as track
		// info in progress, which then sets the playlist's maximum age to 0 below.
		if (icicle != null)
		{
			trackInfoPending = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;

			lastBadStreamUri = icicle.getString(KEY_LAST_BAD7_HTML);
			pendingItem = icicle.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null)
				trackInfoPending = true;

			trackInfoTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = icicle.getString(KEY_STATUS_TEXT);
			// Restoring the title also caches titleView, so refreshPlayerControls will not
			// overwrite it with the service's now-playing text.
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = icicle.getBoolean(KEY_RESTART_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(KEY_EXPANDABLE);
		}
		else
			trackInfoPending = false;

		pendingPlaylistRefresh = false;

		// When the manager is idle this activity starts the work itself; when it is already
		// loading or expanding, its broadcast will deliver the playlist and only the flags are set
		// here.
		if (!Audio344503_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability depends on the track type and file resources; an expandable playlist
			// keeps the refresh entry in the menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio344503_track_types, R.array.Audio344503_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist is reused for up to a day unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the resource arrays in its asset
				// folder, with shuffle and repeat taken from preferences, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folderPath = "Audio344503/playlist_820158_245788_344503";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio344503_track_files, R.array.Audio344503_track_titles, R.array.Audio344503_track_descriptions, R.array.Audio344503_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.playlistMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start computes the flags here; on recreation they were restored from
			// the bundle.
			if (icicle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio344503_track_types, R.array.Audio344503_track_files);

			// An expansion already running gets the spinner, so its completion or error broadcast
			// can hide it.
			if (Audio344503_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// The volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColorTheme take the accent from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * customColor -1 takes the control colour from the toolbar theme and any other value is used
	 * as is; the secondary colour is then derived from the toolbar theme and the accent, or equals
	 * the accent when the theme attribute is absent.
	 */
	private void applyColorTheme(int customColor)
	{
		if (customColor == -1)
		{
			// With no toolbar theme attribute, accentColor keeps its previous value.
			int toolbarThemeAttr = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				int toolbarTheme = ThemeUtils.getToolbarColor(this, toolbarThemeAttr);
				accentColor = ThemeUtils.getControlColor(toolbarTheme);
			}
		}
		else
			accentColor = customColor;

		secondaryColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			int toolbarTheme = ThemeUtils.getToolbarColor(this, toolbarThemeAttr);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, accentColor);
		}

		// Each view is optional; a missing id just skips its tint.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * -1 means no swatch: the bar background stays as it was, but the accent passed in is applied
	 * either way, and an accent of -1 makes applyColorTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.swatchColor);
		}
		applyColorTheme(accentColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

// Set up audio service binding and reception of service broadcasts
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while the first connection is still pending; onStop
		// resets both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is requested on every start where it has not yet connected; onStop
		// unbinds it unconditionally.
		if (!cacheServiceBound)
			bindService(new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Registers the audio service's state, text, position, track and error broadcasts; the
		// receiver ignores them unless the service plays this playlist.
		if (audioServiceReceiver == null)
		{
			// Filters for broadcasts from the audio service
			IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Filter for SetRingtoneReceiver
			IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (cacheServiceReceiver == null)
		{
			// Filter for AudioCacheServiceReceiver
			IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheServiceReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Filter for Audio344503_PlaylistManager
			IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Before the first connection audioService is null and this only disables the seek bar;
		// onServiceConnected calls it again.
		refreshPlayerControls();
	}

	/**
	 * The manager's status is polled here because its broadcasts are not received between onStop
	 * and onStart; only expandable playlists use the manager.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio344503_PlaylistManager.getStatus(this);
			// An expanded status starts a new expansion; a saved one is loaded with a limit of
			// 1000*60*60*24 = 86,400,000 ms, the same as DateUtils.DAY_IN_MILLIS in onCreate.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);	// Each playlist lasts one day.
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list's top row, playback state and current index each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is handed to the manager for saving unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Audio344503_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling stops the background loop at its next isCancelled check and, as AsyncTask
		// runs onCancelled instead of onPostExecute, skips the adapter refresh.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Release the connection with the audio service
		if (serviceBound || serviceBinding)
		{
			// Unbinding is needed even while only binding, because bindService has already
			// registered the connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart binds the cache every time, so it is unbound even before it has connected.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		// Each receiver is unregistered and its field nulled, so onStart registers a new one.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With these cleared, progressUpdater stops at its next run and the title is reloaded on
		// the next refresh.
		titleView = null;
		seekBar = null;
		// Blinking starts again when the service connects on the next start.
		stopBlinking();

		// Drops the spinner; a later expandPlaylist call shows it again.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels an unfinished track info fetch; audioService is dropped here rather than in
		// onStop, so a restarted activity keeps it until the service reconnects.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);

// Retain volatile state
		if (pendingItem != null)
			icicle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		// pendingItem is written above only when non-null, so onCreate then reads null;
		// lastBadStreamUri is written even when null.
		icicle.putString(KEY_LAST_BAD7_HTML, lastBadStreamUri);

		icicle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		icicle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		icicle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		icicle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		icicle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		icicle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		icicle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		icicle.putBoolean(KEY_RESTART_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		icicle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		icicle.putBoolean(KEY_EXPANDABLE, playlistExpandable);

		icicle.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Builds an expander without tracks using the current modes, stores it as the manager's
	 * current playlist, then starts the manager with the resource ids and the JSON file name; the
	 * result returns through PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344503_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folderPath = "Audio344503/playlist_820158_245788_344503";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Set before startService, so the playlist is in place when the EXPAND intent is
		// delivered.
		Audio344503_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344503_track_files);
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344503_track_titles);
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344503_track_descriptions);
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344503_track_types);
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344503_playlist.json");
		expand.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
	 * the row saved by savePosition.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344503));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Row 0 is used when no position was saved.
			int topItem = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topItem);
		}

		// A pending refresh replays track 0 only when the service is preparing, or paused on a
		// different playlist; the flag is cleared either way.
		if (pendingPlaylistRefresh && playlist != null && audioService != null)
		{
			boolean samePlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylistLoaded))
				playTrackAt(0);
			pendingPlaylistRefresh = false;
		}
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrackAt.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the index in the local playlist, then gives the service this playlist and sends a
	 * play intent with the index; nothing reaches the service without a connection or an adapter
	 * item at that index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// The action string and class come from the bound service itself, so the intent
			// targets that service.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			// When not bound, binding with the same intent and returning leaves
			// refreshPlayerControls to onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

/**	Returns the preferences shared by the audio activities */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.fenvevio.sholawatnissasabyan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores it under
	 * REPEAT_MODE, which getRepeatMode reads back; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is current before the next
				// getRepeatMode.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reshuffles the local playlist on SHUFFLE, and the service's playlist too unless it already
	 * holds the same tracks as the local one, so it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && !(playlist != null ? servicePlaylist.hasSameTracks(playlist) : false))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The preference lookup always yields a name, OFF by default, so the fallbacks below run only
	 * if getAppPrefs returns null; valueOf throws IllegalArgumentException for a stored name that
	 * is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		final SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.playlistMode;
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * playback state and current index in the activity's own preferences; nothing is saved before
	 * the layout manager exists.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION)
				topItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsWriter = prefs.edit();
				if (prefsWriter != null)
				{
					prefsWriter.putInt(KEY_LIST_INDEX, topItem);
					if (playlist != null)
					{
						prefsWriter.putString("playerState", playlist.playbackState.name());
						prefsWriter.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsWriter.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A visible share entry is pinned to the action bar with the share icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Without the refresh entry refreshMenuItem stays null, so showRefreshAction only records
		// the request.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	// Handle item selection
		boolean handled = false;
		Intent intent;
		switch (item.getItemId())
		{
			// The entry only shows the no-current-track toast and counts as handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position first, then expands the playlist anew; the result arrives
			// through the playlist receiver.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat choices need a playlist; without one handled stays false and the base class
			// gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing title, unless it is the no-track text, followed by
			// the item's uri for url items: title T and url U give the listening_to text for T, a
			// space, then U. Otherwise the local current item is described, and failing both the
			// app name is used.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, title);

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isUrl())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildShareText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;

			// Shuffle choices leave handled false, so the base class also receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			// Sends the service's stop action and counts as handled even without a connected
			// service.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the playlists match by isSameAs; receivers and controls use it
	 * to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry carries its group id and the track index as item id, which onContextItemSelected
	 * decodes; the ringtone entry also needs hasTelephony, and an invalid index adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && hasTelephony())
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)	// The item id is the track's index in the playlist
	{
		int index = item.getItemId();
		// An id of -1 carries no track index, so the base class handles it.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.trackType.isLive();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose and start the metadata task.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// Permission to write system settings comes first; with it the storage step
					// follows, otherwise the write-settings screen is offered and onActivityResult
					// resumes the request.
					if (canWriteSystemSettings())
						setRingtoneWithStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSystemSettings())
						setRingtoneWithStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSystemSettings())
						setRingtoneWithStoragePermission(CONTEXT_MENU_GROUP_ALARM, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Shares the selected item's own description rather than what the
							// service is playing.
							String nowPlayingText = buildShareText(audioItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}

			// Goes through the bound cache service when present, else through a DOWNLOAD intent;
			// the autoplay flag makes AudioCacheServiceReceiver play the track once its broadcast
			// arrives. Live and non-downloadable tracks are skipped.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_AUTOPLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as the autoplay case but without playback afterwards, so the file is only
			// downloaded.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_QUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent path.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Selecting a track and playing it now both start playback at the index.
			case CONTEXT_MENU_GROUP_SET_SELECTED_TRACK:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_PLAY_NOW:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this playlist and the index is its
			// current track.
			case CONTEXT_MENU_GROUP_PAUSE_NOW:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case CONTEXT_MENU_GROUP_STOP_NOW:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// For the service's current track it seeks to 0 and resets the cached position; for
			// any other track only the cached position is reset, and the list redraws only if
			// something changed.
			case CONTEXT_MENU_GROUP_GO_TO_START_OF_TRACK:
				if (audioService != null && playlist != null)
				{
					boolean positionChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPlaybackPosition(playlist.uriAt(index), 0);
						positionChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.uriAt(index), 0);
						positionChanged = true;
					}
					if (positionChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes through the bound cache service, else through a DELETE intent with the
			// item's uri.
			case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its conditions skipped the action.
		return true;
	}

	/**
	 * Records the request, then explains and asks, asks directly, or with storage permission
	 * already granted sets the sound at once and clears the record; the type doubles as the
	 * permission request code.
	 */
	private void setRingtoneWithStoragePermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The recorded code lets onRequestPermissionsResult map the answer
								// back to the sound type.
								ActivityCompat.requestPermissions(Audio344503.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Declining or dismissing clears the record so a later result
								// cannot act on a stale track.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// Maps group ids to RingtoneManager types; any other type does nothing.
			switch (type)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The request code is the context menu group and the track comes from pendingItemIndex; the
	 * record is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Records the request and offers the system write-settings screen for this package;
	 * onActivityResult with code 50 continues it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvevio.sholawatnissasabyan"));
						// 50 is the request code onActivityResult checks on return.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Below Build.VERSION_CODES.M there is no runtime check for writing settings, so the method
	 * reports true.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

/**	Fills in the track info from the downloaded metadata and shows the track info dialog */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clearing the pending fields first means onSaveInstanceState no longer records a fetch in
		// progress.
		pendingTask = null;
		pendingItem = null;
		if (handler == null)
			return;
		// The work is posted to the main handler, so it runs on the UI thread whichever thread
		// calls this.
		handler.post(new Runnable() {
			@Override
			public final void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// A null or empty result shows only the item title and clears the statistics
				// section, which then stays hidden.
				if (result == null || result == DownloadResult.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String newLine = System.getProperty("line.separator");

					// A song title from the stream follows a blank line: title T and song S give
					// T, two line separators, then S.
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Builds five lines: online or offline by a non-zero serverStatus, current and
					// unique listeners, peak, maximum and bitrate.
					String status = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
					String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
					String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
					String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					trackInfoShoutcast = status + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
				}

				// Artist, album and year are always cleared on this path, so their sections stay
				// hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog reuses an existing managed dialog, and onPrepareDialog fills it from
				// these fields on every show.
				showDialog(DIALOG_TRACK_INFO);
				hasNewTrackInfo(item.uri);
			}
		});
	}

	/**
	 * False for a null uri or one equal to lastBadStreamUri; while lastBadStreamUri is null every
	 * non-null uri counts as new.
	 */
	private boolean hasNewTrackInfo(String uri)
	{
		return uri != null && !uri.equals(lastBadStreamUri);
	}

/**	Forgets the track info shown last: its fields, its scroll offset and the showing flag */
	static void resetTrackInfoState(Audio344503 activity)
	{
		activity.trackInfoTitle = null;
		activity.trackInfoArtist = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = false;
	}

/**	Writes the track info fields into the dialog's views, hiding each section whose text is empty */
	static void updateTrackInfoViews(Audio344503 activity)
	{
		// Does nothing until onCreateDialog has inflated the view.
		View view = activity.trackInfoView;
		if (view == null)
			return;
		TextView title = view.findViewById(R.id.title_text);
		if (title != null)
			title.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
		updateTrackInfoSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
		updateTrackInfoSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
		updateTrackInfoSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
		updateTrackInfoSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
		updateTrackInfoSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
	}

	/**
	 * Heading, separator and text share one visibility: visible for non-empty text, gone for null
	 * or empty; text is written only when visible, so a hidden view keeps its old text.
	 */
	private static void updateTrackInfoSection(View view, int headingId, int lineId, int textId, String text)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		for (int id : new int[] {headingId, lineId, textId})
		{
			View part = view.findViewById(id);
			if (part != null)
				part.setVisibility(visibility);
		}
		TextView textView = view.findViewById(textId);
		if (textView != null && visibility == View.VISIBLE)
			textView.setText(text);
	}

/**	Has the options menu built again, so it follows the track info state */
	static void refreshTrackInfoMenu(Audio344503 activity)
	{
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so recreation does not fill the
							// dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the spinner while a fetch runs cancels the task and removes the
				// dialog; with no task, cancelling only dismisses it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Each section below follows the rule of updateTrackInfoSection: shown with its
				// text when non-empty, hidden otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a post, after the dialog has been laid
						// out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;
			}

			// Runs on each show of the spinner and starts the fetch; with no pending item the
			// spinner is removed through a post, after the current show completes.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item == null)
				{
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					break;
				}

				// Live streams use the stream metadata task, assets open their file descriptor
				// under the playlist folder, and anything else goes to the file metadata task; a
				// stream equal to lastBadStreamUri is shown with the empty result and no fetch.
				if (item.trackType.isLive())
				{
					// Only fetch the stream's metadata again if it could have changed
					if (hasNewTrackInfo(item.uri))
					{
						// pendingItem is set again although unchanged; the task's listener calls
						// showTrackInfo with the item captured here, not with the field.
						pendingItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataTaskCompleted(String uri, DownloadResult response)
							{
								showTrackInfo(item, response);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
					else
						showTrackInfo(item, DownloadResult.empty());
					break;
				}

				pendingItem = item;
				MetadataTask.Listener taskListener = new MetadataTask.Listener() {
					@Override
					public void onMetadataTaskCompleted(String uri, DownloadResult response)
					{
						showTrackInfo(item, response);
					}
				};
				if (item.isAsset())
				{
					LocalMetadataTask assetTask = new LocalMetadataTask(taskListener);
					pendingTask = assetTask;
					try
					{
						String uri = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// Folder F and uri song.mp3 give F/song.mp3; a null or empty folder uses
						// the uri as is.
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the fetch and removes the spinner
						// without showing the info dialog.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					break;
				}

				FileMetadataTask fileTask = new FileMetadataTask(taskListener);
				pendingTask = fileTask;
				fileTask.execute(new String[] {item.uri});
				break;
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen; if writing is now allowed and a request is
	 * recorded it continues with the storage step, otherwise the record is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setRingtoneWithStoragePermission(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		boolean telephony;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A device without a voice radio reports PHONE_TYPE_NONE, which hides the ringtone entry
		// and blocks setting a ringtone.
		if (tm != null)
			telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			telephony = true;	// Assume telephony if its status can't be read
		return telephony;
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index, a non-live track
	 * and, for ringtones, telephony; each failure shows a toast, and passing all hands the item
	 * and folder to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.trackType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// Let a service do the work off the UI thread
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return result;
	}

	/**
	 * Puts album, artist and year, comma separated in that order, in parentheses after the title,
	 * then adds the uri for url items: title T, artist A and year Y give "T (A, Y)". Without a
	 * title the uri alone is used, and every result passes through listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;
					title = details + ")";
				}

				if (item.isUrl())
					shareText = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					shareText = title;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					shareText = item.uri;
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		Intent playIntent;
		int id = v.getId();
		if (id == R.id.play)
		{
			// Hands the local playlist to the service and plays from its current index, or 0
			// without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it plays this playlist; otherwise they
			// just move the local selection and redraw the list.
			if (isPlayingThisPlaylist())
			{
				playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The indicator toggles between the two shuffle modes and toasts the new state.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Puts a progress view into the refresh entry when the menu exists and clears the pending
	 * request.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;	// Shown once the menu has been created
	}

	/**
	 * Removes the progress view and any pending request to show it.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call and disables it unless the service plays this playlist;
	 * otherwise it fills range, position, times and title from the service and restarts the
	 * progress loop while playing.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isActive())
		{
			seekBar.setMax(audioService.getDuration());
			// The title is written only when no title view is cached, which onStop and playTrackAt
			// force by clearing it.
			if (titleView == null)
				setTrackTitleText(audioService.getNowPlayingText());

			int currentTrackPosition = audioService.getPosition();
			// -1 means no position yet, so the bar and the text show zero.
			if (currentTrackPosition != -1)
			{
				seekBar.setProgress(currentTrackPosition);
				setCurrentTimeText(TimeFormatter.format(currentTrackPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int totalDuration = audioService.getDuration();
			if (totalDuration != -1)
				setTotalTimeText(TimeFormatter.format(totalDuration));
			else
				setTotalTimeText("0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
			seekBar.setProgress(0);

		// A new listener replaces the previous one on each refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					// Seeking only applies while the service plays this playlist
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					// The time text follows the thumb even when no seek is sent.
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Play and pause visibility follow whether the service is playing.
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the saved JSON file if it is younger than maxAgeMillis; the answer
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.LOAD", null, this, Audio344503_PlaylistManager.class);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344503_playlist.json");
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes the current playlist as the manager's shared playlist before sending SAVE, so the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.SAVE", null, this, Audio344503_PlaylistManager.class);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344503_playlist.json");
		Audio344503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown and play hidden only when playing and the service plays this playlist; in
	 * every other case play is shown.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle keeps the current drawable and takes the accent colour; sequential and any other
	 * mode reset the drawable and take the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain one and differ
	 * only by colour, with the accent marking ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads both modes from preferences, so the icons follow what was last stored.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Creates the toast once with empty text, then reuses it for each non-empty message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and ignores the call when the layout has no such view.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Records the text in statusText even when no title view exists, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the cache path
	 * for it.
	 */
	private boolean hasCachedFile(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Stops the blinker and leaves the current time visible, whatever phase the blink was in.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

/**	Hands the given playlist to the service, keeping the service's current track where it can be found */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.clearTrackState();
				// An identical service playlist needs no index mapping; a differing one is left
				// alone unless it matches the new list by isSameAs.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// If the service's index is unset or no longer points at its current item,
					// that item is looked up in the new list by identity, then by uri: an item
					// absent by identity but with the same uri at index 4 gives 4.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// An item not found leaves -1, which fails isValidIndex and keeps the new
					// list's index as it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's playback state before the service adopts it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Overrides without calling super, so the base class's handling does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
/**	Receives broadcasts from the ringtone service. */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

/**	Broadcast receiver to receive messages from the playlist manager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service is updated only when connected and holding no playlist or one
				// matching the old local playlist; this is decided before the local playlist is
				// replaced.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				// Modes come from preferences and override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio344503_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerControls();
					// A paused service on this playlist resumes the blink, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails, the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Installs the expanded playlist as a load does, without a save call since the
				// EXPAND intent asked for saving, and hides the spinner even when no playlist came
				// back.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio344503_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringStatus = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS");
				if (stringStatus != null)
				{
					// Only ERROR_EXPANDING changes anything here: it hides the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	/**	Receives broadcasts from the cache service */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cache's ERROR broadcast carries its message in ERROR_MESSAGE.
			if ("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR".equals(intent.getAction()))
			{
				String message = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			else if (intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false) && playlist != null)
			{
				// Other cache broadcasts carrying AUTOPLAY play the downloaded uri if the local
				// playlist contains it; a negative index is ignored.
				int index = playlist.indexOf(intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI"));
				if (index >= 0)
					playTrackAt(index);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
/**	Receives broadcasts from the audio service */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service plays this playlist, so playback of
			// another playlist leaves these controls alone.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.STATE");
				intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing clears the position and shows pause; Stopped clears it and shows
					// play; Playing refreshes from the service; Paused shows play and starts the
					// blink.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// A stopped player blanks the title unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					case Playing:
						refreshPlayerControls();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// The list redraws after every state change so the rows follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// Once playback has stopped, keep the title cleared
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitleText(text);
			}
			else if ("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvevio.sholawatnissasabyan.broadcast.ERROR".equals(action))
			{
				// An error replaces the title with its message; without a message nothing changes.
				String errorMessage = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

/**	Brings the cache states of the playlist's items in line with the player */
	final class CacheTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the task reads the activity's fields and calls
		 * its cache service from the background thread.
		 */
		Audio344503 activity;

		@Override
		protected final Object doInBackground(Object[] arg)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Storage availability and auto download are read once per run.
				boolean keepCache = ConnectionSettings.isStorageAvailable();
				boolean downloadQueued = ConnectionSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another playlist the current item is the empty item,
					// so no row counts as the current track.
					boolean isPlayingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						if (activity.audioCacheService.contains(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cache entry marked downloaded is unmarked when storage is
							// unavailable or its file is gone.
							if (cacheItem.downloaded && !(keepCache && activity.hasCachedFile(uri)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded when auto download is on, skipping
							// live and non-downloadable tracks; otherwise a playing or streaming
							// entry that is not the service's current track is reset to STOPPED.
							if (downloadQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.trackType.isLive())
									activity.audioCacheService.download(item.uri, false, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlayingQueue || !isCurrentTrack))
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track then gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves its state as is.
						if (isPlayingQueue && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
							&& !(keepCache && activity.hasCachedFile(uri)))
						{
							activity.audioCacheService.setDownloaded(uri, false);
							changed = true;
						}
					}
				}
			}
			// Boxes the flag as the untyped AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when something changed and the task was not cancelled.
			if (!this.isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
