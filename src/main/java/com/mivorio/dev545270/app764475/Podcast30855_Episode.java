/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services, an audio service and a cache service. onStart picks the playlist and track,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them, so the service references and cached views are only live between
 * those two calls. Service callbacks and broadcasts all feed the same helpers (showTrack,
 * updateSeekBar, setStatusState, updateDownloadMenuItems), which redraw the episode text, seek
 * bar, status line and menu items. Download, cancel and delete call the cache service directly
 * when it is bound and otherwise fall back to a start intent, while play, pause and stop are sent
 * to the audio service as start intents. The episode on screen is the item at trackIndex in
 * playlist, and that item's uri is the key every receiver matches against.
 */
package com.mivorio.dev545270.app764475;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30855_Episode
        extends MivorioActivity
{
    // Context menu item ids
    private static final int MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 belong only to the long-press menu built in onCreateContextMenu and are matched
     * in onContextItemSelected; any other id is passed on to the superclass there.
     */
    private static final int MENU_ITEM_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_CONTEXT_STREAM = 14;
    private static final int MENU_ITEM_CONTEXT_PLAY = 15;
    private static final int MENU_ITEM_CONTEXT_PAUSE = 16;
    private static final int MENU_ITEM_CONTEXT_STOP = 17;
    private static final int MENU_ITEM_CONTEXT_REWIND = 18;
    private static final int MENU_ITEM_CONTEXT_DELETE_DOWNLOADED = 19;

    /**
     * Starts at -1 and is resolved once in onCreate through AppIds.getId while it is still -1;
     * showTrack turns it back into a name with AppIds.getName for the analytics category.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 for none. showTrack assigns it only
     * after playlist.getItem returns an item, and onCreate reads it back from the saved-state key
     * Track. The helpers that compare against the service (isCurrentTrackActive, updateSeekBar,
     * the receivers) all use this value, so it must stay in step with playlist.
     */
    private int trackIndex = -1;
    /**
     * Can be swapped for the service's own Playlist object when the two match by isSameAs. After
     * that, this activity and the audio service share one instance and see the same current index
     * and player state.
     */
    private Playlist playlist;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    private TextView timeCurrent, timeTotal, statusText;
    private SeekBar seekBar;
    /**
     * Flipped by the blinkTimer runnable on each tick; its value decides whether the elapsed-time
     * text is shown or hidden on that tick.
     */
    private boolean statusBlinkOn;
    /**
     * Last background color other than -1 from onToolbarSwatchReady, applied to the controls and
     * episode header layouts.
     */
    private int swatchColor;
    private boolean shareEnabled = true;
    private FileDownloaderReceiver downloadReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * A Binding flag is raised just before bindService, and a Bound flag once the connection
     * callback has a service. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that is still in progress is released as well.
     */
    private boolean audioBound, cacheBound, audioBinding, cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Defaults to STREAM and is overwritten from PodcastPreferences in each onStart. The play
     * button and the context Play item pass it to playTrack, while the context Stream item always
     * passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; it schedules the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    /**
     * Tint for the play and pause icons and color for the time, status, track and date texts;
     * applyToolbarColor replaces it with the toolbar theme's title color or the swatch text color.
     */
    private int accentColor = 0xdfffffff;
    private ProgressBar downloadProgress;
    /**
     * Static, so every instance of this activity shares it. When false, onPrepareOptionsMenu hides
     * the download, cancel and delete items, and the long-press menu leaves out Download and
     * Download and play.
     */
    private static boolean downloadEnabled = true;
    /**
     * Kept from onCreateOptionsMenu so the update helpers can change visibility outside menu
     * preparation. They stay null until the menu exists, and each helper checks for that.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Single listener instances, reused so updatePlayPauseButtons can point the buttons area at
     * either one depending on whether the episode is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Navigation helper to manage the parent activity
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Connection to the audio service. On connect it takes the service reference, refreshes the
     * seek bar and then reconciles playlists: with a playlist of its own the activity offers it to
     * the service unless another playlist is in use, and without one it adopts the service's
     * playlist when that was created for this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceRef can yield null when the service object can no longer be reached;
            // returning here leaves audioBound false, so the rest of the activity keeps treating
            // the service as absent.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
                return;

            audioBound = true;
            // Runs before the playlist checks below, so it judges against the service's playlist
            // as it was before any handover; it also sets the play and pause buttons through
            // updatePlayPauseButtons.
            updateSeekBar();

            if (playlist != null)
            {
                // Hand this episode's playlist to the service unless another one is active
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Playlist not yet set in service
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity sends in its play and start
                    // intents and requires in STATE_CHANGED broadcasts; the branch without a local
                    // playlist also requires it before adopting the service's playlist.
                    audioService.playerType = 2;
                }
                else
                {
                    // Three outcomes: a matching playlist replaces the local one so both share
                    // current index and state; a different playlist that is preparing, playing or
                    // paused is left alone; a different playlist in any other state is replaced by
                    // this episode's one.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // This episode's playlist is current
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing
                            || servicePlaylist.playerState == AudioService.PlaybackState.Playing
                            || servicePlaylist.playerState == AudioService.PlaybackState.Paused)
                    {
                        // Some other playlist is playing - leave it alone
                    }
                    else
                    {
                        // Older playlist is stopped - replace with the current episode's one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Makes onPrepareOptionsMenu run again now that audioService is set, so the
                // go-to-current and download items are recomputed against the live service.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // See if the service reports paused - does it report paused on currently loaded file?
                    int playingIndex = playlist.getCurrentIndex();
                    // The elapsed time stops blinking only when the playlist's current index is
                    // this episode and the service reports Paused; the isSameAs check on the items
                    // keeps a stale index that points at another file from counting.
                    if (playingIndex == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (item.isSameAs(serviceItem))
                            {
                                stopStatusBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // No local playlist, for example when onStart found none in
                // Podcast30855_PlaylistManager. The service's playlist is taken over only if its
                // owner class name equals this class's name or this name contains its owner name,
                // and then the playlist's current track is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    if (audioService.playerType == 2)
                    {

                        // Something is playing, is it playing our episode?

                        String thisClassName = Podcast30855_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.ownerClassName)
                                || thisClassName.contains(servicePlaylist.ownerName))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService. Clearing the reference sends every helper down its no-service path
            // until a new bind connects.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at its cache files, shows
     * the stored cache status of the episode, applies the stored position unless the audio service
     * is on this very track, and refreshes the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when serviceRef yields null, so onStop still unbinds; the null check below
            // skips all cache work in that case.
            cacheBound = true;
            if (cacheService != null)
            {
                // The same two calls are repeated in onStart when the service is already bound, so
                // the files are set on first connect and again on each restart.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast30855_cache.dat");

                if (playlist != null)
                {
                    // Get the currently-playing track and update status
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        // When this track is the one loaded in the audio service, its live
                        // position comes from updateSeekBar and POSITION_CHANGED broadcasts, so
                        // the stored position is not written over it.
                        boolean playing = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!playing)
                        {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time text. With statusBlinkOn false the first tick hides it
     * and sets the flag, the next tick shows it again, and so on. Ticks do nothing until
     * setCurrentTimeText has looked up timeCurrent.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Looks the seek bar up only while the field is null. onStop clears the field, so after a
     * restart the next call finds the view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    // Services state change receiver - broadcasts go straight to main thread
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles five audio service actions. STATE_CHANGED updates the buttons, blinking and
         * status, POSITION_CHANGED moves the bar and stores the position, TRACK_CHANGED shows the
         * new track, ERROR sets the error status while the service is bound, and
         * NOW_PLAYING_TEXT_CHANGED changes nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED").equals(action))
            {
                // See if the message applies to the track in this activity
                String stateString = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.CURRENT_ITEM");
                boolean matchingEpisode = false;
                // All three must hold for the broadcast to count as this episode's: player type 2,
                // a loaded playlist whose current index is trackIndex, and a broadcast item that
                // isSameAs the playlist's current item. A broadcast for another episode of the
                // same playlist fails the index test and takes the else branch below.
                if (playerType == 2 && playlist != null && item != null)
                {
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        AudioItem thisTrack = playlist.getCurrentItem();
                        matchingEpisode = item.isSameAs(thisTrack);
                    }
                }

                if (matchingEpisode)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaybackState constant and NullPointerException for a missing extra, so a
                    // STATE_CHANGED broadcast for this episode must carry a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startStatusBlink();
                        // A cache status other than NONE wins over the plain playing state. For
                        // example, an episode whose cache status is DOWNLOADED shows that text
                        // while playing, and one whose status is NONE shows PLAYING.
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopStatusBlink();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // A stop puts the bar and time back to 0:00 and resolveCacheState picks
                        // the text; when it falls back to STOPPED, setStatusState leaves the
                        // status line empty.
                        resetProgress();
                        startStatusBlink();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startStatusBlink();
                        // Status is only changed to preparing when the player has to buffer
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null)
                            {
                                if (currentItem.isRemote())
                                {
                                    // Item is not found in the cache - it would have to be streamed
                                    boolean inCache = (cacheService != null) && cacheService.isCached(currentItem.uri);
                                    if (!inCache)
                                    {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateGotoCurrentItem();
                    }
                }
                else
                {
                    // Any state change for a different episode or another player type resets this
                    // screen to not playing: bar and time to zero, play button shown and the
                    // elapsed time blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            }
            else if (("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED").equals(action))
            {
                // Is the player broadcasting for the track in this activity?
                String file = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");

                // Positions are applied only when the broadcast file equals this episode's uri.
                // isCurrentFile also rejects the empty string, so no position is applied while no
                // track is shown.
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Keeping the stored position current lets restoreCachedProgress and
                    // updateSeekBar show it when the episode is opened again while not playing.
                    if (cacheService != null)
                        cacheService.setProgress(file, position);
                }

            }
            else if (("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action))
            {

            }
            else if (("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED").equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", -1);
                // showTrack is skipped when the index already matches, and it returns without
                // change when the index is -1 or out of range.
                if (newTrackIndex != trackIndex)
                {
                    showTrack(newTrackIndex);

                }

            }
            else if (("com.mivorio.dev545270.app764475.broadcast.ERROR").equals(action))
            {
                // The error status is shown only while the service reference is set; the broadcast
                // carries no file, so it is not matched to this episode.
                if (audioService != null)
                {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. Apart from LOADED, each branch acts only when the
     * broadcast's uri or file equals getCurrentFileUri(), and each acting branch except DELETED
     * refreshes the download menu items at once so they follow the cache status; DELETED refreshes
     * them after the delay.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED").equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                // LOADED matters only for the two cache file names this activity passes to
                // setCurrentFile and preload; broadcasts about any other file are ignored.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast30855_cache.dat")))
                    updateDownloadMenuItems();
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED").equals(action) ||
                    ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        // Both cacheService and playlist must be set for the new DOWNLOADED status
                        // to be written back to the cache.
                        if (fromUri != null && cacheService != null && playlist != null)
                        {
                            int currentPosition = -1;
                            // The uri comparison means the live position is used only when the
                            // service has this very file loaded; a different loaded item leaves
                            // currentPosition at -1.
                            if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri))
                                currentPosition = audioService.getCurrentPosition();
                            // Without a position of this track (or with -1 from
                            // getCurrentPosition) only the status is stored, so the saved position
                            // is kept.
                            if (currentPosition != -1)
                                cacheService.setProgressStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // The deleted notice replaces the status line for 4500 milliseconds. After
                        // that, the posted runnable chooses playing, paused or the cache's stored
                        // status and refreshes the menu items, while the Toast reports the
                        // deletion right away.
                        showStatus(context.getString(R.string.status_deleted));
                        if (handler != null)
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Restore the status to playing, paused, or stopped
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        else if (cacheService != null)
                                            setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                    else if (cacheService != null)
                                        setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        Toast.makeText(Podcast30855_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // Get the error message (if present)
                        String errorMessage = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                        // A non-empty message is shown through the error_message format string; an
                        // absent or empty one falls back to the ERROR display text.
                        if (errorMessage != null && errorMessage.length() > 0)
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE").equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    if (file.equals(getCurrentFileUri()))
                    {
                        String statusString = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATUS");
                        if (statusString != null)
                        {
                            // Like the audio state, the STATUS extra must name a CacheStatus
                            // constant or valueOf throws; a missing extra is skipped by the check
                            // above.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusState(status);
                            updateDownloadMenuItems();
                        }
                    }

                }
            }
        }
    }

    /**
     * Looks the status view up lazily because onStop clears it. STOPPED and READY both leave the
     * line empty; every other state shows its getDisplayText text.
     */
    private void setStatusState(CacheItem.CacheStatus state)
    {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (!(state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY))
                statusText.setText(state.getDisplayText(this));
            else
                statusText.setText("");
        }
    }

    /**
     * Receives file downloader broadcasts for this episode's uri. PROGRESS updates the status text
     * and the download bar, while CANCELLED and ERROR set the status and hide the bar; each ends
     * by refreshing the download menu items.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.TOTAL_BYTES", 0);
                        // A positive total means the length is known, so both the byte text and
                        // the bar are shown. With a total of 0, which is also the default when the
                        // extra is absent, only the bytes received so far are shown and the bar is
                        // left as it was.
                        if (totalBytes > 0)
                        {
                            // Update status with byte totals
                            showStatus(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Update progressbar
                            int progressAmount = TimeFormatter.toProgressUnits(progressBytes);
                            int totalAmount = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalAmount);
                                downloadProgress.setProgress(progressAmount);
                                // The bar is visible only while progress is below the total: for
                                // example 40 of 100 units shows it, and 100 of 100 hides it.
                                downloadProgress.setVisibility(progressAmount < totalAmount ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // Update status
                            showStatus(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if (("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR").equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // Get the error message (if present)
                        String errorMessage = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                        // Same error handling as in the cache receiver, plus hiding the download
                        // bar.
                        if (errorMessage != null && errorMessage.length() > 0)
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * True only for QUEUED or DOWNLOADING. With no cache service bound it returns false, so cancel
     * entries stay hidden until the service connects.
     */
    private boolean isDownloadPending(String uri)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds a playlist matching this one and its current track is this
     * episode. It returns false whenever either reference is null, which callers rely on before
     * using audioService.
     */
    private boolean isCurrentTrackActive()
    {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Like isCurrentTrackActive but ignores which track is current, so rewind and stop act on the
     * playlist even when another of its episodes is loaded.
     */
    private boolean isPlaylistActive()
    {
        if (audioService == null || playlist == null)
            return false;
        else
            return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null and empty names never match, so while no track is shown (getCurrentFileUri gives an
     * empty string) file broadcasts are ignored.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex, so
     * callers can call equals on the result without a null check.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Starts this episode in one of three ways. Local files and assets are played directly, and a
     * remote item already in the cache is played from it. A remote item that is not cached is
     * streamed in STREAM mode, or in any other mode handed to the cache service as a download with
     * an attached play intent.
     */
    private void playTrack(PlayMode playMode)
    {
        // Nothing happens without a playlist or when trackIndex is not a valid index, for example
        // -1 before any track has been shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // When the service is not yet bound this handover is skipped; the connection callback then
        // offers the playlist under its own rules.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        // Play from file, url or cache
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            if (item.isLocalFile() || item.isAsset())
            {
                Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar's value in milliseconds, since showTrack and
                // updateSeekBar set the bar's maximum in milliseconds. The same value is written
                // to the cache so the stored position matches the SEEK_TO extra.
                int startAt = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", startAt);
                if (cacheService != null)
                    cacheService.setProgress(item.uri, startAt);
                setStatusState(CacheItem.CacheStatus.PLAYING);
                startAudioService(playIntent);
            }
            else if (item.isUnsupported())
            {

            }
            else if (item.isRemote())
            {
                // Get item from the cache
                if (cacheService == null)
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                else
                {
                    // Remote items need the bound cache service; without it the branch above only
                    // shows an error Toast. With it, a cached copy is played from the cache
                    // whatever the play mode.
                    boolean inCache = cacheService.isCached(item.uri);

                    if (inCache)
                    {
                        // Item is in the cache - play

                        Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                        int startAt = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", startAt);
                        cacheService.setProgress(item.uri, startAt);
                        // getCurrentItem() is never null: with nothing loaded it is the empty item.
                        setStatusState((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioService(playIntent);

                    }
                    else
                    {
                        if (playMode == PlayMode.STREAM)
                        {
                            // Stream this item - start player

                            Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                            int startAt = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", startAt);
                            cacheService.setProgress(item.uri, startAt);
                            // The status guess is the reverse of the cached case: STREAMING,
                            // unless the service already has this file loaded and reports that it
                            // plays from the cache, in which case PLAYING.
                            setStatusState((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(playIntent);

                        }
                        else
                        {
                            //  Download and save the item

                            // Item is not in the cache - download it
                            if (canDownload(item.uri))
                            {
                                // Reached only when canDownload allowed it, which rejects a uri
                                // already queued, downloading, downloaded or playing, so repeated
                                // taps do not queue a second download.
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0)
                                {
                                    // Downloads need external storage; without it a Toast explains
                                    // and nothing is queued. The seek position is stored first, so
                                    // the cache holds the position on screen when the download
                                    // starts.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        // The episode plays once downloaded, through the play intent handed to the download.
                                        if (!cacheService.startDownload(uri, false, true, Podcast30855.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Reads the bar in milliseconds, or 0 when the view cannot be found; playTrack sends this
     * value as SEEK_TO and stores it in the cache.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Moves the bar to 0 and sets the elapsed time to 0:00; the position stored in the cache is
     * left unchanged.
     */
    private void resetProgress()
    {
        // Reset track position
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Hides the bar without resetting its values; the next PROGRESS broadcast sets maximum and
     * progress again before showing it.
     */
    private void hideDownloadProgress()
    {
        // Hide the download progress bar
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Recomputes the download, cancel and delete items from the cache status and calls
     * supportInvalidateOptionsMenu only when at least one visibility changed, so progress
     * broadcasts do not redraw the menu each time. Without a cache service or playlist all three
     * are hidden.
     */
    private void updateDownloadMenuItems()
    {
        boolean visibilityChanged = false;
        if (cacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // True only for a remote item the cache does not hold, so local files and assets never
            // get download or cancel entries. For example, a remote episode with status
            // DOWNLOADING gets cancel shown and download hidden, because canDownload rejects
            // DOWNLOADING.
            boolean enclosureNotInCache = item != null && item.isRemote() && !(cacheService.isCached(uri));

            if (downloadItem != null)
            {
                boolean itemVisible = downloadItem.isVisible();
                boolean visible = enclosureNotInCache && canDownload(uri);
                if (itemVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    visibilityChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean visible = enclosureNotInCache
                        && cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (itemVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    visibilityChanged = true;
                }
            }

            if (deleteItem != null)
            {
                boolean itemVisible = deleteItem.isVisible();
                // Delete is shown for an enclosure that has a cached copy.
                boolean visible = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri());
                if (itemVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    visibilityChanged = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }
        }
        if (visibilityChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void updateCacheStatus(String uri)
    {
        if (cacheService != null)
        {
            setStatusState(cacheService.getStatus(uri));
        }
    }

    /**
     * Returns the cache's status for the file unless it is NONE, or the service is missing, in
     * which case fallbackStatus is returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus fallbackStatus)
    {
        CacheItem.CacheStatus cacheState = cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
        return cacheState != CacheItem.CacheStatus.NONE ? cacheState : fallbackStatus;
    }

    /**
     * Allows a download unless the cache reports the uri as queued, downloading, downloaded or
     * playing; any other status, NONE included, allows it. Without a cache service it returns
     * false.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Shows the go-to-current item when the service holds this playlist and its current index is
     * some other track. For example, track 4 current while track 2 is shown makes it visible, and
     * showing track 4 hides it. The menu is invalidated only on a change.
     */
    private void updateGotoCurrentItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean itemVisible = gotoCurrentItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1)
            {
                boolean playlistActive = isPlaylistActive();
                if (playlistActive)
                {
                    int playingTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                    visible = playingTrack != trackIndex;
                }
            }

            if (itemVisible != visible)
            {
                gotoCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * With -1 the accent comes from the title color of the toolbar theme attribute; if that
     * attribute resolves to 0, the previous accentColor is kept. Any other value is used as given.
     * The result tints the play and pause icons with SRC_IN and colors the five text views.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(accentColor);

        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(accentColor);

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);

        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(accentColor);

        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(accentColor);
    }

    /**
     * A background of -1 leaves the controls and header backgrounds unchanged. The text color is
     * always passed on, so -1 there falls back to the theme title color in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up the views once: inflates the controls stub, wires the play, pause and buttons views
     * to their listeners and context menus, resolves podcastId and the track to show, loads the
     * content ad and sets the volume stream. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30855_activity_title);

        // View.NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it
        // in onToolbarSwatchReady.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering these views for context menus makes a long press on them open
            // onCreateContextMenu with the playback, download and stream choices.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1)
        {
            podcastId = AppIds.getId(this, "com.mivorio.dev545270.app764475.Podcast30855");
        }

        // trackIndex comes back from the Track key, and Bundle.getInt gives 0, not -1, when the
        // key is absent. showTrack runs here only if a playlist is already set; otherwise onStart
        // shows the restored index, since it reuses trackIndex.
        if (savedInstanceState != null)
        {
            // Restore activity state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex); // will also update the 'goto current playing track' menu
            }
        }

        // Reached with a playlist set and no track restored. The playlist is fetched again from
        // Podcast30855_PlaylistManager and the intent's TRACK_INDEX is shown; -1 or an
        // out-of-range index leaves the screen as it was.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30855_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex); // will also update the 'goto current playing track' menu
            }
        }

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-based accent at once; onToolbarSwatchReady may replace it later with
        // the swatch text color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to-current needs the service to
     * hold this playlist with a current index that is neither -1 nor this track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playlistActive && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            }
            else
                gotoCurrentItem.setVisible(false);
        }

        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isEnclosure = item != null && item.isRemote();

            // canDownload here is true only for a remote item the cache does not hold, and each
            // item narrows it further: download also needs canDownload(uri), cancel needs a QUEUED
            // or DOWNLOADING status, and delete needs a cached copy.
            boolean canDownload = false;
            if (!isEnclosure)
                canDownload = false;
            else
                canDownload = !(cacheService.isCached(uri));

            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canDownload(uri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isDownloadPending(uri));

            if (deleteItem != null)
                deleteItem.setVisible(isEnclosure && cacheService.isCached(getCurrentFileUri()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu. Local items and cached enclosures get playback entries (Play,
     * Pause and Stop as the service state allows); uncached enclosures get download, cancel and
     * stream entries plus Pause and Stop. Rewind and Delete are added last in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header title is set and the menu has no
        // entries, because every later choice reads the cache status.
        if (cacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        boolean isEnclosure = item != null && item.isRemote();

        boolean isCached = false;
        // Items that are not remote count as cached, so they take the playback branch below.
        if (!isEnclosure)
            isCached = true;
        else
            isCached = cacheService.isCached(getCurrentFileUri());

        if (!isEnclosure || isCached)
        {
            // With audioService null, isCurrentTrackActive() returns false, so the condition is
            // true before audioService would be dereferenced, and Play is always added.
            if (audioService == null)
            {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_PLAY, R.string.audio_context_menu_play);
            }
            else
            {
                // With the service bound, Play and Pause exclude each other: Pause only when this
                // track is active and playing, Play otherwise. Stop is added when this track is
                // active and either playing or paused.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // Download menu items

            if (downloadEnabled && canDownload(getCurrentFileUri()))
            {
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isDownloadPending(getCurrentFileUri()))
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            String uri = getCurrentFileUri();
            CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
            // Stream is offered only while the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED; QUEUED and NONE, for example, allow it.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;
            if (canStream)
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_STREAM, R.string.audio_context_menu_stream);

            // isCurrentTrackActive() is false when audioService is null, so the && stops before
            // audioService is used.
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive()
                    && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_STOP, R.string.audio_context_menu_stop);
        }

        // Rewind appears only when the bar shows a position above 0.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_REWIND, R.string.audio_context_menu_rewind);

        // cacheService is non-null here because the method returns earlier when it is null; Delete
        // is offered for any cached uri.
        if (cacheService.isCached(getCurrentFileUri()))
        {
            addMenuItemIfMissing(menu, MENU_ITEM_CONTEXT_DELETE_DOWNLOADED, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so entries the superclass or two
     * branches of the caller might add appear once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int textResId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, textResId);
    }

    /**
     * Play, Stream and Download and play end with break and reach the play analytics event at the
     * end; the other handled cases return true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ITEM_CONTEXT_PLAY:
                playTrack(playMode);
                break;
            case MENU_ITEM_CONTEXT_PAUSE:
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case MENU_ITEM_CONTEXT_REWIND:
                // Rewind seeks the service to 0 whenever this playlist is active and stores 0 for
                // the playlist's current item, which may be another episode; the bar on screen is
                // reset only when the current track is this one.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case MENU_ITEM_CONTEXT_STOP:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;
                // Set up intent - when file is downloaded, it should be played

                int requestCode = RequestCodes.next();
                // A fresh code from RequestCodes.next() keeps this PendingIntent distinct from
                // ones created with a different request code.
                PendingIntent autoPlayIntent = Podcast30855.createPlayIntent(this, // context
                        playlist, // playlist
                        trackIndex, // track index
                        audioItem.title, // track title
                        requestCode // request code
                );
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent starts the service with the uri, the autoplay flag and the play intent as
                // extras.
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
                else
                {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                break;
            }
            case MENU_ITEM_CONTEXT_DOWNLOAD:
            {
                // A plain download: enqueued without autoplay, or sent as a DOWNLOAD intent with
                // AUTOPLAY false while the service is unbound.
                if (cacheService != null)
                    cacheService.enqueueDownload(getCurrentFileUri(), false);
                else
                {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD:
                // Cancel needs the bound service; unbound, this selection does nothing.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUri());
                return true;
            case MENU_ITEM_CONTEXT_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            // When a DELETED broadcast for this uri is received, the cache receiver shows the
            // temporary deleted status and a Toast.
            case MENU_ITEM_CONTEXT_DELETE_DOWNLOADED:
            {
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileUri());
                else
                {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30855");
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only trackIndex is saved; the playlist itself is fetched again from
        // Podcast30855_PlaylistManager in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the four items the update helpers toggle, then either pins Share to the
     * app bar with its icon or removes it, depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            // If enabled, set the share menu item to be visible
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // If not enabled, remove the share menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Preferences and Share build an intent and break out to the startActivity call at the end;
     * every other handled item does its work and returns true, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent intent = null;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The share text defaults to the activity title; with a playlist it becomes the
            // episode line built below, and the result is passed into the listening_to format
            // string.
            case R.id.share:
                // Get information to share the playlist title or the track
                String messageText = getTitle().toString();

                if (playlist != null)
                {
                    String itemText = "";
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        String currentText = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        // Details go in parentheses after the title, joined by commas. With title
                        // T, artist A, album B, a parseable date D and uri U the text is "T (A, B,
                        // D) U"; a date DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            currentText += " (";
                            if (hasArtist)
                            {
                                currentText += artist;
                                if (hasAlbum)
                                    currentText += ", "+album;
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        currentText += ", "+DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                currentText += album;
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        currentText += ", "+DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    currentText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            currentText += ")";
                        }
                        currentText += " ";
                        currentText += trackItem.uri;

                        itemText = currentText;
                    }
                    messageText = itemText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                break;
            // Same steps as the long-press Rewind: the service seeks to 0 when this playlist is
            // active, and the bar on screen resets only for the active track.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // Stop is sent only while this playlist is active, so a playlist from elsewhere that
            // the service is playing is not stopped from here.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Get the currently playing track and show it.
                if (playlist != null)
                {
                    int playingTrackIndex = playlist.getCurrentIndex();
                    // Showing the playing track sets trackIndex to the playlist's current index,
                    // which hides the go-to-current item through updateGotoCurrentItem.
                    if (playingTrackIndex != -1)
                        showTrack(playingTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
            {
                // Download current item - turn off autoplay
                if (cacheService != null)
                    cacheService.enqueueDownload(getCurrentFileUri(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUri());
                return true;
            case R.id.delete:
            {
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileUri());
                else
                {
                    intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A new intent for this running activity replaces the stored one, takes the manager's current
     * playlist when there is one, and shows TRACK_INDEX; an intent without that extra keeps the
     * current track.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist latestPlaylist = Podcast30855_PlaylistManager.getCurrentPlaylist();
            if (latestPlaylist != null)
            {
                playlist = latestPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the cache while cacheService is still set, then unbinds both services, unregisters the
     * three receivers and drops the cached status and seek bar views, which onStart and the lazy
     * lookups find again. Saving after the unbind would pass null instead of the service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        AudioCacheService.saveCache(this, cacheService);

        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * Picks the playlist and track, reads the default play mode, binds the audio and cache
     * services unless already bound or binding, registers the receivers and refreshes the seek
     * bar. The parts that need a service are filled in later by the connection callbacks.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null)
            playlist = Podcast30855_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            // A trackIndex kept from earlier or restored in onCreate wins over the intent's
            // TRACK_INDEX.
            int newTrackIndex = trackIndex;
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            // The audio service is only bound here, not started; startAudioService starts it when
            // playback is requested.
            Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            // start cache service
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast30855_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // While audioService is still null this only looks up the bar; the audio connection
        // callback calls it again once bound.
        updateSeekBar();
    }

    /**
     * Shows the item at index. It returns without change for a missing playlist or an index with
     * no item; otherwise it sets trackIndex, fills title, position, date, description and artist,
     * then status, download bar, stored position, duration, menus and the play state from the
     * service, and logs an analytics event.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String dateString = item.date;
        if (dateString != null && dateString.length() > 0)
        {
            Date date = DateParser.parse(dateString);
            Date today = new Date();
            // A date DateParser can read becomes relative text measured from now at minute
            // resolution; an unreadable one is shown as the raw string.
            if (date != null)
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        else
            dateString = "";

        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        TextView trackView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // Position text is one-based: trackIndex 0 in a playlist of 12 items gives the x_of_y
            // string with 1 and 12.
            String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackView != null)
            {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null)
            trackView.setVisibility(View.GONE);

        TextView dateView = findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(dateString);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
            dateView.setVisibility(View.GONE);

        TextView descriptionView = findViewById(R.id.description_text);
        // A null description shows the no_description string; an empty one is shown as empty.
        if (descriptionView != null)
            descriptionView.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeaderView = findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = findViewById(R.id.artist_text);
        // The episode's author; the artist section stays hidden when the feed names none
        String artist = item.artist != null ? item.artist : "";
        if (artist.length() > 0)
        {
            if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
        }

        updateCacheStatus(item.uri);

        String fromUri = item.uri;
        // The download bar keeps its state only while the cache reports DOWNLOADING; any other
        // status, or no cache service, hides it.
        CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
        boolean downloading = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
        if (!downloading)
            hideDownloadProgress();

        // The stored position is applied before the service state below, so a Playing or Stopped
        // state can then replace it with the live or zero position.
        restoreCachedProgress(item.uri);

        // Duration is in seconds and the bar works in milliseconds: 1800 gives a maximum of
        // 1800000. A duration of 0 leaves the total text and maximum as they were.
        if (item.duration > 0)
        {
            // Display duration
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        updateGotoCurrentItem();
        updateDownloadMenuItems();

        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startStatusBlink();
                setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopStatusBlink();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startStatusBlink();
                setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startStatusBlink();
                // Status is only changed to preparing when the player has to buffer
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            // Item is not found in the cache - it would have to be streamed
                            boolean inCache = (cacheService != null) && cacheService.isCached(currentItem.uri);
                            if (!inCache)
                            {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }

        // The analytics category is the name AppIds gives back for podcastId, and the label is the
        // episode title.
        String episodeName = item.title;
        getActivityTitleForAnalytics();
        String analyticsCategory = AppIds.getName(this, podcastId);
        Analytics.trackEvent("Podcast (" + analyticsCategory + ")", "Show Track", episodeName);

    }

    /**
     * Sets free text on the status line, unlike setStatusState, which maps a CacheStatus to its
     * display text.
     */
    private void showStatus(String status)
    {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * Does nothing until setCurrentTimeText has looked up timeCurrent; the text is made visible at
     * once, and the timer's ticks toggle it from there.
     */
    private void startStatusBlink()
    {
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopStatusBlink()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Starts playback in the preferred play mode and records a play analytics event.
     */
    private final class PlayClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30855");
        }
    }

    private final class PauseClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Pauses only when this episode is the one loaded in the service; the cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex)
        {
            // This episode is playing
            if (cacheService != null)
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the service with the intent first, then binds with the same intent if not yet bound,
     * or refreshes the seek bar right away when already bound.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Exactly one of play and pause is visible, and tapping the buttons area does what the visible
     * button would: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show / hide the play / pause button
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTimeText(String time)
    {
        if (timeCurrent == null)
            timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (timeTotal == null)
            timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(time);
    }

    /**
     * Only a positive stored position is applied; 0 leaves the bar and time text unchanged.
     */
    private void restoreCachedProgress(String uri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Always looks the bar up again. When the service has this playlist, is on this track and is
     * prepared, the bar takes the live duration and position; otherwise it shows the stored cache
     * position or 0. It then installs the seek listener and sets the play and pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean playlistSet = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean playingSameTrack = playlistSet && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && playingSameTrack)
            {
                // Seekbar is enabled
                seekBar.setMax(audioService.getDuration());

                int elapsedTime = audioService.getCurrentPosition();
                if (elapsedTime > 0)
                {
                    seekBar.setProgress(elapsedTime);
                    setCurrentTimeText(TimeFormatter.formatMillis(elapsedTime));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

                // The updater reposts itself every 1000 milliseconds for as long as the service
                // keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null)
                {
                    int cachedPosition = cacheService.getProgress(item.uri);
                    if (cachedPosition > 0)
                    {
                        // Show the progress value from the cache
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }
            // A new listener replaces any earlier one on each call; only user drags act, so the
            // bar's own setProgress calls do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean playlistSet = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean playingSameTrack = playlistSet && audioService.currentTrackIndex == trackIndex;
                        // A drag seeks the service only when this track is loaded; otherwise it
                        // just moves the shown time and stores the position, which playTrack later
                        // reads from the bar as SEEK_TO.
                        if (playingSameTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            });

            boolean playing = false;
            if (audioService.isPlaying() && playlistSet && playingSameTrack)
                playing = true;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Refreshes the bar once a second while the service is playing or paused. A paused service
     * gets one update and no repost, since it reposts only while playing. It reads the seekBar
     * field directly, so after onStop clears the field the next run does nothing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean playlistSet = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean playingSameTrack = playlistSet && audioService.currentTrackIndex == trackIndex;
                    if (playingSameTrack)
                    {
                        int elapsedTime = audioService.getCurrentPosition();
                        if (elapsedTime > 0)
                        {
                            seekBar.setProgress(elapsedTime);
                            setCurrentTimeText(TimeFormatter.formatMillis(elapsedTime));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30855_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Check if the parent activity can be navigated to
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }


}
