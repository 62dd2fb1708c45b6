/*
 * Shows one playlist as a scrolling list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. onStart
 * binds both services and registers four broadcast receivers, and onStop saves, cancels background
 * work, unbinds and unregisters, so the service fields and receivers are valid only between those
 * two calls. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded and expanded by Audio344484_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it on to the service. Shuffle and repeat modes are stored in shared preferences and
 * read back whenever they are needed. Context menu actions lead to sharing, a track-info dialog
 * fed by background metadata tasks, cache operations, and setting a track as a ringtone,
 * notification or alarm sound after a chain of permission steps.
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
 * Listens to its own play, pause, previous, next, shuffle and repeat buttons, and to row clicks
 * and context-menu creation from PlaylistAdapter. Most UI state is rebuilt from the service and
 * from preferences rather than kept in fields, so fields that refer to views are looked up again
 * lazily after onStop clears them.
 */
public class Audio344484 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    
        /**
         * Fixed label handed to the base activity for analytics.
         */
        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
        /**
         * Delegates to the shared parentChecker with the fixed key "material"; the result depends
         * only on what ParentChecker does with this activity.
         */
        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }
        /**
         * Static, so one checker instance is shared by every instance of this activity.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        /**
         * Reads the names from a string-array resource; the array is part of the app resources
         * rather than built in code.
         */
        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        /**
         * Uses the same title resource that onCreate sets on the toolbar.
         */
        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio344484_activity_title);
    }

    private static boolean defaultEnabled = true;

    /**
     * Restored in onCreate and saved in onSaveInstanceState under the LAST_BAD_7_HTML key.
     * hasNewTrackInfo compares a live stream's uri against it, and a match skips the metadata
     * fetch. The volatile modifier makes a write from one thread visible to reads on another.
     */
    volatile String lastBadStreamUri;
    
    /**
     * Created in onCreate; the receivers and CacheStatusTask call getAdapter on it to trigger
     * redraws, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position saved under "listIndex" and to read the first fully
     * visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from Playlist.isExpandable over the track types and track files arrays. When true, the
     * playlist comes from Audio344484_PlaylistManager, is saved in onStop and may be reloaded or
     * expanded again in onRestart. It is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or updatePlaylistView call starts track 0 and clears
     * it again. onCreate sets it to false.
     */
    private boolean awaitingRefresh;
    
    /**
     * These three codes are passed to the runtime permission request and also record which kind of
     * sound the user asked for, so onRequestPermissionsResult can tell ringtone, notification and
     * alarm apart.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * -1 means nothing is waiting. A request code and a playlist position are stored together
     * while the write-settings screen or a permission dialog is open, and both go back to -1 when
     * the request is finished, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the chosen track, not a RingtoneManager
     * type; setAsSound receives it as the position argument.
     */
    private int pendingSoundType = -1;
    
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and applied again
     * after the description text is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by setTrackInfo, saved and restored through the bundle,
     * and read by onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it; onPrepareDialog shows nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog,
     * onSaveInstanceState and updateTrackInfoViews.
     */
    private View trackInfoView;
    /**
     * Non-null while a metadata fetch for this item is pending. It is stored as a parcelable under
     * GETTING_TRACK_INFO, and when onCreate finds it in the bundle the playlist is loaded with a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle; they belong to a different
     * numbering from the permission request codes.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    /**
     * Keys for the saved-instance bundle; each is written in onSaveInstanceState and read in
     * onCreate, so a key renamed in one place and not the other loses that value across
     * recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    
    /**
     * Keys in the preferences file returned by getAudioPreferences; the stored values are enum
     * names that are turned back into enums with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * Mirrors whatever setTrackTitle last wrote, even when the title view was not found, so the
     * text survives recreation through the bundle and is compared with the no-track string by the
     * service receiver.
     */
    private String statusText;
    /**
     * The activity's own playlist. Manager broadcasts replace it, onServiceConnected may swap it
     * for the service's instance, and isSameAs against the service's playlist decides whether the
     * controls reflect this list.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * controls background.
     */
    private int swatchColor;
    /**
     * applyControlColor overwrites both colours; updateShuffleIcon and updateRepeatIcon tint the
     * active mode with primaryColor and the inactive mode with accentColor.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; start and stop of the refresh
     * spinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu; true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The running metadata fetch for the track-info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already shown.
     */
    private Toast toast = null;
    
    /**
     * Set from the binder in onServiceConnected. Most playback actions check it for null and do
     * nothing, or fall back to local playlist changes, while it is unset.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheStore;
    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * True after onRetainCustomNonConfigurationInstance, and reset to false by the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 until onCreate fills it from AppInfo.getThemeIndex; it is passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int shareSourceId = -1;
    
    /**
     * Connection to the playback service. On connect it refreshes the controls and reconciles the
     * activity's playlist with the one the service already holds; on disconnect only the bound
     * flag is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is assumed to be a ServiceBinder, and the service itself is reached
            // through its serviceRef.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track of this playlist makes the current-time view blink, matching what the
            // Paused broadcast does.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() ==  AudioService.PlaybackState.Paused) {
                startBlinking();
            }
        if (playlist != null && audioService != null) {
    
            Playlist servicePlaylist = audioService.getPlaylist();
            
            // A service with no playlist, or an empty one, takes this activity's list without
            // being told to start playing.
            if (servicePlaylist == null || servicePlaylist.size() ==  0) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
            } else {
                // When the service is already playing the same playlist, the activity adopts the
                // service's instance, so current index and playback state are shared, and the
                // adapter is pointed at it. If the playlists differ, nothing changes and the
                // service keeps its own list.
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    
                    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(servicePlaylist);
                    }
                }
            }
            // A refresh that was waiting for the service starts the first track now that the
            // service is available.
            if (awaitingRefresh) {
                playTrack(0);
                awaitingRefresh = false;
            }
    }
            // Runs on every connection, whether or not a playlist exists yet, so the shuffle and
            // repeat icons always show the stored modes.
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private boolean cacheServiceBound;
    
    /**
     * Connection to the cache service. Each connection selects this activity's cache file and
     * starts a fresh CacheStatusTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            // The file is selected before the status task starts, so every connection begins with
            // the same fixed cache file name.
            audioCacheService.selectFile("Audio344484_cache.dat");
            cacheTask = new CacheStatusTask();
            // The task reads the activity's fields through this reference from its background
            // thread.
            cacheTask.activity = Audio344484.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The audioCacheService reference itself is left in place; only the bound flag and
            // cacheStore are cleared.
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
    
    /**
     * Flipped on every run of the blink runnable; each run sets the current-time view visible or
     * invisible from the old value and then inverts it.
     */
    private boolean blinkOn = false;
    /**
     * BlinkController calls this runnable repeatedly between startBlinking and stopBlinking; the
     * null check lets it run safely after onStop has dropped nothing but views it does not touch.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks in
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the current rotation from the default display.
     */
    private int displayRotation = -1;
    
    /**
     * Registered in onStart for the cache service's DOWNLOADED, ALREADY_IN_CACHE and ERROR
     * broadcasts, and unregistered in onStop.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Turns cache broadcasts into UI: errors become a long toast, and a broadcast flagged for
     * autoplay starts playback of the track it names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache's ERROR broadcast carries its message in ERROR_MESSAGE.
            if ("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false) && playlist != null) {
                int position = playlist.indexOf(intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI"));
                // indexOf gives a negative value when the uri is not in the current playlist, so a
                // download for a track of another playlist is ignored.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }
    
    /**
     * Maps playback-service broadcasts onto the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another playlist's events never change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.fenvevio.sholawatnissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.STATE");
                intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or not a PlaybackState name, so
                // the service must always send a valid state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, except when it already shows the no-track
                    // string, which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                    break;
                // While preparing, the title shows the service's now-playing text, the pause
                // button is shown and progress starts again from 0:00.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and current-time text to the position the service reports,
            // defaulting to 0 when the extra is absent.
            if ("com.fenvevio.sholawatnissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty or missing text is shown as the no-track string. A non-empty text is
            // replaced by an empty title when the service is stopped and the title is not already
            // the no-track string.
            if ("com.fenvevio.sholawatnissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() ==  AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes need no work here; the following STATE_CHANGED and
            // NOW_PLAYING_TEXT_CHANGED broadcasts update the controls.
            if ("com.fenvevio.sholawatnissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Playback errors are shown in place of the track title, and so are also stored in
            // statusText.
            if ("com.fenvevio.sholawatnissasabyan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * actions return at once.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    
    /**
     * Receives the results of load, expand and save requests sent to Audio344484_PlaylistManager
     * and installs any new playlist in the activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    // needNotify is worked out before the field is replaced, because afterwards playlist already
    // points at the new object. The new playlist gets the stored repeat and shuffle modes,
    // overriding the ones it was loaded with.
    if ("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentlyPlaying = playlist;
                boolean needNotify = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentlyPlaying));
                
                Playlist.RepeatMode repeat = Audio344484.this.getRepeatMode();
                
                Playlist.PlaylistMode shuffle = Audio344484.this.getPlaylistMode();
                
                Playlist newPlaylist = Audio344484_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    // When the service had no playlist or the same one, it is given the new list
                    // and its start index is reset.
                    if (needNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio344484.this.updateSeekBar();
                    // A paused track of this playlist resumes blinking, because the blink state is
                    // not carried over when the playlist object changes.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() ==  AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                return;
            }
    // No saved playlist could be loaded, so a full expansion from the resource arrays is started
    // instead.
    if ("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); 
                return;
            }
    // Same installation steps as PLAYLIST_LOADED, without the save, which expandPlaylist has
    // already asked the manager to do, and the refresh spinner is stopped even when no playlist
    // was returned.
    if ("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentlyPlaying = playlist;
                boolean needNotify = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentlyPlaying));
                
                Playlist.RepeatMode repeat = Audio344484.this.getRepeatMode();
                
                Playlist.PlaylistMode shuffle = Audio344484.this.getPlaylistMode();
                
                Playlist newPlaylist = Audio344484_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (needNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
    // Save confirmations need no handling.
    if ("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
    if ("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws
                    // otherwise. Only an expansion failure changes the UI, by stopping the spinner
                    // that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Background pass that brings the cache service's per-track records in line with what is on
     * disk and what the player is doing. It returns a Boolean that tells onPostExecute whether the
     * list must be redrawn.
     */
    final class CacheStatusTask extends AsyncTask {
    
        Audio344484 activity;
        
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needsRefresh = false;
            
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                
                boolean storageAvailable = ConnectionSettings.isStorageAvailable();
                boolean autoDownload = ConnectionSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). isCurrentTrack then has no effect, because every branch
                    // that uses it also requires playingThisPlaylist.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    
                    AudioItem nowPlayingItem;
                    if (playingThisPlaylist) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    
                    int playlistLength = activity.playlist.size();
                    // isCancelled is checked on each track, so cancel in onStop ends the pass
                    // between tracks.
                    for (int index = 0; index < playlistLength && !isCancelled(); index++) {
                        AudioItem thisItem = activity.playlist.getItem(index);
                        if (thisItem == null) continue;
                        String uri = thisItem.uri;
                        boolean isCurrentTrack = thisItem.isSameTrack(nowPlayingItem);
                        
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            // a cached entry whose file is gone is marked as not cached
                            if (item.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needsRefresh = true;
                            }
                            CacheItem.CacheState status = item.state;
                            // With auto download enabled, a queued track starts downloading,
                            // except live streams and tracks that are not downloadable.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (thisItem.isDownloadable() && !thisItem.trackType.isLive()) {
                                    activity.audioCacheService.download(thisItem.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                
                                if (!playingThisPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The current track's state is taken from the service. This runs whether
                        // or not the uri already had a cache record, and any playing or paused
                        // state asks for a redraw even if the stored state did not change.
                        if (playingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    
                    // Without a playback service only the file-existence check runs; playback
                    // states are left as they are.
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); index++) {
                        AudioItem thisItem = activity.playlist.getItem(index);
                        if (thisItem == null) continue;
                        String uri = thisItem.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(needsRefresh);
        }
    
        @Override
        protected final void onCancelled() {
        }
    
        /**
         * Runs on the main thread, and a redraw only happens when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
            return false;
    }

    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Keeps the share item pinned to the action bar when sharing is visible, and keeps the refresh
     * item only when a refresh action is needed, applying any spinner request that came in before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cleared together with removing the item, so later spinner calls only
        // record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences, so
     * the menu follows changes made through the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int shuffleID = R.id.shuffle_mode_off;
                
                Playlist.PlaylistMode shuffle = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                switch (shuffle) {
    
                case SEQUENTIAL:
                    shuffleID = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                    shuffleID = R.id.shuffle_mode_on;
                    break;
                default:
                    shuffleID = R.id.shuffle_mode_on;
                    break;
    
                }
                item = sub.findItem(shuffleID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int repeatID = R.id.repeat_mode_off;
                
                Playlist.RepeatMode repeat = getRepeatMode();
                // Any repeat mode not listed checks the repeat-off entry.
                switch (repeat) {
    
                case OFF:
                    repeatID = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatID = R.id.repeat_mode_all;
                    break;
                default:
                    repeatID = R.id.repeat_mode_off;
                    break;
    
                }
    
                item = sub.findItem(repeatID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles refresh, share, stop and the mode submenus. Items that do not set handled go on to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        boolean handled = false;
    
        switch (item.getItemId()) {
        // The list position is stored first, so updatePlaylistView can scroll back to it once the
        // expanded playlist arrives.
        case R.id.refresh:
        	{	
        		saveListPosition();
        		expandPlaylist();
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
        		handled = true;
        	}
            
            break;
            
        // While the service is active the text combines the service's now-playing text with the
        // current item's uri for url items. For example, "Song A" playing from a url item gives
        // the listening_to text for "Song A", a space, then the uri. Otherwise the playlist's
        // current item is used, and an empty result falls back to the app name.
        case R.id.share:
            {
        	String url = "";
                
                if (audioService != null && audioService.isActive()) {                 
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += item2.uri;
                    }
                    
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    
                    AudioItem item2 = playlist.getCurrentItem();
                    url = buildShareText(item2);
                }
                
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                }
                
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(share);
                handled = true;
            }
            break;
            
        // Always answers with a toast saying there is no current track.
        case R.id.goto_current_track:
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
    
        case R.id.stop:
            // The stop request is sent to the service as a start intent carrying its stop action.
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
            
        // The shuffle entries do not mark the item handled, so the base class also receives them
        // after the mode is changed.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
    
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
            
        // Repeat entries are acted on only when a playlist exists; otherwise the base class
        // handles them.
        case R.id.repeat_mode_off:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
        }
            break;
    
        case R.id.repeat_mode_single:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
        }
            break;
            
        case R.id.repeat_mode_all:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
        }
            break;
    
        default:
            break;
        }
    
        return handled ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * Refreshes the seek bar and current-time text, then runs again 1000 ms later while the
     * service reports playing, so the loop ends by itself when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        if (audioService != null) {
        if (seekBar != null) {
            int seekPosition = audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the time text shows 0:00.
            if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormatter.format(seekPosition));
            } else {
            seekBar.setProgress(seekPosition);
            setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        }
    }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Colour -1 means the primary colour is derived from the toolbar theme's control colour; any
     * other value is used as given. The accent colour equals the primary colour unless a toolbar
     * theme exists, in which case getSecondaryColor works it out from the toolbar colour.
     */
    private void applyControlColor(int color) {
    if (color == -1) {
        int toolbarThemeId = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
        int toolbarColor = ThemeUtils.getToolbarColor(this, toolbarThemeId);
            primaryColor = ThemeUtils.getControlColor(toolbarColor);
        }
    } else {
        primaryColor = color;
    }
    accentColor = primaryColor;
    int toolbarThemeId = ThemeUtils.getThemeAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
        int toolbarColor = ThemeUtils.getToolbarColor(this, toolbarThemeId);
        accentColor = ThemeUtils.getSecondaryColor(toolbarColor, primaryColor);
    }
    
        // Transport buttons and time texts use the primary colour, and the shuffle and repeat
        // indicators use the accent colour.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    
    }
    
    /**
     * A swatch of -1 leaves the controls background as it is; the control colour is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
    
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
    
        LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(this.swatchColor);
        
        }
    
        applyControlColor(controlColor);
    }
    
    @Override
    protected void setContentView() {
    setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the list and controls, restores saved state, and either builds the playlist directly
     * or asks the playlist manager to load it, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio344484_activity_title);
    
        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout, and the stub is hidden if inflation gives nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
        vs.setLayoutResource(R.layout.music_controls);
        vs.setInflatedId(View.NO_ID);
        View v2 = vs.inflate();
        if (v2 == null) {
            vs.setVisibility(View.GONE);
        }
    }
    
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them; the other buttons only need the click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
    
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
    
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Recycler calls below assume this view exists in the layout, since it is used without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean restoringTrackTitle = false;
        
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getThemeIndex(this);
        }
        
        // trackInfoItem in the bundle means a metadata fetch was still pending, which
        // restoringTrackTitle records for the load below.
        if (savedInstanceState != null) {
            
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadStreamUri = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackTitle = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last title text; setTrackTitle also writes it back to statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        
        }
        
        awaitingRefresh = false;
// When the manager is not already loading or expanding, a new request starts here. Otherwise the
// result of the running request arrives through PlaylistManagerReceiver after onStart registers
// it.
if (!Audio344484_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio344484_track_types, R.array.Audio344484_track_files);
            if (playlistExpandable) {
            needRefreshAction = true;
// Max age 0 when the track-info dialog is shown or being restored, otherwise one day (86,400,000
// ms); the age goes to the manager as MAX_AGE_MILLISECS.
loadPlaylist((showingTrackInfo || restoringTrackTitle) ? 0L : DateUtils.DAY_IN_MILLIS);
        } else {
            
            // A playlist that is not expandable is built straight from the resource arrays with
            // the stored modes, and no manager round trip happens.
            Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
exp.folderPath = "Audio344484/playlist_820158_245788_344484";
            Playlist.PlaylistExpander tracks = exp.withTracks(this, R.array.Audio344484_track_files, R.array.Audio344484_track_titles, R.array.Audio344484_track_descriptions, R.array.Audio344484_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracks.playlistMode = getPlaylistMode();
            tracks.repeatMode = getRepeatMode();
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();
updatePlaylistView();
        }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio344484_track_types, R.array.Audio344484_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown again for an expansion still running from before.
            if (Audio344484_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Theme-derived colours are used until onToolbarSwatchReady supplies a control colour.
        applyControlColor(-1);
        
    }
    
    /**
     * Gives "audio_event": "Audio" is lower-cased and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds both services and registers the four receivers. Each step is guarded, so only what
     * onStop removed is created again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceBindRequested stops a second bind while the first one has not connected yet.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        // The receivers are fields that onStop clears, so each start registers fresh ones.
        if (audioServiceReceiver == null) {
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
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_SET"); 
            filter.addAction("com.fenvevio.sholawatnissasabyan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    
        // Syncs the controls with any service state already known; onServiceConnected does it
        // again once the service arrives.
        updateSeekBar();
    
    }

    /**
     * For expandable playlists, coming back from the stopped state either repeats the expansion or
     * reloads the saved copy with a one-day max age, depending on where the manager last stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.resume();
            
            PlaylistStatus status = Audio344484_PlaylistManager.getStatus(this);
            if (status ==  PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status ==  PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Stores the list scroll position and playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
        
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, stops
     * background work, releases both services and all receivers, and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
    
        if (playlistExpandable) {
            if (!Audio344484_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // Cancelled with interruption, so the cache pass stops between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    
        // Unbinds when a bind was only requested and has not connected yet as well, since
        // bindService has already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache every time, so it is unbound even before it has connected.
        unbindService(cacheConnection);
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
    
        // Cleared so setTrackTitle and updateSeekBar look the views up again, and updateSeekBar
        // refreshes the title on the next start.
        trackTitleView = null;
        seekBar = null;
        // Blinking starts again when the service connects on the next start.
        stopBlinking();
    
        // Only the spinner is removed; an expansion that is running keeps going in the manager.
        stopRefreshProgress();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    
        // The track-info fetch is cancelled only here and when its progress dialog is cancelled,
        // so it survives onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
    
        trackInfoItem = null;
    
        audioService = null;
    
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        
    }
    
    /**
     * Writes the track-info state, status text and refresh flags into the bundle that onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadStreamUri);
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing and its scroll view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    
    }

    /**
     * Gives the manager a playlist built from the folder path, stored modes and owner class, plus
     * the resource array ids to expand it from. The manager is asked to save the result to the
     * playlist file and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344484_PlaylistManager.class);
        
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
exp.folderPath = "Audio344484/playlist_820158_245788_344484";
        exp.loadMode = Playlist.LoadMode.AUTOMATIC;
        exp.playlistMode = getPlaylistMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();
// The playlist is handed over through a static setter before the intent starts, so it is in place
// when the manager handles the EXPAND action.
Audio344484_PlaylistManager.setPlaylist(exp.build());
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344484_track_files);
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344484_track_titles);
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344484_track_descriptions);
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344484_track_types);
serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344484_playlist.json");
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        startRefreshProgress();
        
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
     * the same adapter when a new playlist arrives.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
    
        if (recyclerView.getAdapter() ==  null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344484));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        
        // Scrolls back to the row saved under "listIndex" by saveListPosition, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    
        // A waiting refresh starts track 0 only when the service is stopped, or paused on a
        // different playlist; it is cleared either way once both a playlist and the service exist.
        if (awaitingRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            awaitingRefresh = false;
        }
    }

    /**
     * Negative positions come without a row and are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row, hands the playlist to the service without autostart and sends a play intent
     * with the track index. Without a service or an adapter item only the playlist's current index
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if ((a != null ? a.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that updateSeekBar, which sets the title only when this view is null,
            // reloads the now-playing text.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind. The method returns before
            // updateSeekBar, and onServiceConnected refreshes the controls instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }
    
    /**
     * Each entry carries the playlist position as its item id, and its group id picks the action:
     * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position gives no
     * entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry needs a phone radio, as reported by hasTelephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateContextMenu, and the group id
        // selects the action. An id of -1 therefore means there is no position, and the item goes
        // to super.
        int position = item.getItemId();
        if (position ==  -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Setting a system sound needs write-settings access first. With it the storage step runs
        // at once; without it the settings screen is offered, and onActivityResult continues with
        // the storage step.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(SET_RINGTONE_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsThen(SET_RINGTONE_REQUEST_CODE, position);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(SET_NOTIFICATION_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsThen(SET_NOTIFICATION_REQUEST_CODE, position);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(SET_ALARM_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsThen(SET_ALARM_REQUEST_CODE, position);
                }
            }
            break;
        // Builds share text for the chosen row with buildShareText, falling back to the app name.
        // A missing item or playlist shows a toast instead.
        case 4: 
            if (shareMenuEnabled) {
                
                String url;
                Intent share = null;
                if (playlist != null) {
                    AudioItem nowPlaying = playlist.getItem(position);
                    if (nowPlaying != null) {
                        url = buildShareText(nowPlaying);
                        if (url.length() == 0) {
                        	url = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, url);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null)
                    startActivity(share);
            }
            break;
        default:
        	// Groups not handled above are matched again here; any group not listed goes to the
        	// base class.
        	switch (item.getGroupId()) {
            // Records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.trackType.isLive();
                        trackInfoItem = item2;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // With the cache service bound, the download is requested directly. Otherwise a
            // DOWNLOAD intent with AUTOPLAY true starts the service, and AudioCacheServiceReceiver
            // plays the track when the resulting broadcast carries that flag. Live streams and
            // items that are not downloadable are skipped.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            // Same path as group 11, but with autoplay off, so the track is only cached.
            case 12:
                // queue for caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Only possible while the cache service is bound; there is no intent fallback for
            // cancelling.
            case 13:
                // unqueue from caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        	// Pauses only when the row is the current track of the playlist the service is
        	// playing; other rows are ignored.
        	case 16:
                // pause
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
				break;
        	// Stops under the same condition as pause.
        	case 17:
                // stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
				break;
        	// For the current track the service seeks to 0 and the cached position is reset. For
        	// any other row only the cached position is reset, and only while the cache service is
        	// bound. Rows are redrawn whenever something was reset.
        	case 18:
                // rewind to the start of the track
                if (audioService != null) {
                    if (playlist != null) {
                        boolean goSomewhere = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                            }
                            goSomewhere = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.uriAt(position), 0);
                                goSomewhere = true;
                            }
                        }
                        if (goSomewhere) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                }
				break;
            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        	}
        }
        // Every matched group counts as handled, even when its enabled flag stopped it from
        // acting.
        return true;
    }
    
    /**
     * Last step before setting a sound: records the request, then either asks for storage
     * permission or, if it is already granted, sets the sound at once and clears the pending
     * state. The request code both identifies the permission request and selects the sound type.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // When a rationale is due, a dialog explains the need first, and OK then asks for
            // permission using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio344484.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        // The same listener serves both buttons, so Cancel and any other button
                        // clear the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            
        } else {
            switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST_CODE:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }
    
    /**
     * Records the request and offers to open the system screen that grants write-settings access
     * to this package; onActivityResult resumes the request when it returns.
     */
    private void requestWriteSettingsThen(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenvevio.sholawatnissasabyan"));
                    // 50 is the request code that onActivityResult matches to resume the pending
                    // sound request.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
    
    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id;
     * dismissing with back or outside the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * After the write-settings screen returns, access is checked again, because the result code
     * does not say whether it was granted. A stored request goes on to the storage step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
            break;
        default:
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A grant applies the stored position to the sound type chosen by the request code. The
     * pending state is cleared in every case, denials and unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }
    
    /**
     * Before API 23 (M) apps do not need this special access, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
            
        } else {
            return true;
        }
    }
    
    /**
     * Called from a metadata task's listener. Pending state is cleared at once, and the dialog
     * switch is posted to the handler so it runs on the activity's thread: the progress dialog is
     * removed, the fields are filled, scrolling starts at the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }
    
    /**
     * True when uri is non-null and differs from lastBadStreamUri. A live stream whose pathname equals
     * lastBadStreamUri is not fetched again and gets an empty result.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }
    
    /**
     * The info dialog inflates trackInfoView and clears showingTrackInfo on OK or cancel. The
     * progress dialog is indeterminate, and cancelling it cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            DialogInterface.OnClickListener doneClicked = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelClicked = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, doneClicked).setOnCancelListener(cancelClicked).create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog info1 = new ProgressDialog(this);
            dialog = info1;
            info1.setMessage(getString(R.string.getting_track_info));
            info1.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it again the next time it is shown.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            };
            info1.setOnCancelListener(cancelListener);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Fills the dialog each time it is shown. For the info dialog that means copying the stored
     * fields into the views; for the progress dialog it means starting the metadata fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
        	// Nothing is filled unless the info dialog is meant to be visible and its view has
        	// been inflated.
        	if (!showingTrackInfo || trackInfoView == null) return;
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, the trackInfoShoutcast text and description follow one pattern:
            // a null or empty value hides the heading, divider and text together.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                
                    // The saved scroll offset is applied only when there is a description, and it
                    // is posted so it runs after the new text has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            final AudioItem item = trackInfoItem;
            // No item to fetch, as happens after recreation once the fetch has ended, so the
            // progress dialog is removed through a posted call.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override public void run() {
                                Audio344484.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                    });
                }
                return;
            }
            // Live streams use StreamMetadataTask on the uri, unless hasNewTrackInfo rejects it,
            // in which case the info dialog opens at once with an empty result.
            if (item.trackType.isLive()) {
                String cachedPathname = item.uri;
                if (hasNewTrackInfo(cachedPathname)) {
                	trackInfoItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataTaskCompleted(String pathname, DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    StreamMetadataTask ct = new StreamMetadataTask(listener);
                    metadataTask = ct;
                    ct.execute(new String[] {cachedPathname});
                } else {
                    showTrackInfo(item, DownloadResult.empty());
                }
            } else {
                trackInfoItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataTaskCompleted(String pathname, DownloadResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // Assets are opened through the asset manager with the playlist folder prefixed.
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3". If the file
                // cannot be opened, pending state is cleared and the progress dialog is removed.
                if (item.isAsset()) {
                    LocalMetadataTask lt = new LocalMetadataTask(listener);
                    metadataTask = lt;
                    try {
                        String pathname = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            pathname = folder + "/" + pathname;
                        }
                        lt.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override public void run() {
                                        Audio344484.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                            });
                        }
                    }
                } else {
                    // Any other track is read by FileMetadataTask straight from its uri.
                    FileMetadataTask ft = new FileMetadataTask(listener);
                    metadataTask = ft;
                    ft.execute(new String[] {item.uri});
                }
            }
            break;
        }
    }
    
    /**
     * Handles the control-bar buttons. Play, pause and stop need the service; previous and next
     * fall back to moving the playlist locally when the service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
                
                if (id ==  R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so it plays the
                    // current index of this list, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service playing this list, the local current index moves and the
                    // rows are redrawn, but nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                
                // The toolbar button toggles between sequential and shuffle and confirms the
                // change with a toast.
                Playlist.PlaylistMode shuffle = getPlaylistMode();
                if (shuffle ==  Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Before the menu exists only the request is stored, and onCreateOptionsMenu starts the
     * spinner once it finds the refresh item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also drops a stored request, so a menu built later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Looks the seek bar up again each call, because onStop clears it. It is enabled only when the
     * service is playing this playlist; then the maximum, position, total time, play or pause
     * button and a user-seek listener are set up. A position or duration of -1 is shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isActive()) {
                        seekBar.setMax(audioService.getDuration());
                        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                        int seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                        } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        }
                        int trackDuration = audioService.getDuration();
                        if (trackDuration != -1) {
                        setTimeTotal(TimeFormatter.format(trackDuration));
                        } else {
                        setTimeTotal("0:00");
                        }
                        // Starts the once-a-second progressUpdater loop while playing.
                        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        seekBar.setProgress(0);
                    }
                    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user move playback, and only while the service
                                // still plays this list; the time text follows the drag either
                                // way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setTimeCurrent(TimeFormatter.format(progress));
                                    }
                                }
                            }
                    };
                    seekBar.setOnSeekBarChangeListener(seekListener);
                    boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);
                } else {
                    seekBar.setEnabled(false);
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Checks only that the service holds the same playlist, not whether anything is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The manager loads the saved playlist file when it is no older than age milliseconds, and
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
        Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.LOAD", null, this, Audio344484_PlaylistManager.class);
serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344484_playlist.json");
        serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(serviceIntent);
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent, and
     * the manager answers with PLAYLIST_SAVED or an ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.SAVE", null, this, Audio344484_PlaylistManager.class);
serviceIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", "Audio344484_playlist.json");
        Audio344484_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available the device is treated as having telephony.
        return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }
    
    /**
     * The pause button is shown only when playing is true and the service holds this playlist; in
     * every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing;
        if (show) if (!isPlayingThisPlaylist()) show = false;
    
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    
    }
    
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.PlaylistMode shuffle) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE keeps the current drawable and uses the primary tint. SEQUENTIAL and any
            // other mode reset the shuffle drawable with the accent tint.
            switch (shuffle) {
    
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the
            // primary tint, and OFF and any other mode the accent tint.
            switch (repeat) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Null or empty messages are ignored, which lets the menu handlers pass null for a mode change
     * without a toast.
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
     * The time views are looked up on first use and kept; a missing view makes the call do
     * nothing.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(text);
    }
    
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }
    
    /**
     * statusText is updated before the view lookup, so the text is saved even when the title view
     * is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    
    /**
     * The file name does not contain this class's name, so the stored modes are not tied to this
     * activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvevio.sholawatnissasabyan.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the enum
     * name with a synchronous commit, so getRepeatMode reads it back right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
    
        updateRepeatIcon(repeat);
    
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor1 = prefs.edit();
            if (editor1 != null) {
                editor1.putString(REPEAT_MODE, repeat.name());
                editor1.commit();
            }
        }
    
        if (message != null && message.length() > 0) showToast(message);
    }
    
    /**
     * Shuffles the local playlist, then sets the mode on the service's playlist, which is shuffled
     * as well only when hasSameTracks reports that its tracks differ from the local list's. The
     * mode is then shown and stored.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffle, String message) {
       
        if (playlist != null) {
            playlist.playlistMode = shuffle;
            if (shuffle ==  Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
    
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffle;
            if (shuffle ==  Playlist.PlaylistMode.SHUFFLE) {
                boolean needShuffle = playlist == null ? true : !servicePlaylist.hasSameTracks(playlist);
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
    
        updateShuffleIcon(shuffle);
        
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor1 = prefs.edit();
            if (editor1 != null) {
                editor1.putString(PLAYLIST_MODE, shuffle.name());
                editor1.commit();
            }
        }
    
        if (message != null && message.length() > 0) showToast(message);
    }
    
    /**
     * The stored name, defaulting to OFF, decides the mode. Enum.valueOf never returns null, so
     * the playlist and service fallbacks are reached only when no preferences object is available,
     * and a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
    
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String enumName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(enumName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
    
        return repeat;
    }
    
    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default and the playlist and service modes
     * as fallbacks.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode shuffle = null;
    
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String enumName = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistMode.valueOf(enumName);
        }
    
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playlistMode;
            } else if (audioService != null) {
                shuffle = audioService.getPlaylistMode();
            } else {
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        
        return shuffle;
    
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor1 = prefs.edit();
            if (editor1 != null) {
                editor1.putInt("listIndex", index);
                if (playlist != null) {
                    editor1.putString("playerState", playlist.playbackState.name());
                    editor1.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor1.commit();
            }
        }
        }
    }
        
    /**
     * Builds the title followed by album, artist and year in brackets, keeping only the parts
     * present. For example, title "Song", album "Alb" and artist "Band" give "Song (Alb, Band)".
     * Url items then get a space and the uri, an item without a title uses its uri alone, and the
     * result is finally put into the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String url = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder buf = new StringBuilder(title);
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    buf.append(" (");
                    if (hasAlbum) {
                        buf.append(album);
                        if (hasArtist) buf.append(", ").append(artist);
                        if (hasYear) buf.append(", ").append(year);
                    } else if (hasArtist) {
                        buf.append(artist);
                        if (hasYear) buf.append(", ").append(year);
                    } else if (hasYear) {
                        buf.append(year);
                    }
                    buf.append(")");
                }
                title = buf.toString();
                
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                url = title;
            } else {
                String strippedURL = item.uri;
                if (strippedURL != null && strippedURL.length() > 0) url = item.uri; 
            }
        }
        
        url = getString(R.string.listening_to, url);
        
        return url;
    }
    
    /**
     * Needs mounted external storage and a valid playlist row. Live streams cannot be set, and a
     * ringtone needs telephony. Otherwise the item, the playlist folder and the sound type go to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
     */
    private void setAsSound(int position, int which) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
            if (item.trackType.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
            } else {
                
                if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
    }
    }
        
    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
    switch (which) {
    case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    default:
        throw new IllegalArgumentException("Invalid type: " + which);
    }
    }

    /**
     * True only when the cache service is bound, the uri is not empty, and the file at the path
     * the cache service gives for it exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * With a real result, the title gets the song title after a blank line, for example "Radio", a
     * blank line, then "Tune", and trackInfoShoutcast holds the online status, listener counts and
     * bitrate on separate lines. A null or empty result keeps the plain title and empties that
     * section. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String NL = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NL + NL + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(NL)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                .append(NL)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                .append(NL)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                .append(NL)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The current-time view is made visible again, so stopping never leaves it hidden in the
     * middle of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then puts it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receiver callers assign newPlaylist to the playlist field before calling, so the
        // identity check also compares against the new list. A service playing an unrelated
        // playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearTrackState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. For example, if the current item sits at index 5 of
                    // the new list, index 5 becomes its current index.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show the
                // right playing or paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service that had no playlist at all receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A track-info fetch has ended: nothing is pending, and the dialog opens at the top.
     */
    static void resetTrackInfoState(Audio344484 activity) {
        activity.metadataTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Puts the track-info fields into the dialog's views, when they exist. A section whose text is
     * empty is hidden.
     */
    static void updateTrackInfoViews(Audio344484 activity) {
        View v = activity.trackInfoView;
        if (v == null) return;
        TextView tv = v.findViewById(R.id.title_text);
        String title = activity.trackInfoTitle;
        // An empty or missing title shows the no-title string instead.
        if (tv != null) tv.setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
        showTrackInfoSection(v, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showTrackInfoSection(v, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showTrackInfoSection(v, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showTrackInfoSection(v, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showTrackInfoSection(v, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
    }

    private static void showTrackInfoSection(View v, int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the divider and the text together; for example ""
        // gives GONE for all three, while the text is still written.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = v.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View divider = v.findViewById(lineId);
        if (divider != null) divider.setVisibility(visibility);
        TextView tv = v.findViewById(textId);
        if (tv != null) {
            tv.setText(text);
            tv.setVisibility(visibility);
        }
    }

    /**
     * The options menu is built again, so it follows the track-info state.
     */
    static void refreshTrackInfoMenu(Audio344484 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Both icons are drawn from the stored preferences, not from the playlist object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }
    
}
