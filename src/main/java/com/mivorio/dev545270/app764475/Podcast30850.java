/*
 * Shows one podcast playlist as a list of episodes and lets the user play, download, delete or
 * share each one. On create it asks the playlist manager service to load the saved playlist. If
 * the manager broadcasts that nothing was loaded, it rebuilds the playlist from resource arrays
 * and has it saved under the same file name. In onStart it binds the audio service and the audio
 * cache service and registers two local receivers; onStop undoes all of that. The receivers redraw
 * the rows when the playlist, a download state or the player state changes.
 */
package com.mivorio.dev545270.app764475;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The Morning Tones podcast: its episodes from the feed, with their download state, each opening
 * Podcast30850_Episode.
 */
public class Podcast30850
    extends MivorioActivity
    implements EpisodeListAdapter.EpisodeClickListener,
        EpisodeListAdapter.EpisodeMenuListener {

    /**
     * Given to the audio service each time this activity hands it the playlist, and put into the
     * START and PLAY intents, including those built by the static createPlayPendingIntent.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Used by loadPlaylist, by expandPlaylist's save step and by the load intent inside
     * createPlayPendingIntent. All three must match so that a playlist saved after expanding is
     * the one loaded later.
     */
    private static final String PLAYLIST_FILENAME = "Podcast30850_playlist.json";
    /**
     * Passed to the cache service's preload as soon as that service connects.
     */
    private static final String CACHE_INDEX_FILENAME = "Podcast30850_cache.dat";

    /**
     * These values are used as menu group ids, while each menu item's id carries the track index.
     * onContextItemSelected switches on the group id, so the values must stay distinct.
     */
    private static final int ID_SHARE_OPTION = 4;
    private static final int ID_TRACK_INFO_OPTION = 6;
    private static final int ID_DOWNLOAD_AND_PLAY_OPTION = 11;
    private static final int ID_DOWNLOAD_ONLY_OPTION = 12;
    private static final int ID_CANCEL_DOWNLOAD_OPTION = 13;
    private static final int ID_STREAM_OPTION = 14;
    private static final int ID_PLAY_OPTION = 15;
    private static final int ID_PAUSE_OPTION = 16;
    private static final int ID_STOP_OPTION = 17;
    private static final int ID_REWIND_OPTION = 18;
    private static final int ID_DELETE_OPTION = 19;

    /**
     * Set in onCreate. Both receivers, the cache connection and onStop read it without a null
     * check, so it must exist before onStart.
     */
    protected RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu runs. refreshAnimating records the requested spinner state so
     * the spinner can be applied once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    /**
     * Stays null until the audio service connects. It is not cleared on disconnect or in onStop.
     */
    private AudioService audioService;
    /**
     * Null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers a playlist. It may
     * later be swapped for the audio service's own equal instance.
     */
    private Playlist playlist;
    /**
     * Set when the cache service connects and set back to null in onStop. Every cache action
     * checks it for null first.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private ListStateReceiver listStateReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceStarting is set before bindService returns, so a second onStart before the connection
     * callback does not bind again. onStop unbinds if either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * cacheServiceStarted plays the same guarding role for the cache service, which is both
     * started and bound.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded and expanded are handled the same way. The manager's current playlist is
            // handed to the audio service only when the service has none or holds the same
            // playlist, so a different playlist that is playing is left alone.
            if ("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loaded = Podcast30850_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateList();
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after a load result.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. This also starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner and shows a toast; every other error
                // status is ignored here. valueOf throws for a string that is not the name of a
                // PlaylistStatus constant.
                if (playlistStatusText != null && PlaylistStatus.valueOf(playlistStatusText) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                    Toast.makeText(Podcast30850.this, R.string.error_playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Download states and the player's state show in the rows; errors of the cache as a toast. */
    public class ListStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action redraws all rows. The ERROR action also shows its message, but only
            // when the message is non-empty.
            if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast30850.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            // The receiver is registered only between onStart and onStop, after onCreate has set
            // recyclerView.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing a maximum age in milliseconds.
     * Results come back only as broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.action.LOAD", null,
                Podcast30850.this, Podcast30850_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Installs an empty playlist built from the expander settings as the manager's current
     * playlist, then asks the manager to fill it. The fill uses the four parallel resource arrays
     * of files, titles, descriptions and types, and the result is saved to PLAYLIST_FILENAME so
     * the next loadPlaylist finds it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30850_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30850/podcast_playlist_764475_545270_30850";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.ownerClassName = "com.mivorio.dev545270.app764475.Podcast30850_Episode";
        Podcast30850_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30850_track_files);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30850_track_titles);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30850_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30850_track_types);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner is stopped by the loaded or expanded broadcast, by an ERROR_EXPANDING error,
        // or by onStop.
        startRefreshAnimation();
    }

    /**
     * Static so it can be built without this activity. It makes a PLAY intent for the audio
     * service and nests a pending intent that reloads this podcast's playlist file. With flags 0,
     * an existing equivalent PendingIntent keeps its old extras, so callers pass a fresh request
     * code per use. The nested intent likewise takes RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", PLAYER_TYPE);
        // The playlist id is left out when no playlist is known yet; the title is left out when it
        // is null or empty.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_MANAGER_PREFIX", Podcast30850_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TITLE", title);

        Intent loadIntent = Podcast30850_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the adapter on first call with the current cache service, which may still be null;
     * the cache connection supplies it later. Later calls only swap the playlist.
     */
    private void updateList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30850));
        } else {
            ((EpisodeListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * The id is a track index. Nothing happens unless the index has an item and the audio service
     * is bound.
     */
    private void playTrackAt(int id) {
        AudioItem item = playlist.getItem(id);
        if (item != null && audioService != null) {
            playlist.setCurrentIndex(id);
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setUseCache(true);

            // The action and class are taken from the bound service instead of being fixed here.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", id);
            if (audioCacheService != null) {
                // A stored progress of 0 or more is sent as the seek position, so a rewound track
                // starts at 0; a negative progress means no seek extra is added.
                int fileResumePos = audioCacheService.getProgress(item.uri);
                if (fileResumePos >= 0) {
                    playIntent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", fileResumePos);
                }
            }
            startService(playIntent);
        }
    }

    /**
     * The metadata may be null, in which case the artist, album and year rows are hidden. The
     * shoutcast row is always hidden because it gets null.
     */
    private void showTrackInfo(AudioItem item, MediaMetadata metadata) {
        View trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(item.title);
        setTrackInfoRow(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, metadata != null ? metadata.artist : null);
        setTrackInfoRow(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, metadata != null ? metadata.album : null);
        setTrackInfoRow(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, metadata != null ? metadata.year : null);
        setTrackInfoRow(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        setTrackInfoRow(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, item.description);

        new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * The heading, divider line and text share one visibility: visible only for a non-empty value,
     * gone for null or empty. The text is set even when hidden.
     */
    private static void setTrackInfoRow(View trackInfoView, int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * If the service has no playlist or an empty one, it is given this list. If it holds the same
     * playlist, this activity adopts the service's instance so the rows show the service's current
     * index. A different playlist is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playerList == null || playerList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                }
                else if (playlist.isSameAs(playerList)) {
                    playlist = playerList;
                    updateList();
                }
            }
            // The "go to current track" item depends on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache file is set and the index preloaded before the adapter receives the
            // service, so rows query a ready cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(CACHE_INDEX_FILENAME);

            // The adapter may already exist if the playlist arrived first; otherwise updateList
            // passes the service when it builds the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The toolbar colours are ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30850_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // When the manager is already loading or expanding, for example after the activity is
        // recreated, no second request is sent. Only an ongoing expand restores the spinner. The
        // value 86400000 is 24 × 60 × 60 × 1000, one day.
        if (!Podcast30850_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist(86400000L /* 1 day */);
        }
        else if (Podcast30850_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the delayed ad load fires.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; the START intent tells it the player
            // type.
            Intent start = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent start = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds it.
            // BIND_IMPORTANT raises its priority while bound.
            startService(start);
            bindService(start, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // The null checks keep each receiver from being registered twice. onStop sets them back to
        // null.
        if (listStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            listStateReceiver = new ListStateReceiver();
            localBroadcastManager.registerReceiver(listStateReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter drops its cache reference before the cache is saved and unbound, so the rows
        // stop querying a service about to be released.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }

        // The cache is saved before audioCacheService is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Once unregistered, broadcasts sent while stopped no longer touch the list.
        if (listStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(listStateReceiver);
            listStateReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopRefreshAnimation();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        Intent details = new Intent(this, Podcast30850_Episode.class);
        details.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        details.putExtra("TRACK_INDEX", position);

        // The detail activity is opened after the manager's current playlist is set to this
        // instance, which also carries the TRACK_INDEX extra.
        Podcast30850_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through AdManager, which may show an interstitial first.
        AdManager.launchWithInterstitial(this, new IntentLauncher(this, details));
    }

    /**
     * The id is the track index and becomes every item's id. A cached track offers play and
     * delete. An uncached track in none of the queued, downloading, downloaded, playing or
     * streaming states offers download-and-play, stream and download. A streaming track offers
     * only download, and a downloading track only cancel. With no cache service none of these
     * items appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            menu.setHeaderTitle(item.title);

            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                if (!audioCacheService.isCached(item.uri)) {
                    if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                        if (status != CacheItem.CacheStatus.STREAMING) {
                            menu.add(ID_DOWNLOAD_AND_PLAY_OPTION, id, 0,
                                    R.string.audio_context_menu_download_and_play);
                            menu.add(ID_STREAM_OPTION, id, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        menu.add(ID_DOWNLOAD_ONLY_OPTION, id, 0,
                                R.string.audio_context_menu_download);
                    }
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(ID_CANCEL_DOWNLOAD_OPTION, id, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                }
                else {
                    menu.add(ID_PLAY_OPTION, id, 0,
                            R.string.audio_context_menu_play);
                    menu.add(ID_DELETE_OPTION, id, 0,
                            R.string.audio_context_menu_delete);
                }
            }

            // Player items apply only to the current index of the playlist the service holds.
            // Example: the track is current and paused, which gives stop but not pause.
            boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(id);
            if (isCurrentTrack && audioService.isPlaying()) {
                menu.add(ID_PAUSE_OPTION, id, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(ID_STOP_OPTION, id, 0, R.string.audio_context_menu_stop);
            }
            // For the current track, rewind shows when the player position is above 0; for any
            // other track, when the cache's saved progress is above 0.
            if (isCurrentTrack ? audioService.getCurrentPosition() > 0
                    : audioCacheService != null && audioCacheService.getProgress(item.uri) > 0) {
                menu.add(ID_REWIND_OPTION, id, 0, R.string.audio_context_menu_rewind);
            }

            // Track info and share are always offered for a valid index.
            menu.add(ID_TRACK_INFO_OPTION, id, 0, R.string.audio_context_menu_track_info);
            menu.add(ID_SHARE_OPTION, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. With no playlist or no
        // item, the event goes to the superclass.
        int id = item.getItemId();
        AudioItem audioItem = playlist != null ? playlist.getItem(id) : null;
        if (audioItem == null) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case ID_SHARE_OPTION: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text fills the listening_to string with the title, a space and the
                // URI.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioItem.title + " " + audioItem.uri));
                startActivity(intent);
                return true;
            }
            case ID_TRACK_INFO_OPTION: {
                final AudioItem infoItem = audioItem;
                // The metadata is fetched asynchronously, and the dialog appears only when the
                // callback runs.
                new UriTrackInfoTask(new MetadataCallback() {
                    @Override
                    public void onMetadata(MediaMetadata metadata) {
                        showTrackInfo(infoItem, metadata);
                    }
                }).execute(audioItem.uri);
                return true;
            }
            case ID_DOWNLOAD_AND_PLAY_OPTION:
                if (audioCacheService != null) {
                    // The play pending intent for this track gets a fresh request code, so intents
                    // for different tracks do not share extras.
                    audioCacheService.startDownload(audioItem.uri, false, true,
                            createPlayPendingIntent(this, playlist, id, audioItem.title, RequestCodes.next()));
                }
                return true;
            case ID_DOWNLOAD_ONLY_OPTION:
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri, false);
                }
                return true;
            case ID_CANCEL_DOWNLOAD_OPTION:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Streaming and playing both go through playTrackAt, which turns on cache use in both
            // cases.
            case ID_STREAM_OPTION:
            case ID_PLAY_OPTION:
                playTrackAt(id);
                Analytics.trackEvent("Podcast", "Play", "Podcast30850");
                return true;
            // Pause and stop are added only when the track is current, which requires audioService
            // to be non-null when the menu was built.
            case ID_PAUSE_OPTION:
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            case ID_STOP_OPTION:
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            // Seeks the player to 0 only when this is the current track. It also resets the saved
            // cache progress so a later playTrackAt seeks to 0.
            case ID_REWIND_OPTION:
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.uri, 0);
                }
                return true;
            case ID_DELETE_OPTION:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Re-applies a spinner requested before the menu existed, for example by onCreate during
        // an ongoing expand.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshAnimating) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goTo = menu.findItem(R.id.goto_current_track);
        if (goTo != null) {
            // A current index of -1 means no track is current, so the item is hidden.
            goTo.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingThisPlaylist() {
        // All three must hold. isSameAs is given the service's playlist, which may be null.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Refresh rebuilds the playlist from the resource arrays instead of loading the saved
            // file.
            case R.id.refresh:
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30850");
                return true;
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    // Reuses onItemClick, so the current track opens exactly as if its row had
                    // been tapped.
                    onItemClick(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share: {
                String text = "";
                // Shares the service's now-playing text when the player is prepared; otherwise it
                // shares the activity title.
                if (audioService != null && audioService.isPrepared()) {
                    text = getString(R.string.listening_to, audioService.getNowPlayingText());
                }
                else {
                    text = getString(R.string.listening_to, getTitle());
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                return true;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expanding the item's action view serves as the spinner. The flag is set even when the item
     * does not exist yet, so onCreateOptionsMenu can apply it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = true;
    }

    /**
     * Clears the flag even without a menu item, so a rebuilt menu will not show the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

}
