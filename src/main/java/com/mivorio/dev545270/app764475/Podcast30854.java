/*
 * Shows one podcast's episode list and controls playback and downloads for it by working with two
 * bound services: AudioService plays a Playlist, and AudioCacheService keeps a download and
 * playback status for each episode URI. The playlist is built straight from resource arrays, or,
 * when Playlist.isExpandable says so, loaded or expanded through Podcast30854_PlaylistManager
 * intents whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers four receivers, and onStop saves state, cancels the CacheSyncTask,
 * unbinds and unregisters them, so receiver and menu code must tolerate null service fields.
 * Context menus carry the episode index as the item id and the action as the group id. The
 * ringtone-type actions pass through a write-settings step and a storage-permission step, with the
 * pending action held in two fields between the steps.
 */
package com.mivorio.dev545270.app764475;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast30854
    extends MivorioActivity
    implements View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener,
        EpisodeListAdapter.EpisodeMenuListener {

	/**
	 * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog. The progress dialog with id 3 is shown first and onPrepareDialog starts the
	 * metadata fetch from it; showTrackInfo later removes it and shows the details dialog with id
	 * 2.
	 */
	static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Assigned to audioService.playerType whenever this screen hands its playlist to the service,
     * and also sent as the PLAYER_TYPE extra on the start intent, the toolbar play intent and the
     * pending play intent.
     */
    private static final int PLAYER_TYPE = 2;
	
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    
    /**
     * Static switch checked by onCreateItemContextMenu before it offers the download entries for
     * an uncached remote episode.
     */
    private static boolean downloadEnabled = true;

    /**
     * Launch-intent extra holding an episode index; onCreate copies it into pendingAutoPlayTrack,
     * with -1 when it is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys used only by onSaveInstanceState and the restore block in onCreate; a key added
     * on one side must be added on the other or the value is lost on recreation.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
     * Resolved once in onCreate through AppIds when still -1; the share actions use it to name the
     * app when no episode text can be built.
     */
    int appNameResId = -1;
    
    /**
     * These values do two jobs: they are the action type held in pendingPermissionRequest and the
     * request code passed to requestPermissions, which is how onRequestPermissionsResult maps a
     * grant back to a ringtone, notification or alarm action. REQUEST_WRITE_SETTINGS is the
     * startActivityForResult code for the system write-settings screen and must stay different
     * from 1 to 3.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The action and episode index that wait on a permission answer; -1 in both means nothing is
     * pending. They are set by setRingtoneWithPermission and requestWriteSettingsPermission and
     * cleared after every answer, refusal or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Bundle key under which lastBadHtml survives recreation.
     */
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle keys for the refresh spinner state, the refresh-menu flag, the expandable flag and
     * the status text shown in the track title.
     */
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS = "StatusText";
    /**
     * SharedPreferences keys written by saveListState through getPreferences; updateList reads the
     * list index back to restore the scroll position, with 0 as the default.
     */
    private static final String SAVE_LIST_INDEX = "listIndex";
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";

    /**
     * Starts as STREAM and is replaced in each onStart by the value from
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Context-menu group ids. Each entry's item id is the episode index, so onContextItemSelected
     * switches on getGroupId and passes getItemId along as the index.
     */
    private static final int ID_RINGTONE_OPTION = 1;
    private static final int ID_NOTIFICATION_SOUND_OPTION = 2;
    private static final int ID_ALARM_SOUND_OPTION = 3;
    private static final int ID_SHARE_OPTION = 4;  

    private static final int ID_DOWNLOAD_AND_PLAY_OPTION = 11;
    private static final int ID_DOWNLOAD_ONLY_OPTION = 12;
    private static final int ID_CANCEL_DOWNLOAD_OPTION = 13;
    private static final int ID_STREAM_OPTION = 14;
    private static final int ID_PLAY_OPTION = 15;
    private static final int ID_PAUSE_OPTION = 16;
    private static final int ID_STOP_OPTION = 17;
    private static final int ID_REWIND_OPTION = 18;
    private static final int ID_DELETE_OPTION = 19;

    private static final int ID_TRACK_INFO_OPTION = 6;

    /**
     * One Toast kept for setRepeatMode, so repeated taps replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    
	/**
	 * PLAYLIST_FILENAME is handed to the playlist manager on every load, expand and save.
	 * CACHE_INDEX_FILENAME is preloaded into the cache service and is one of the two names the
	 * cache LOADED broadcast is matched against.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast30854_playlist.json";
	private static final String CACHE_INDEX_FILENAME = "Podcast30854_cache.dat";

    /**
     * Compared by isNewBadHtml with an episode URI; when it matches, the stream-info fetch is
     * skipped and empty info is shown. volatile makes a write from another thread visible to the
     * main thread reading it.
     */
    volatile String lastBadHtml;
    
    /**
     * playlistExpandable selects the manager-based load path and is also checked in onStop and
     * onRestart; refreshPending, when set, makes updateList and the service connection start
     * episode 0 on an idle player; retainingConfig is set by
     * onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * pendingAutoPlayTrack is the episode to start once both the playlist and the service are
     * ready; updateList and the audio connection consume it and reset it to -1, so it plays at
     * most once per launch.
     */
    private boolean shareOptionEnabled = true;
    private int pendingAutoPlayTrack = -1;

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshAnimating
     * records a spinner requested before that item existed, so the menu can start it once
     * refreshMenuItem is found. Both are saved in the bundle so a spinner survives rotation.
     */
    private boolean needRefresh;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * Text for the details dialog. setTrackInfo fills it and onPrepareDialog reads it, and it is
     * saved in the bundle so the dialog can be rebuilt after recreation; trackInfoScrollY restores
     * the dialog's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is true while the details dialog is up; pendingTrackItem is the episode
     * whose metadata is being fetched; trackInfoTask is the running fetch, kept so the progress
     * dialog's cancel and onDestroy can stop it.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    LoaderTask trackInfoTask;
    private View trackInfoView;

    /**
     * The service fields are filled by the two ServiceConnection callbacks and are null before
     * binding; audioCacheService is cleared again in onStop, audioService only in onDestroy.
     */
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheLoad;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recent sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The time and title views are looked up lazily by setCurrentTimeText and setTrackTitle, and
     * set back to null so that a later call looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    private String statusText;

    /**
     * serviceBound is set in onServiceConnected, and serviceStarting is set before each
     * bindService so that onStart and playTrackAt do not bind twice while a connection is still
     * pending. The cache service uses cacheServiceStarted the same way. onStop unbinds whenever
     * either flag of a pair is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * The three ringtone-type flags gate those actions in onContextItemSelected; shareMenuEnabled
     * gates both adding the Share entry and handling it.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    
    /**
     * Visibility the time view gets on the next timeBlinker tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created on the thread that builds the activity, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, for which onStart registers
     * it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev545270.app764475.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt
     * Podcast30854_PlaylistManager.getCurrentPlaylist as the new list, reset repeat to OFF and
     * take shuffle from getShuffleMode, then sync the service and rebuild the rows. NOT_LOADED
     * falls back to a full expand, and an expand error stops the spinner and shows a toast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or its playlist isSameAs the old one, so a service playing another
                // screen's list is left alone.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result changes nothing, and the screen keeps its previous list.
                Playlist loaded = Podcast30854_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    
                    // Only the LOADED path saves here; the expand request already sets
                    // SAVE_AFTER_EXPANDING, so the EXPANDED path does not send a second save.
                    savePlaylist();
                    
                    if (autoPlay) {
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist starts the refresh spinner; the EXPANDED broadcast or an
                // ERROR_EXPANDING status stops it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Podcast30854_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    if (autoPlay) {
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Runs even when the expanded list is null, so the spinner never stays on after an
                // expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that matches no constant, and nothing here
                // catches it.
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            Toast.makeText(Podcast30854.this, com.mivorio.dev545270.app764475.R.string.error_playlist_not_loaded, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the episode rows in step with the cache service: status changes redraw the list, a
     * deletion of one of this playlist's files shows a toast, loading a cache index starts a
     * CacheSyncTask, and error broadcasts show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is assigned in onCreate before any receiver is registered in
                // onStart, so only the adapter needs a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted URI belongs to this playlist, so
                    // deletions made for other lists stay silent here.
                    if (playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast30854.this, com.mivorio.dev545270.app764475.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
            	// Only the two cache files this screen uses trigger a resync; LOADED broadcasts
            	// for other files are ignored.
            	if (file != null && (file.equals("audio_cache.dat")
            			|| file.equals(CACHE_INDEX_FILENAME))) {
                    // Statuses may have come from a freshly loaded index, so they are reconciled
                    // with the files and the player before the rows are redrawn.
                    startCacheSyncTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	}
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                // A null or empty ERROR_MESSAGE shows no toast.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast30854.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Turns player broadcasts into UI updates for this screen only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback never moves this seek bar or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
                intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, and formatTime turns the
                    // milliseconds into the time label.
                    int value = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(formatTime(value));
                }
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // setTrackTitle also stores the message in statusText, which
                    // onSaveInstanceState keeps, so the error is still shown after rotation.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Second permission step for a ringtone-type action. It records the action and index, then
     * checks WRITE_EXTERNAL_STORAGE: when granted it applies the sound at once and clears the
     * pending state; otherwise it shows a rationale dialog or requests directly, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks only after the user taps OK; Cancel reaches the default
            // branch, and a back press reaches the cancel listener, and both clear the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                CharSequence reason = getString(com.mivorio.dev545270.app764475.R.string.file_save_permission_request);
                showPermissionDialog(reason.toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the type here, so
                                        // the request code is 1, 2 or 3 as on the direct path.
                                        ActivityCompat.requestPermissions(Podcast30854.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The type doubles as the request code, which is how onRequestPermissionsResult
                // knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the permission constant to the RingtoneManager type; an unknown type applies
            // nothing but still clears the pending state.
            switch (type) {
                case PERMISSION_SET_RINGTONE: {
                    applyRingtoneOrAlarm(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_SET_NOTIFICATION_SOUND: {
                    applyRingtoneOrAlarm(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_SET_ALARM_SOUND: {
                    applyRingtoneOrAlarm(id, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. onCreate passes one day unless a track-info dialog is being restored,
     * and then 0. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.LOAD", null,
                Podcast30854.this, Podcast30854_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Ends a metadata fetch by clearing the task and pending item right away, so
     * onSaveInstanceState no longer saves a pending fetch, and doing all dialog work in a runnable
     * posted to handler, so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next track-info
                    // request recreates it through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The fields are filled before showDialog because onPrepareDialog for
                    // DIALOG_TRACK_INFO reads them to fill the views; the scroll is reset so a new
                    // episode opens at the top.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on isNewBadHtml for the episode URI.
                    Analytics.trackEvent("Podcast",
                            "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the episode and optional stream info. With no info, or the
     * ShoutcastInfo.empty() object (compared by identity), only the title is set and the stream
     * section is blank, so onPrepareDialog hides it. Artist, album and year are always blank here,
     * so those sections are hidden too.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String sep = System.getProperty("line.separator");
            // A non-empty song title goes under the episode title after a blank line; for example
            // "Ep 1" with song "Live set" gives "Ep 1", an empty line, then "Live set".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    (item.title + sep + sep + info.getSongTitle()) : item.title;
            // Any non-zero status counts as online. The five formatted lines (status, current and
            // unique listeners, peak, max, bitrate) are joined with the platform line separator.
            String status = getString(info.status != 0 ?
                    com.mivorio.dev545270.app764475.R.string.metadata_status_online :
                    com.mivorio.dev545270.app764475.R.string.metadata_status_offline);
            String listeners = getString(com.mivorio.dev545270.app764475.R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(com.mivorio.dev545270.app764475.R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(com.mivorio.dev545270.app764475.R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(com.mivorio.dev545270.app764475.R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status + sep
                    + listeners + sep
                    + peakListeners + sep
                    + maxListeners + sep
                    + bitrate;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the PendingIntent that starts AudioService playing the given index of this screen's
     * playlist, with the player type, playlist id, the manager's prefix and an optional title. It
     * also carries, as PLAYLIST_LOAD_INTENT, a second PendingIntent for the manager's load intent
     * of PLAYLIST_FILENAME.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_MANAGER_PREFIX", Podcast30854_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TITLE", title);

        Intent loadIntent = Podcast30854_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // The nested intent takes its own code from RequestCodes.next(). With flags 0, getService
        // returns an existing PendingIntent for an equal intent and request code unchanged, so a
        // reused code would keep an old intent's extras.
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text for an episode: the title, then a bracket with whichever of artist,
     * album and formatted date are present, then the URI, all passed into the listening_to string.
     * For example title "Ep 3", artist "Ann", album "Show" and no date give "Ep 3 (Ann, Show)
     * ep3.mp3" before formatting. With no title only the URI is used, and a null item formats an
     * empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String pubDate = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = pubDate != null && pubDate.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
                text += " (";

                // Commas go only between parts that are present, so the bracket never starts or
                // ends with a comma.
                if (hasArtist) {
                    text += artist;

                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    text += album;

                    if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date date = DateParser.parse(pubDate);
                    text += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                text += ")";
            }

            if (text.length() > 0)
                text += " ";
            text += item.uri;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
            text = item.uri;

        text = getString(com.mivorio.dev545270.app764475.R.string.listening_to, text);
        return text;
    }

    /**
     * Both buttons share one listener, and callers switch on the button id to tell OK from Cancel;
     * dismissing by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast30854.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null URI gives false, the same answer as a URI already recorded in lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a blank name; otherwise it checks that the
     * service's path for the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * position is in milliseconds, as given by the seek bar and the service.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Podcast30854.this);
        }

        return canWrite;
    }

    /**
     * First permission step for a ringtone-type action when system settings can't be written. It
     * records the action and index, explains why, and on OK opens the system write-settings
     * screen; onActivityResult with REQUEST_WRITE_SETTINGS checks again and resumes through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = id;

        CharSequence reason = getString(com.mivorio.dev545270.app764475.R.string.write_settings_permission_request);
        showPermissionDialog(reason.toString(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev545270.app764475"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands the refreshed playlist to the audio service, keeping the service's current
     * track selected when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service and a new list. When the service has a playlist that
        // differs from the playlist field and is not the same playlist as the new one, the method
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 4 but the item there is no longer the one
                    // it is playing; indexOf, then indexOfUri, look that item up in the new list,
                    // and if it is found at 6 the new list's current index becomes 6.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the track is no longer in the playlist, find the current one
                    // in the new playlist
                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                // Fall back to matching by URI
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // A lookup that finds nothing gives -1, which isValidIndex rejects, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // Copies the player's state onto the list, because onCreateItemContextMenu reads
                // playlist.playerState rather than asking the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist yet, so an idle service takes this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Moves the seek bar and time label to the service's position, showing "0:00" when the
     * position is -1. It posts itself again every 1000 ms only while the service is playing, so it
     * stops by itself on pause or stop and must be posted again to restart. Nothing happens
     * without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatTime(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.mivorio.dev545270.app764475.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still survives rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.mivorio.dev545270.app764475.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an episode: sets the playlist's current index, hands the playlist to the service with
     * the cache enabled, and sends a play intent for that index. Without an adapter or a service
     * nothing is played, although the index has already moved.
     */
    private void playTrackAt(int id) {

        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(id);
        }

        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = PLAYER_TYPE;
        	audioService.setUseCache(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", id);
            // Resume support: a stored progress of 0 or more is sent as SEEK_TO, so 90000 resumes
            // at 90 seconds, while a negative value sends no seek.
            if (audioCacheService != null) {
                int fileResumePos = audioCacheService.getProgress(item.uri);
                if (fileResumePos >= 0) {
                    playIntent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", fileResumePos);
                }
            }
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When no connection exists yet, the play intent is also bound, and serviceStarting
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                Podcast30854.this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets an episode as ringtone, notification or alarm sound by starting SetRingtoneService. It
     * first requires mounted external storage, a playlist, a valid index, an episode that is not a
     * live stream and, for ringtones, a phone radio; each failed check shows its own toast
     * instead.
     */
    private void applyRingtoneOrAlarm(int id, int type) {
        final boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {

                AudioItem mediaItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (mediaItem != null) {

                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(Podcast30854.this,
                                getString(com.mivorio.dev545270.app764475.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        boolean canSetRingtone = true;

                        // Only the ringtone type checks telephony: PHONE_TYPE_NONE marks a device
                        // without a phone radio, and a null TelephonyManager leaves the action
                        // allowed.
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            if (telephonyManager != null) {
                                canSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                            }
                        }

                        if (!canSetRingtone) {
                            Toast.makeText(Podcast30854.this,
                                    com.mivorio.dev545270.app764475.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtone = new Intent(Podcast30854.this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_ITEM", mediaItem);
                            setRingtone.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            setRingtone.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                }
                else {
                    Toast.makeText(Podcast30854.this, com.mivorio.dev545270.app764475.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Podcast30854.this, com.mivorio.dev545270.app764475.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Podcast30854.this,
                    getString(com.mivorio.dev545270.app764475.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for the error toasts; its callers pass only the three RingtoneManager
     * types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev545270.app764475.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev545270.app764475.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev545270.app764475.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev545270.app764475.R.array.activity_000_classes);
    }
    
    /**
     * Lower-cases the literal, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask, which is the one
     * onStop cancels.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }
    
    /**
     * Brings the cache status of every playlist item in line with the files on storage
     * and with the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // The services are read once, as onStop and onDestroy clear their fields on the main
            // thread while this loop runs.
            final AudioCacheService audioCacheService = Podcast30854.this.audioCacheService;
            final AudioService audioService = Podcast30854.this.audioService;
            // Set whenever a status or pin changes, so onPostExecute redraws only when something
            // moved.
            boolean changed = false;

            // With no playlist or no cache service the task changes nothing and returns false.
            if (playlist != null && audioCacheService != null) {

                // doStorageCheck gates the file-existence checks on storage; autoDownload gates
                // putting QUEUED episodes back into the download queue.
                boolean doStorageCheck = StorageUtils.isReadable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list the empty item stands in, so audioMatch
                    // is false for every episode and no playing status is kept.
                    AudioItem playingItem = isPlayingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int total = playlist.size();
                    int current = 0;

                    // isCancelled is checked before each episode, so cancelling from onStop stops
                    // the loop between items.
                    while (current < total && !isCancelled()) {
                        AudioItem item = playlist.getItem(current);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioMatch = item.isSameAs(playingItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Pin rules: a pinned episode whose file is gone is unpinned, and
                                // an unpinned DOWNLOADED episode whose file exists is pinned,
                                // while one whose file is missing goes back to NONE. For example a
                                // DOWNLOADED episode with its file on disk ends pinned, with
                                // changed set to true.
                                if (cacheItem.pinned) {
                                    // Unpin if the downloaded file is gone
                                    if (doStorageCheck && !isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (doStorageCheck && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    // Clear item if file was deleted.
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // A QUEUED remote episode that is not a live stream is enqueued
                                // again; live streams and local files never are.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Enqueue if queued and not live stream
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !audioMatch)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state on the track it is playing
                            if (isPlayingThisPlaylist && audioMatch) {
                                // STREAMING or PLAYING is chosen by isStreaming; a paused player
                                // gives PAUSED, and any other player state leaves the mark
                                // untouched.
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        current++;
                    }
                }
                else {
                    // Without an audio service only the pin and file rules run; playback marks are
                    // left unchanged.
                    int total = playlist.size();
                    int current = 0;

                    while (current < total && !isCancelled()) {
                        AudioItem item = playlist.getItem(current);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin if the downloaded file is gone
                                    if (doStorageCheck && !isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (doStorageCheck && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    // Clear item if file was deleted.
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        current++;
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed to fit the Object result type; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or one that changed nothing does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with both a service and a playlist and when the service's list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. First
     * it publishes, through setCurrentPlaylist, a list built from only the path and the mode
     * settings, while the arrays go in the intent by resource id. The manager is told to save when
     * done, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner started at
     * the end.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast30854_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30854/podcast_playlist_764475_545270_30854";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev545270.app764475.Podcast30854_Episode";
        Podcast30854_PlaylistManager.setCurrentPlaylist(expander.build());
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev545270.app764475.R.array.Podcast30854_track_files);
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev545270.app764475.R.array.Podcast30854_track_titles);
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev545270.app764475.R.array.Podcast30854_track_descriptions);
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev545270.app764475.R.array.Podcast30854_track_types);
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(expandIntent);
        
    	startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and afterwards swapping its
     * playlist and cache service, then scrolls to the saved index. It then may start playback
     * once, as described below.
     */
    private void updateList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    com.mivorio.dev545270.app764475.R.layout.podcast_list_row_podcast30854));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps the one it had.
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(SAVE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 5 while the player is stopped, episode 5
            // starts. If the player is paused on this same list, the request is dropped so the
            // paused session is kept. Either way the request is reset to -1.
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a refresh request nothing else happens, and refreshPending keeps its
                // value.
                if (!refreshPending)
                    return;

                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the mode every list built or loaded on this screen is given.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * with a synchronous commit. It then shows toastMessage in the shared toast; a null or empty
     * message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev545270.app764475.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection to the player. An empty or missing service playlist is replaced by this
            // screen's; when the service already holds the same playlist, the activity switches
            // its field and adapter to the service's object; a different non-empty list is left in
            // place. Then cache statuses are synced and any pending autoplay runs.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            Podcast30854.this.serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playerList == null || playerList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setUseCache(true);
                }
                else {
                    if (playlist.isSameAs(playerList)) {
                        playlist = playerList;
                        
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setUseCache(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }
                startCacheSyncTask();
                // A launch request takes priority over a refresh request, and both flags are
                // cleared so updateList does not start playback a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };
   
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Connection to the cache service. It selects the cache file and preloads the index named
        // by CACHE_INDEX_FILENAME, enables caching on the player when it plays this list, gives
        // the adapter the service and starts a sync. onStart repeats the file and preload calls
        // when the service is still bound.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(CACHE_INDEX_FILENAME);

            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
                audioService.setUseCache(true);
            
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            
            startCacheSyncTask();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // The adapter drops its cache service so rows stop reading a service that has gone
            // away.
            cacheServiceBound = false;
            pendingCacheLoad = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each tick flips the time label between shown and hidden; with no label nothing changes,
     * blinkVisible included.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev545270.app764475.R.string.Podcast30854_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

   /**
    * Only the write-settings request code is handled here. The permission is checked again instead
    * of trusting resultCode; when it is granted and an action is pending,
    * setRingtoneWithPermission runs, which may still ask for storage permission, and otherwise the
    * pending action is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
           case REQUEST_WRITE_SETTINGS: {
               boolean canWrite = canWriteSettings();

               if (canWrite) {
                   if (pendingPermissionRequest != -1 &&
                           pendingPermissionTrack != -1) {
                       setRingtoneWithPermission(
                               pendingPermissionRequest, pendingPermissionTrack);
                   }
               } else {
                   pendingPermissionRequest = -1;
                   pendingPermissionTrack = -1;
               }

               break;
           }
       }
       super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected boolean isToolbarEnabled() {
       return true;
   }

   /**
    * -1 means no usable background colour; titleColor is not used.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player bar buttons. Play hands the playlist to the service and plays its current
     * index, or 0 with no playlist; pause and stop send the service's actions; previous and next
     * go to the service when it is playing this list, otherwise they only move the local selection
     * and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.mivorio.dev545270.app764475.R.id.play) {
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = PLAYER_TYPE;
                	
                    Intent play = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast30854");
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prev);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev545270.app764475.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev545270.app764475.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.indicator_shuffle) {
                String message = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.mivorio.dev545270.app764475.R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.mivorio.dev545270.app764475.R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == com.mivorio.dev545270.app764475.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // new mode; a null playlist counts as OFF, so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;

                switch (mode) {
                    case OFF: {
                        message = getString(com.mivorio.dev545270.app764475.R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        message = getString(com.mivorio.dev545270.app764475.R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        message = getString(com.mivorio.dev545270.app764475.R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen context-menu action on the episode whose index is the item id; id -1 and
     * unknown groups go to the superclass. A listed case that breaks still reaches the final
     * return true, so every listed group counts as handled even when its guard stops it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	
    	if (id != -1) {
			switch (item.getGroupId()) {
				case ID_RINGTONE_OPTION:
					if (ringtoneMenuEnabled) {
						// Two-step permission flow: without write-settings permission the settings
						// screen is requested first, and onActivityResult resumes from there.
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_SET_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, id);
						}
						return true;
					}
					break;
				case ID_NOTIFICATION_SOUND_OPTION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, id);
						}
						return true;
					}
					break;
				case ID_ALARM_SOUND_OPTION:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_SET_ALARM_SOUND, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, id);
						}
						return true;
					}
					break;
				case ID_SHARE_OPTION:
					if (shareMenuEnabled) {
						Intent intent = null;
						String text = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {

								// An empty description falls back to listening_to with the app's
								// name.
								text = buildTrackDescription(audioItem);
								if (text.length() == 0)
									text = getString(com.mivorio.dev545270.app764475.R.string.listening_to, AppIds.getAppName(this, appNameResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else
								Toast.makeText(this, com.mivorio.dev545270.app764475.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, com.mivorio.dev545270.app764475.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case ID_DOWNLOAD_AND_PLAY_OPTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Only remote episodes that are not live streams can be downloaded.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

							// A fresh request code keeps this play intent from reusing another
							// episode's PendingIntent.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(
									this, playlist, id, audioItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									// With a bound cache service the download starts directly with
									// the play intent; otherwise a DOWNLOAD intent starts the
									// service and carries the same intent as AUTOPLAY_INTENT.
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast30854");
								return true;
							} else {
								Toast.makeText(this,
										com.mivorio.dev545270.app764475.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case ID_DOWNLOAD_ONLY_OPTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Same split as download-and-play: enqueue on the bound service, or
							// start the service with AUTOPLAY false.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false);
								return true;
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
					}
					break;
				case ID_CANCEL_DOWNLOAD_OPTION:
					// Cancelling needs the bound service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case ID_STREAM_OPTION:
				case ID_PLAY_OPTION:
					// Both entries start the episode through playTrackAt.
					playTrackAt(id);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast30854");
					return true;
				case ID_PAUSE_OPTION:
					// Pause and stop act only on the episode the player is on in this same
					// playlist; for any other episode the case breaks.
					if (audioService != null && playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setUseCache(true);
						Intent pause = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pause);
					} else
						break;
					return true;
				case ID_STOP_OPTION:
					if (audioService != null && playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setUseCache(true);
						Intent stop = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stop);
					} else
						break;
					return true;
				case ID_REWIND_OPTION:
					// Rewind: for the current episode the player seeks to 0 and the stored
					// progress is reset; for another episode only the stored progress is reset,
					// and only with a bound cache service. The early return true needs an adapter
					// to redraw.
					if (audioService != null && playlist != null) {
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id));
						boolean rewound = false;

						if (isPlaying) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							rewound = true;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case ID_TRACK_INFO_OPTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingTrackItem must be set before showDialog, because
							// onPrepareDialog for this id reads it to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case ID_DELETE_OPTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Deletes through the bound service, or else sends a DELETE intent
							// that starts it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
   }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the track-info and refresh state, reads the autoplay extra,
        // then decides how the playlist is obtained. If the manager is already loading or
        // expanding no new request is sent and its broadcasts are awaited. Expandable playlists
        // are loaded through the manager, and other playlists are built at once from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev545270.app764475.R.string.Podcast30854_activity_title);

        recyclerView = findViewById(com.mivorio.dev545270.app764475.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
           appNameResId = AppIds.getAppNameResId(this);

        // True when the details dialog was up or a fetch was pending at save time; a restored
        // dialog then makes the load ask for a 0 maximum age.
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            hasSavedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                hasSavedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only a later explicit request can set it.
        refreshPending = false;

        if (!Podcast30854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev545270.app764475.R.array.Podcast30854_track_types, com.mivorio.dev545270.app764475.R.array.Podcast30854_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                boolean useCache = (!showingTrackInfo && !hasSavedTrackInfo);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(useCache ? 86400000L /* 1 day */ : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30854/podcast_playlist_764475_545270_30854";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        com.mivorio.dev545270.app764475.R.array.Podcast30854_track_files,
                        com.mivorio.dev545270.app764475.R.array.Podcast30854_track_titles,
                        com.mivorio.dev545270.app764475.R.array.Podcast30854_track_descriptions,
                        com.mivorio.dev545270.app764475.R.array.Podcast30854_track_types);
                withTracks.expandMode = Playlist.ExpandMode.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = "com.mivorio.dev545270.app764475.Podcast30854_Episode";
                playlist = withTracks.build();
                updateList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the bundle values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev545270.app764475.R.array.Podcast30854_track_types,
                        com.mivorio.dev545270.app764475.R.array.Podcast30854_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand already running in the manager gets its spinner back.
            if (Podcast30854_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(com.mivorio.dev545270.app764475.R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev545270.app764475.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);
	}
	
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(com.mivorio.dev545270.app764475.R.id.contentAdLayout));
	}
	
	/**
	 * Binds the player if neither bound nor binding, starts and binds the cache service, and
	 * registers the four local receivers. Each receiver is created only when its field is null, so
	 * a repeated onStart does not register twice.
	 */
	@Override
	protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
			// The player is only bound here with a START action, while the cache service below is
			// also started, so it keeps running when unbound.
			Intent start = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", PLAYER_TYPE);
            Podcast30854.this.bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
        	Intent start = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null,
        			getApplicationContext(), AudioCacheService.class);
        	startService(start);
        	bindService(start, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(CACHE_INDEX_FILENAME);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
        	// An intent matches a filter only if every category it carries is in the filter, so
        	// adding DEFAULT also accepts broadcasts that carry that category.
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast30854.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written to preferences every time the screen
        // pauses.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Saves the dialog and status state listed in the SAVED_ keys. A pending fetch is saved only
     * while pendingTrackItem is set, and the details scroll position is read from the live dialog
     * view when it is showing.
     */
    @Override
	public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);

        if (pendingTrackItem != null)
            save.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
        save.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
        save.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        save.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        save.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        save.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        save.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        save.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        save.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        save.putBoolean(SAVED_START_PROGRESS, refreshAnimating);
        save.putBoolean(SAVED_NEED_REFRESH, needRefresh);
        save.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        save.putString(SAVED_STATUS, statusText);
    }

    /**
     * Builds the menu for one episode from its type, its cache status and the player's state.
     * Remote, non-live, uncached episodes get download, cancel and stream entries; other episodes
     * get play and delete entries. Both kinds get pause, stop and rewind as the state allows, and
     * Share comes last. Without a cache service only the title, track info and Share remain.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
        	
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(ID_TRACK_INFO_OPTION, id, 0, com.mivorio.dev545270.app764475.R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(com.mivorio.dev545270.app764475.R.string.audio_context_menu_title);
        	}

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.type.isLiveStream() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        boolean download = false;

                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                            // Example: status NONE offers download; QUEUED, DOWNLOADING,
                            // DOWNLOADED and PLAYING hide both entries, and STREAMING hides only
                            // download-and-play.
                            download = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (download) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(ID_DOWNLOAD_AND_PLAY_OPTION, id, 0,
                                        com.mivorio.dev545270.app764475.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_DOWNLOAD_ONLY_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean cancelDownload = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // Cancel appears only while a download is running.
                        cancelDownload = status == CacheItem.CacheStatus.DOWNLOADING;
                    }

                    if (cancelDownload) {
                        menu.add(ID_CANCEL_DOWNLOAD_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_cancel_download);
                    }

                    {

                        String streamUri = item.uri;
                        boolean stream = false;

                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(streamUri);
                            // Stream is offered unless the episode is already streaming,
                            // downloading, downloaded or playing.
                            stream = status != CacheItem.CacheStatus.STREAMING &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (stream) {
                            menu.add(ID_STREAM_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_stream);
                        }
                    }

                    // Current means the player holds this same playlist and this index is its
                    // current one. Pause appears only while playing, stop while playing or paused,
                    // and rewind when the position is past 0; for other episodes rewind depends on
                    // the stored progress.
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(id);

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(ID_PAUSE_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ID_STOP_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_stop);

                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(ID_REWIND_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ID_REWIND_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(id);
                    // This branch reads playlist.playerState, copied from the service by
                    // syncServicePlaylist. Play is offered unless this episode is current and
                    // Playing, pause while Playing or Preparing, and stop unless Stopped.
                    AudioService.PlaybackState state = playlist.playerState;

                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(ID_PLAY_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(ID_PAUSE_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(ID_STOP_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(ID_REWIND_OPTION, id, 0,
                                    com.mivorio.dev545270.app764475.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(ID_REWIND_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for episodes the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(ID_DELETE_OPTION, id, 0,
                                com.mivorio.dev545270.app764475.R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(ID_SHARE_OPTION, id, 0, com.mivorio.dev545270.app764475.R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Inflates the options menu: the share action is pinned to the toolbar with its icon, and the
     * refresh item is kept only when needRefresh. The kept item is stored for the spinner, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev545270.app764475.R.menu.podcast_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev545270.app764475.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev545270.app764475.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev545270.app764475.R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.mivorio.dev545270.app764475.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev545270.app764475.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Runs the options-menu actions and passes anything not handled to the superclass. The repeat
     * items act only with a playlist; refresh saves the scroll state and expands; stop sends the
     * service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        	case com.mivorio.dev545270.app764475.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
        		break;
        	case com.mivorio.dev545270.app764475.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
        		break;
        	case com.mivorio.dev545270.app764475.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
        		break;
        	case com.mivorio.dev545270.app764475.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        		break;
            }
        	case com.mivorio.dev545270.app764475.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        		break;
            }
            case com.mivorio.dev545270.app764475.R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30854");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case com.mivorio.dev545270.app764475.R.id.goto_current_track: {
                boolean opened = false;
                // The current-track page opens only when the player holds this playlist with a
                // current index, the same test onPrepareOptionsMenu uses to show the item; this
                // playlist is published through setCurrentPlaylist before the page starts.
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    int currentId = playlist.getCurrentIndex();
                    if (isPlayingThis && currentId != -1) {
                        Intent details = new Intent(this, Podcast30854_Episode.class);
                        details.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        details.putExtra("TRACK_INDEX", currentId);
                        Podcast30854_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(details);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, com.mivorio.dev545270.app764475.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
        		handled = true;
        		break;
            }
            case com.mivorio.dev545270.app764475.R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
        	case com.mivorio.dev545270.app764475.R.id.share: {
                String text = "";
                // Share text prefers the player's now-playing text, except when empty or equal to
                // the no_track string, followed by the current item's URI; with no prepared player
                // it uses the playlist's current episode, and as a last resort the app's name.
                if (audioService != null && audioService.isPrepared()) {
                    String fromPlayer = audioService.getNowPlayingText();
                    if (fromPlayer != null && fromPlayer.length() > 0 && !fromPlayer.equals(getString(com.mivorio.dev545270.app764475.R.string.no_track))) {
                        text = getString(com.mivorio.dev545270.app764475.R.string.listening_to, fromPlayer);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    text = buildTrackDescription(audioItem);
                }

                if (text.length() == 0)
                    text = getString(com.mivorio.dev545270.app764475.R.string.listening_to, AppIds.getAppName(this, appNameResId));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            case com.mivorio.dev545270.app764475.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // The running fetch is cancelled with interruption allowed, and the pending episode and
        // service reference are dropped before the superclass finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        
        super.onDestroy();
    }

	@Override
	protected void onStop() {
        // Saves the playlist when the manager is not already busy, cancels the sync task, unbinds
        // both services, detaches the adapter from the cache, and unregisters all four receivers.
        super.onStop();
        
        if (playlistExpandable &&
            !Podcast30854_PlaylistManager.isSavingOrExpanding(this)) {
            
            savePlaylist();
        }

        if (cacheSyncTask != null)
	    {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
	    }

		if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // Runs before the cache unbinding below nulls audioCacheService, so the save still gets
        // the service.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshAnimating, so a stopped screen does not restore
        // a stale spinner.
        stopRefreshAnimation();
    }
	
	/**
	 * On return to an expandable playlist the last manager status decides: EXPANDED expands again,
	 * SAVED reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast30854_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L /* 1 day */);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; a first result of
     * PERMISSION_GRANTED applies the sound to the stored episode, and an empty result array, as on
     * a cancelled prompt, does nothing. The pending action is cleared afterwards on every path,
     * codes passed to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrAlarm(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrAlarm(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneOrAlarm(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item is visible only under the same condition its handler checks;
        // supportInvalidateOptionsMenu calls after service and playlist changes re-run this.
        MenuItem goTo = menu.findItem(com.mivorio.dev545270.app764475.R.id.goto_current_track);
        if (goTo != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                int currentId = playlist.getCurrentIndex();
                if (isPlayingThis && currentId != -1) {
                    enabled = true;
                }
            }
            goTo.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts the metadata
     * fetch; for the details dialog it fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams fetch stream info only when isNewBadHtml allows; otherwise the
                    // empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Podcast30854_StreamInfoCallback(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;

                        MetadataCallback listener = new Podcast30854_AssetInfoCallback(this, audioItem);

                        // Non-asset episodes are read by URI; asset episodes are opened from the
                        // APK assets, under playlist.audioFolder when that is set, so folder
                        // "audio" and "ep1.mp3" open "audio/ep1.mp3".
                        boolean isAsset = audioItem.isAsset();
                        if (!isAsset) {
                            UriTrackInfoTask task = new UriTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.audioFolder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(getAssets().openFd(uri));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Podcast30854_TrackInfoFailure(this, audioItem));
                                }
                            }
                        }
                    }
                }
                else {
                    // A missing episode, as after recreation with nothing saved, posts an error
                    // runnable and logs the event.
                    if (handler != null) {
                        handler.post(new Podcast30854_TrackInfoItemMissing(this));
                    }
                    Analytics.trackEvent("Podcast",
                            "Show Track Info",
                            "Error (AudioItem null)");

                }
                break;

            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(com.mivorio.dev545270.app764475.R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.artist_text);
                    // Each section shows its heading, divider and text only when its value is
                    // non-empty and hides all three with GONE otherwise; album, year, stream and
                    // description below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }


                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(com.mivorio.dev545270.app764475.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text is laid out, since
                                // scrollTo before layout has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    /**
     * Creates each managed dialog once until removeDialog drops it. Cancelling the progress dialog
     * stops a running fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev545270.app764475.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } );
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView =
                        inflater.inflate(com.mivorio.dev545270.app764475.R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
	                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after recreation.
                                showingTrackInfo = false;
	                        }
	                    } )
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
	                        }
	                    })
						.create();

                break;

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		
		Intent details = new Intent(this, Podcast30854_Episode.class);
		details.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		details.putExtra("TRACK_INDEX", position);
		
	    // The episode page opens after an interstitial through AdManager.launchWithInterstitial,
	    // with this playlist published first.
	    Podcast30854_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.launchWithInterstitial(this, new IntentLauncher(this, details));
	}

    private void saveListState() {
        if (layoutManager != null) {
            // No fully visible row gives -1, which is stored as 0, the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVE_LIST_INDEX, index);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists; commit writes synchronously.
                        editor.putString(SAVE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.SAVE", null, Podcast30854.this, Podcast30854_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The SAVE intent carries only the file name, so the playlist itself is published through
		// setCurrentPlaylist first.
		Podcast30854_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }
    
    /**
     * With the refresh item present the spinner starts now and refreshAnimating ends false;
     * without it the flag is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
		boolean startLater = true;
		if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		refreshAnimating = startLater;
    }

    /**
     * Collapses the spinner when the item exists and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
	        MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
		refreshAnimating = false;
    }

}
