/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and downloads and caching through a bound AudioCacheService. The
 * playlist is either built here from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio344470_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them, so that wiring is held only between the two calls. Commands go to
 * the services as startService intents, while state comes back as broadcasts that update the seek
 * bar, time labels, title and play/pause buttons. Long-press menus add per-track actions: setting
 * system sounds behind permission steps, sharing, a track info dialog fed by background metadata
 * tasks, and cache operations.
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
 * The activity is itself the adapter's item-click and context-menu listener, so one object
 * receives taps, long presses and control-button clicks.
 */
public class Audio344470 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The overrides down to setContentView answer the base activity's configuration queries with
     * fixed values: parent reachability is checked through the shared checker, this is not a
     * detail screen, the toolbar is on, the window color is not customised, and analytics uses the
     * type "Audio" with the activity title.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio344470_activity_title);
    }

    private static boolean isFirstRun = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When true, the next refreshAdapter or service connection that finds both a playlist and a
     * service starts track 0 and clears the flag; onCreate sets it to false.
     */
    private boolean restorePending;

    /**
     * True once an info dialog is opened by showTrackInfo or a file-metadata callback, until its
     * OK button or cancel clears it; saved and restored so a recreated activity knows the dialog
     * was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text, and an empty title falls back to track_has_no_title. All six are written
     * to and read back from the instance bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it only while
     * the dialog shows, and onPrepareDialog scrolls back to it once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched. It is put in the bundle as a parcelable, and onCreate
     * treats its presence as pending track info even if no dialog was showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; the completion paths set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream uri that hasNewTrackInfo compares against: a live track with exactly this uri opens
     * its info dialog without a metadata fetch. Saved and restored with the instance bundle.
     */
    volatile String lastBadStreamUri;

    /**
     * playlistExpandable decides whether the playlist comes through Audio344470_PlaylistManager or
     * straight from the resource arrays; onRestart and onStop only talk to the manager when it is
     * true. displayRotation is set true in onRetainCustomNonConfigurationInstance and false in
     * onPause.
     */
    private boolean playlistExpandable,
            displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's instance
     * when isSameAs matches, and the manager's receiver replaces it on load or expansion, so after
     * either event the activity and the service may hold one shared object.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    /**
     * Both services are null until their ServiceConnection reports a connection, and
     * CacheStatusTask reads them from a background thread.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A system-sound request held across the permission rationale, the runtime permission result
     * and the write-settings screen: the code is 1 for ringtone, 2 for notification sound, 3 for
     * alarm, and the index is the track. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private boolean cacheServiceBound;
    /**
     * bindRequested marks a bindService call whose connection has not yet arrived; onStart skips
     * binding while it is set, and onStop unbinds if either flag is set, so a pending bind is
     * undone too. The menu flags gate both the context-menu entries and their handlers.
     * startProgressWhenReady records that the refresh spinner was asked for before the menu item
     * existed, and needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean serviceBound = false,
            bindRequested = false,
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareActionEnabled = true,
            startProgressWhenReady,
            needRefreshAction;
    private ImageButton pauseButton, playButton;
    private TextView totalTimeView,
            trackTitleView,
            currentTimeView;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Next visibility the blink runnable applies to the current-time label; each tick applies it
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background scan started on each cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio344470_activity_title);

        // ViewStub ids are only present before inflation. With View.NO_ID, the inflated root
        // keeps the id from its own layout.
        ViewStub stdMusicControls = (ViewStub) findViewById(R.id.music_controls);
        // When no stub with this id exists the controls below are looked up as they are, and each
        // lookup is null-checked so a layout without some of them still works.
        if (stdMusicControls != null) {
            stdMusicControls.setLayoutResource(R.layout.music_controls);
            stdMusicControls.setInflatedId(View.NO_ID);
            if (stdMusicControls.inflate() == null) {
                stdMusicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateButtonVisibility swaps their visibility
        // on every state change; the other controls only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler: it is used without a null check here and in
        // playTrackAt, onClick and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; the index is used later to pick the app name for share text.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // True if the track info dialog was showing or still being fetched
        boolean trackInfoPending;

        // Keys read here must match those written in onSaveInstanceState; a missing key gives
        // null, false or 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running also counts as pending, so the playlist load below is
            // asked with a max age of 0 instead of a day.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title now shows it before the audio service reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Initialize activity state
        restorePending = false;

        // Three cases: with no load running, an expandable playlist is requested from the manager
        // and a fixed one is built here from the resource arrays; with a load already running, the
        // playlist is left to PlaylistManagerReceiver.
        if (!Audio344470_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio344470_track_types, R.array.Audio344470_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, unless the track info
                // dialog was showing or being fetched, in which case 0 is passed.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // If the prebuilt playlist is not expandable, then create the playlist from the
                // resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folderPath = "Audio344470/playlist_820158_245788_344470";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                        R.array.Audio344470_track_files,
                        R.array.Audio344470_track_titles,
                        R.array.Audio344470_track_descriptions,
                        R.array.Audio344470_track_types);
                // Modes come from the saved preferences so a rebuilt playlist keeps the user's
                // shuffle and repeat choices; the owner is this activity's class name.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playlistMode = getSavedPlaylistMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else {
            // Without a bundle nothing restored these flags, so they are derived from the resource
            // arrays; with a bundle the restored values stand.
            if (savedInstanceState == null) {
                // PlaylistManager is already loading so initialize activity state
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio344470_track_types, R.array.Audio344470_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress sets the spinner now if the refresh item exists, otherwise it
            // sets startProgressWhenReady so onCreateOptionsMenu starts it later.
            if (Audio344470_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyToolbarColors use the theme's toolbar colors until onToolbarSwatchReady
        // supplies others.
        applyToolbarColors(-1);
    }

    private int toolbarSwatchColor;

    /**
     * Tints for the control icons and time labels, replaced by applyToolbarColors. Shuffle and
     * repeat buttons take inactiveTint when their mode is off and activeTint when it is on.
     */
    private int activeTint = -536870913,
            inactiveTint = -536870913;

    /**
     * A swatchColor of -1 takes the active tint from the toolbar_theme attribute's control color;
     * any other value is used as given. inactiveTint starts equal to activeTint and becomes the
     * theme's secondary color when the attribute resolves to a nonzero resource. Shuffle and
     * repeat get inactiveTint here regardless of mode until updateModeButtons recolors them.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int style = ThemeUtils.getToolbarColor(this, resId);
                activeTint = ThemeUtils.getControlColor(style);
            }
        }
        else {
            activeTint = swatchColor;
        }
        inactiveTint = activeTint;
        int resId = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int style = ThemeUtils.getToolbarColor(this, resId);
            inactiveTint = ThemeUtils.getSecondaryColor(style, activeTint);
        }

        // These locals shadow the playButton and pauseButton fields; only the views' tints change
        // here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * -1 means no swatch, so the controls' background is left alone. Icons and labels are tinted
     * with fontColor, which means a fontColor of -1 falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout togglePlayPauseToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if(togglePlayPauseToolbar != null) {
                togglePlayPauseToolbar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(fontColor);
    }

    // Analytics
    private static String getAnalyticsEventName() {
        // Gives "audio_event": "Audio" lowercased plus "_event".
        String typeForAnalytics = "Audio";
        return typeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop. The final
     * updateFromService runs before any connection on a first start, which leaves the seek bar
     * disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested also covers a bind issued by playTrackAt, so a second bind is not issued
        // while one is outstanding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start until its connection arrives; that connection
        // sets cacheServiceBound and starts CacheStatusTask.
        if (!cacheServiceBound) {
            bindService(new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five actions AudioServiceReceiver tells apart; CATEGORY_DEFAULT is added so
            // broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all four, so every start registers a fresh set.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateFromService();
    }

    /**
     * Only expandable playlists are touched: EXPANDED status sends a new expand request, SAVED
     * asks for a load of a file at most a day old, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio344470_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Writing the list position and playback state here stores them whenever the activity leaves
     * the foreground. displayRotation is cleared here and set again by
     * onRetainCustomNonConfigurationInstance, which the framework calls after onPause only when
     * the activity is recreated for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        displayRotation = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless a save is already running, the cache
     * scan is cancelled, both services are unbound and all four receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio344470_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the scan loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache every time, so it is unbound even before it has connected.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updateFromService rewrites the title only when trackTitleView is null, so clearing it
        // forces the next update to refresh the title.
        trackTitleView = null;
        // progressUpdater returns without rescheduling when seekBar is null, so this ends the
        // once-a-second polling; updateFromService looks the bar up again.
        seekBar = null;
        // Blinking starts again when the service connects on the next start.
        stopBlinking();

        // Also clears startProgressWhenReady, so no spinner reappears after a restart unless a new
        // expansion asks for one.
        hideRefreshProgress();
    }

    // Called when the Activity is actually destroyed
    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the pending item dropped because the activity they
        // report to is going away.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        displayRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is read from the live dialog only
     * while it shows; otherwise no offset is written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch still in progress is saved; onCreate treats its presence as pending track
        // info.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion by the manager service: a playlist shell with folder, load mode, saved
     * modes and owner, but no tracks, is handed to Audio344470_PlaylistManager before the EXPAND
     * intent carries the four resource array ids and the JSON file name. The result returns as
     * PLAYLIST_EXPANDED, whose handler adopts it and hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344470_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folderPath = "Audio344470/playlist_820158_245788_344470";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio344470_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344470_track_files);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344470_track_titles);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344470_track_descriptions);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344470_track_types);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344470_playlist.json");
        // The same JSON file name is used by requestPlaylistLoad and savePlaylist.
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list: the first call creates a PlaylistAdapter with this
     * activity as context and as both listeners, later calls swap in the playlist. It then scrolls
     * to the row saved as listIndex, 0 if none, and starts playback if a restore is pending.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            // The recycler view is not ready yet
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio344470));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Initialize playback
        if (restorePending &&
                playlist != null &&
                audioService != null) {
            // Playback starts at track 0 when the service is stopped, or paused on a different
            // playlist; a pause on this same playlist is left as it is.
            boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isAudioServicePlaylist)) {
                playTrackAt(0);
            }
            restorePending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at an adapter position. The activity playlist's current index moves first;
     * then, if the adapter has an item there and the service is known, the playlist goes to the
     * service and a play intent with TRACK_INDEX is sent. If the service is not bound yet, the
     * same intent is also used to bind, with bindRequested set so onStart will not bind again;
     * otherwise the UI is refreshed at once. Without a service only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateFromService to rewrite the title with the new track's now-playing text.
            trackTitleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateFromService();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the
     * getPreferences(Context.MODE_PRIVATE) file that holds list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvevio.sholawatnissasabyan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, recolors the button, and stores the mode's
     * name under REPEAT_MODE with a synchronous commit. Menu callers pass a null message, so only
     * the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reshuffles the activity's playlist. The service's playlist gets the mode too but is
     * shuffled only when there is no activity playlist or hasSameTracks says its tracks differ, so
     * a shared or matching playlist is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
                    (this.playlist == null || !audioServicePlaylist.hasSameTracks(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleButton(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Return the saved repeat mode for the application
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the name written by setRepeatMode; with nothing stored the default name gives OFF.
        // The stored name must be a RepeatMode constant, since valueOf throws
        // IllegalArgumentException for any other string.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // If still unset, use the default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Return the saved playlist mode for the application
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        // Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default;
        // onPrepareOptionsMenu and the shuffle button read the mode from here rather than from the
        // playlist.
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())
            );
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                // If still unset, use the default
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    // Save the current playback state in persistent storage
    private void savePlaybackState() {
        // Stores the first fully visible row as listIndex, which refreshAdapter scrolls back to,
        // together with the playlist's playback state name and current index. Nothing is written
        // while layoutManager is null.
        int firstVisibleItem = 0;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example an empty list
            // or a single row taller than the screen, and is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The full menu is inflated and then trimmed: share goes if disabled, refresh goes for a
        // playlist that is not expandable.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshMenuItem so showRefreshProgress can replace it with a
        // spinner; a spinner requested before the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        int itemId;

        // Runs each time the menu opens, so the checked radio items follow the saved modes. Any
        // playlist mode other than SEQUENTIAL checks shuffle on; repeat modes other than ONE_TRACK
        // and ALL_TRACKS check off.
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            SubMenu subMenu = itemShuffle.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.shuffle_mode_off;

                if (getSavedPlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            SubMenu subMenu = itemRepeat.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with handled false go to the base class. This includes both shuffle items, and
     * the repeat items when there is no playlist, since those cases do not set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt so refreshAdapter
                // scrolls back to it when the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String shareText = "";

                // With an active service the text is "listening to" the now-playing text, unless
                // that text is the no_track string, followed by the current item's uri when it is
                // a url. Otherwise the playlist's current track is labelled through getTrackLabel,
                // and with neither the app name fills the listening_to string.
                if (audioService != null &&
                        audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareText = getTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        // If no option has been chosen, check if the base class recognizes the selection
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service is known, the activity has a playlist and isSameAs matches it to
     * the service's playlist. Prev and next, the seek bar, and every AudioServiceReceiver message
     * depend on this test.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null ||
                playlist == null ||
                !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null ||
                !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the Set as Ringtone menu item
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            // Offered only when the device reports a phone type; setSystemSound also refuses a
            // ringtone without one.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Add the Set as Notification menu item
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add the Set as Alarm menu item
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add the Share menu item
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu or on the ACTION_ constants, with the
     * item id as the track index. An item id of -1 carries no index and goes straight to the base
     * class. Every listed group returns true, even when its enabled flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: // Set ringtone
                // When system settings are writable the storage permission step follows at once;
                // otherwise the write-settings screen comes first and onActivityResult resumes
                // with the saved request.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // Share song
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    // The track's label is shared, with the app name as fallback for an empty
                    // label; a missing playlist or item gives a toast instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Show Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only the pending item is set here; showDialog then calls
                        // onPrepareDialog, which starts the fetch for this item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case ACTION_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live and non-downloadable tracks are skipped. A connected cache service
                    // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                    // the service, and AudioCacheServiceReceiver plays the track when a broadcast
                    // with AUTOPLAY and its FROM_URI arrives.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.trackType.isLive()) {
                        // Same as download-and-play but with AUTOPLAY false, so the finished
                        // download is not played.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; without it nothing happens.
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case ACTION_PLAY:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case ACTION_PLAY_ITEM:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case ACTION_PAUSE_ITEM:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; other rows are left alone.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ACTION_STOP_ITEM:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ACTION_RESTART_ITEM:
                if (audioService != null &&
                        playlist != null) {
                    // For the service's current track the playback seeks to 0 and the cached
                    // position is reset; for any other row only the cached position is reset,
                    // which needs the cache service. The list is redrawn only when one of these
                    // happened.
                    boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);

                    boolean updateAdapter = false;

                    if (isAudioServicePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.uriAt(itemId), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.uriAt(itemId), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case ACTION_REMOVE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Context-menu group ids 11 to 19 for the download, playback and cache actions, kept apart
     * from the group ids 1 to 6 used in onCreateContextMenu.
     */
    private static final int ACTION_DOWNLOAD_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;

    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_ITEM = 15;
    private static final int ACTION_PAUSE_ITEM = 16;
    private static final int ACTION_STOP_ITEM = 17;
    private static final int ACTION_RESTART_ITEM = 18;

    private static final int ACTION_REMOVE_CACHE = 19;

    /**
     * Second step of setting a system sound. type is 1, 2 or 3 and doubles as the permission
     * request code, so onRequestPermissionsResult can map the result back; both values are stored
     * first because the rationale dialog and the result callback read them later. With storage
     * permission already granted the sound is set at once and the pending values are cleared.
     */
    private void requestPermissionAndSet(int type, int item) {
        pendingRequestCode = type;
        pendingItemIndex = item;

        // Permission has not been granted and must be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the stored request code; Cancel, or any other
                // button, drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received
                                // in the Activity's onRequestPermissionsResult(int, String[], int[]) method.
                                ActivityCompat.requestPermissions(Audio344470.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale with back or an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, listener, cancelListener);
            } else {
                // Request the permission. The result will be received
                // in the Activity's onRequestPermissionsResult(int, String[], int[]) method.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        // Permission has already been granted
        switch (type) {
            // Maps the request type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; any other type sets nothing.
            case 1:
                setSystemSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestPermissionAndSet, and the track
     * comes from pendingItemIndex. An empty grantResults array, which the framework gives for an
     * interrupted request, or a denial sets nothing. Pending values are cleared after every
     * result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step when system settings are not writable: after the user agrees, the system's
     * write-settings screen for this package opens with REQUEST_WRITE_SETTINGS, and
     * onActivityResult continues with the stored type and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingItemIndex = item;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio344470.this.getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) the answer is true with no check; from 6.0 on it is
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    /**
     * Opens the info dialog for a live stream. Task and pending item are cleared at once, on
     * whatever thread the task's listener runs, and the dialog work is posted to the handler so it
     * runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // DownloadResult.empty() marks "no stream data". It and null both produce a
                    // title-only dialog with no stream section.
                    if (result != null &&
                            result != DownloadResult.empty()) {
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song title: "Morning Show" and "Song 7" give "Morning Show", two
                        // line separators, "Song 7".
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + separator + separator + result.getSongTitle());
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero serverStatus shows as online. Listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Each statistic follows the status on its own line: current and unique
                        // listeners together, then peak, max and bitrate.
                        trackInfoShoutcast += (separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        trackInfoShoutcast += (separator + getString(R.string.metadata_peak_listeners, result.peakListeners));
                        trackInfoShoutcast += (separator + getString(R.string.metadata_max_listeners, result.maxListeners));
                        trackInfoShoutcast += (separator + getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their sections stay hidden for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog through onCreateDialog the first time and runs
                    // onPrepareDialog on every call, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The result is true for a non-null uri that differs from the
     * stored lastBadStreamUri.
     */
    private boolean hasNewTrackInfo(String uri) {
        // With lastBadStreamUri still null, as after a fresh start, any non-null uri counts as new
        // and a live stream's metadata is fetched.
        return uri != null &&
                !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Clears the track info of the last track, before another track's info is filled in.
     */
    static void resetTrackInfoState(Audio344470 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shows the track info fields in the dialog's views, once the dialog exists. A section whose
     * text is empty is hidden.
     */
    static void updateTrackInfoViews(Audio344470 activity) {
        // trackInfoView exists only after onCreateDialog built the info dialog, so until then the
        // call does nothing. Unlike onPrepareDialog, showTrackInfoSection expects every heading,
        // divider and text view to exist, and the scroll position is left as it is.
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
        showTrackInfoSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showTrackInfoSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showTrackInfoSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showTrackInfoSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showTrackInfoSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
    }

    private static void showTrackInfoSection(View view, int headingId, int lineId, int textId, String text) {
        // One visibility covers heading, divider and text; the text is set even when hidden.
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Has the options menu made again, so that it follows the new track info.
     */
    static void refreshTrackInfoMenu(Audio344470 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Dialogs here are managed through showDialog and removeDialog: each id is created once and
     * reused until removed.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The info dialog is never removed, so the next showDialog reuses
                                // it and onPrepareDialog refills it; only the flag changes here.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops it and removes the dialog, so the next
                // showDialog builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and when the activity restores its managed dialogs after
     * recreation; onCreate does not call showDialog, so restored track-info fields reach the
     * screen this way.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below follows one rule: a non-empty value shows its heading,
                // divider and text, otherwise all three are hidden, and every view is
                // null-checked.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    // Set up track info dialog
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its
                            // content; it is only restored when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the metadata fetch for the pending item, so every display of the progress
                // dialog, including one restored after recreation, starts a new task.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For live streams, metadata is fetched only when hasNewTrackInfo says the uri
                    // differs from lastBadStreamUri. Otherwise the dialog opens at once with just the
                    // title and description.
                    if (item.trackType.isLive()) {
                        if (hasNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataTaskCompleted(String uri, DownloadResult result) {
                                    // A null result only closes the progress dialog, and no info
                                    // dialog opens.
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                    }
                                    else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            // A live uri equal to lastBadStreamUri opens a title-only info dialog
                            // at once, since DownloadResult.empty() skips the stream section.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        final OnFileMetadataReadyListener listener = new OnFileMetadataReadyListener() {
                            @Override
                            public void onFileMetadataReady(final FileMetaData metadata) {
                                // Cleared on the listener's thread; the dialog changes are posted
                                // to the UI thread.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;

                                            trackInfoShoutcast = "";

                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets live under the playlist folder: folder
                        // "Audio344470/playlist_820158_245788_344470" and uri "a.mp3" open
                        // "Audio344470/playlist_820158_245788_344470/a.mp3"; a null or empty
                        // folder opens the uri as is.
                        if (item.isAsset()) {
                            LocalMetadataTask localTask = new LocalMetadataTask(listener);
                            trackInfoTask = localTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog still opens with
                                // title and description only.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";

                                            trackInfoShoutcast = "";

                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset tracks are read by uri through FileMetadataTask.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so removal of the progress
                    // dialog is posted to the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Only the write-settings screen is handled: if writing is now allowed and a request is
     * pending, the storage permission step runs with the stored type and track; if not, the
     * pending request is dropped. The base class always gets the result too.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on devices
        // without a phone radio, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set the ringtone/notification/alarm sound
     * @param track the index of the track to set
     */
    private void setSystemSound(int track, int type) {
        // Final step of setting a system sound. Checks run in order: external storage mounted,
        // playlist present, index valid, track not live, and for a ringtone a phone present; each
        // failure shows a toast and stops. On success SetRingtoneService gets the item, the
        // playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() &&
                type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }


    private String getRingtoneTypeLabel(int type) {
        // Only the three RingtoneManager types reach this method, since setSystemSound is called
        // with no others.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * For a titled item "T" with album "A" and artist "B" this gives "T (A, B)", then " " and the
     * uri if isUrl, all wrapped in the listening_to string. An untitled item uses its uri
     * alone, without parentheses.
     */
    private String getTrackLabel(AudioItem item) {
        // A null item, or one with neither title nor uri, yields the listening_to string around an
        // empty string.
        String shareText = "";

        if (item != null) {
            String title = item.title;
            shareText = (title != null && title.length() > 0 ? title : "");
            if (shareText.length() == 0) {
                String filename = item.uri;
                if (filename != null &&
                        filename.length() > 0) {
                    shareText = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0 ? true : false);
                boolean hasArtist = (artist != null && artist.length() > 0 ? true : false);
                boolean hasYear = (year != null && year.length() > 0 ? true : false);

                // Present parts are joined with commas in album, artist, year order: artist "B"
                // and year "1999" without an album give " (B, 1999)".
                if (hasAlbum ||
                        hasArtist ||
                        hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += (", " + artist);
                        }
                        if (hasYear) {
                            shareText += (", " + year);
                        }
                    }
                    else {
                        if (hasArtist) {
                            shareText += (artist);
                            if (hasYear) {
                                shareText += (", " + year);
                            }
                        }
                        else {
                            if (hasYear) {
                                shareText += (year);
                            }
                        }
                    }
                    shareText += ")";
                }

                if (item.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
        }

        // Titled and untitled results are both wrapped here.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop only send their action. Previous and next go
     * through the service when it is on this playlist; otherwise only the activity's current index
     * moves and the list is redrawn, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles against the saved mode rather than the playlist's field.
            if (getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, message);
            }
            else {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch(repeatMode) {
                case OFF:
                    String messageRepeatSingle = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messageRepeatSingle);
                    break;

                case ONE_TRACK:
                    String messageRepeatAll = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messageRepeatAll);
                    break;

                case ALL_TRACKS:
                    String messageRepeatOff = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, messageRepeatOff);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * With the refresh item present its action view becomes the refresh_progress layout; before
     * the menu exists the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh item; the remembered request is
            // cleared in both cases.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The bar is
     * looked up on each call because onStop clears it, and it is enabled only while the service is
     * on this playlist. For an active service it shows position and duration, with -1 from either
     * shown as "0:00".
     */
    private void updateFromService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater then reposts itself every 1000 ms while the service plays.
                    if (audioService.isPlaying()) {
                        // Check progress in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service is on this playlist; programmatic setProgress calls arrive with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateButtonVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old it may be.
     * PlaylistManagerReceiver answers PLAYLIST_LOADED by adopting the result and
     * PLAYLIST_NOT_LOADED by expanding from the resource arrays.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.LOAD", null, this, Audio344470_PlaylistManager.class);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344470_playlist.json");
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.SAVE", null, this, Audio344470_PlaylistManager.class);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344470_playlist.json");
        Audio344470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this playlist. Preparing broadcasts pass true, so pause already shows while a track
     * loads.
     */
    private void updateButtonVisibility(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        boolean showPlayButton = true;
        if (isPlaying &&
                isPlayingPlaylist()) {
            showPlayButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and any other mode reset the
     * icon and use the inactive tint.
     */
    private void updateShuffleButton(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the repeat icon
            // and end with different tints.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons follow the saved preferences, not the service or playlist fields.
     */
    private void updateModeButtons() {
        updateShuffleButton(getSavedPlaylistMode());
        updateRepeatButton(getSavedRepeatMode());
    }

    /**
     * One toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
     * toasts.
     */
    private Toast toast = null;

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
     * The time and title views are looked up once and cached; a null lookup leaves the text unset.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // statusText is stored even when no title view exists, so onSaveInstanceState keeps it and
        // onCreate restores it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stop blinking the current time and leave it visible
    private void stopBlinking() {
        // blinkVisible is not reset, so the next blink starts from wherever the toggle stopped.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // Used when playback stops: progress goes to 0 and the current time to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hand the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so field and argument are the same
        // object here. When the service has a playlist that isIdenticalTo does not match, one that
        // isSameAs rejects leaves the service untouched; otherwise the now-playing index is
        // carried over. The service's playback state is then copied to the new playlist, which the
        // service receives.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.clearTrackState();
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's current index is trusted when it still points at the
                    // service's current item; otherwise the item is searched in the new playlist,
                    // first as an item and then by uri. Example: index 4 no longer holds the
                    // playing item, which sits at 2 in the new list, so 2 is selected.
                    int nowPlayingIndex = audioServicePlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem.uri);
                            }
                        }
                        else {
                            nowPlayingIndex = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles playlists once the service is bound: an empty or missing service playlist
     * receives this one without auto-start; one that isSameAs matches replaces the activity's own,
     * so list and service share one object; a different non-empty playlist is left playing. A
     * pending restore then starts track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateFromService();

            // A playlist paused while away shows its current time blinking on return.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null &&
                    audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }

            updateModeButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects this activity's cache file on the service before scanning, then starts a new
     * CacheStatusTask on each connection; onStop cancels it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile("Audio344470_cache.dat");

            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio344470.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time label and then flips it: starting from
     * false, the first tick hides the label and the second shows it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step with the service once a second. It stops
     * rescheduling when the service or seek bar is null, the latter after onStop, or when the
     * service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // as long as we are playing, check again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Turns service broadcasts into UI updates. Every message is dropped unless the service is on
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Messages to the activity are only intended for the current playlist. If this is not
            // the current playlist then ignore the received message

            if (!Audio344470.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.STATE");

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets progress to "0:00" and shows the pause button before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        Audio344470.this.updateButtonVisibility(true);

                        Audio344470.this.stopBlinking();

                        if (Audio344470.this.seekBar != null) {
                            Audio344470.this.seekBar.setProgress(0);
                        }
                        Audio344470.this.setCurrentTimeText("0:00");

                        break;

                    // updateFromService also restarts the one-second progress polling.
                    case Playing:
                        Audio344470.this.updateFromService();
                        Audio344470.this.updateButtonVisibility(true);
                        Audio344470.this.stopBlinking();
                        break;

                    case Paused:
                        Audio344470.this.updateButtonVisibility(false);
                        Audio344470.this.startBlinking();
                        break;

                    // On stop the title is blanked unless it already reads no_track.
                    case Stopped:
                        Audio344470.this.resetSeekBar();
                        Audio344470.this.updateButtonVisibility(false);

                        Audio344470.this.stopBlinking();

                        if (Audio344470.this.statusText != null &&
                                !Audio344470.this.statusText.equals(getString(R.string.no_track))) {
                            Audio344470.this.setStatusText("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows show the new playback
                // state.
                RecyclerView.Adapter adapter = Audio344470.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio344470.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.SEEK_POSITION", 0);

                    Audio344470.this.seekBar.setProgress(position);
                    Audio344470.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Non-empty text while the service is
                // stopped becomes empty unless the title currently reads no_track: stopped, title
                // "Song A", new text "Song B" gives "".
                String status = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (Audio344470.this.audioService != null &&
                            Audio344470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio344470.this.statusText != null &&
                                !Audio344470.this.statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                else {
                    status = getString(R.string.no_track);
                }
                setStatusText(status);
            }
            else if ("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvevio.sholawatnissasabyan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * ERROR broadcasts show their message as a toast. Any other registered broadcast that carries
     * AUTOPLAY true, as download-and-play requests, plays the track whose uri matches FROM_URI; a
     * uri not in the playlist does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache's ERROR broadcast carries its message in ERROR_MESSAGE.
            if ("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOf(intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and removeDialog: the info dialog and the progress dialog
     * shown while metadata loads.
     */
    final static int DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    // True if the cached copy of the given audio file exists on disk
    private static boolean isCacheFileExisting(Audio344470 activity,
                                               String audioFilename) {
        // False without a connected cache service or with an empty name; otherwise the service's
        // path for the uri is checked on disk, so this does file I/O, and it is called from
        // CacheStatusTask's background thread.
        return activity.cacheService != null &&
                audioFilename != null &&
                audioFilename.length() > 0 &&
                new File(activity.cacheService.getPath(audioFilename)).exists();
    }

    private PlayerType playerType = PlayerType.STREAM;

    private int displayRotationValue = -1;

    /**
     * Reconciles cache entries with the playlist and playback on a background thread, reading
     * activity fields that the main thread sets. doInBackground reports whether any entry changed,
     * and onPostExecute redraws the list only then and only if not cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio344470 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.cacheService != null) {
                int count;

                boolean storageAvailable = ConnectionSettings.isStorageAvailable();
                boolean downloadOffline = ConnectionSettings.isAutoDownloadEnabled();

                // With a service, each track's downloaded flag is checked, queued tracks are
                // downloaded when auto-download is on, stale PLAYING or STREAMING entries are
                // stopped, and the service's current track gets its live state. When the service
                // is on another playlist, sameAsPlaylist is false, so no track is treated as
                // current.
                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    CacheItem.CacheState state;
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked each iteration so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentAudioItem);

                            CacheItem cacheItem;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded entry keeps its flag only when storage is
                                // available and the cached file exists. In every other case the flag
                                // is cleared.
                                if (cacheItem.downloaded &&
                                        !(storageAvailable && isCacheFileExisting(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                state = cacheItem.state;

                                // Only downloadable, non-live tracks are downloaded, without
                                // autoplay.
                                if (downloadOffline &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Make sure the file is downloaded
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!sameAsPlaylist || !current)) {
                                    // A track marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // Runs whether or not the uri already had a cache entry: streaming
                            // playback is marked STREAMING, other playback PLAYING, a pause
                            // PAUSED.
                            if (sameAsPlaylist &&
                                    current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded &&
                                        !(storageAvailable && isCacheFileExisting(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() &&
                    changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist with the saved modes, sync it to the service and redraw; LOADED
     * also saves it back and refreshes the player UI, EXPANDED hides the spinner.
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; a service without a playlist also counts.
                boolean sameAsAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio344470_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Saved modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeButtons();

                    // Synchronize the playlist so that any newly restored state or new tracks will be saved
                    savePlaylist();

                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateFromService();

                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the current state of the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio344470_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeButtons();

                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI,
                // by hiding the spinner; save and load errors leave it as it is.
                String status = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus activityStatus = PlaylistStatus.valueOf(status);

                    switch (activityStatus) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * -1 until onCreate resolves it through AppInfo.getThemeIndex.
     */
    int themeIndex = -1;
}
