/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel and delete its audio. In onStart the activity binds to AudioService, which plays the
 * shared playlist, and to AudioCacheService, which holds per-URI cache status, downloads and saved
 * positions. It also registers three local broadcast receivers, and onStop undoes all of this.
 * User actions go out as direct service calls or as start intents. The services answer through
 * broadcasts, which the receivers match against the URI of the shown track before changing the UI.
 * The pair playlist and trackIndex selects the shown item, and most helpers re-derive their state
 * from those two fields on every call.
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

import com.mivorio.dev545270.app764475.AudioService.PlaybackState;
import com.mivorio.dev545270.app764475.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast30856_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. It gates the download entries both in the context
     * menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper shared by every instance. It is only consulted by isParentReachable, with the
     * key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment this class calls bindService for AudioService until onStop clears it.
     * onStart checks it together with serviceBound, so a bind still in flight is not requested a
     * second time.
     */
    private boolean serviceBinding;
    /**
     * Plays the same role as serviceBinding, but for the AudioCacheService binding. It is set
     * before the bind in onStart and cleared in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * The last toolbar background colour reported by onToolbarSwatchReady. It is reused for the
     * player controls and the header background.
     */
    private int toolbarSwatchColor;
    private AudioCacheService audioCacheService;
    /**
     * The visibility that the next blink tick applies to the current-time text. It starts false,
     * so the first tick hides the text and each later tick flips it.
     */
    private boolean blinkVisible;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Starts as STREAM, and onStart replaces it with the saved preference on every start. Only the
     * play click and context item 15 read it, while context item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    /**
     * Stays -1 until onCreate resolves it from the podcast's class name. showTrack uses it only to
     * build the analytics category.
     */
    int podcastId = -1;
    /**
     * The value -1 means no track is shown. It changes only in showTrack, and only for an index
     * that resolves to an item, or when it is restored from the saved "Track" value.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry. When true, the entry is forced onto
     * the toolbar with a share icon.
     */
    private boolean shareEnabled = true;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgressBar;

    /**
     * Looks the seek bar up lazily. onStop nulls the field, so after a restart the next call finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Prefers the cache service's status for the file and uses fallbackStatus only when that
     * status is NONE, including when no cache service is bound. For example, if the cache reports
     * DOWNLOADED and the fallback is PLAYING, DOWNLOADED is returned. If the cache reports NONE,
     * PLAYING is returned.
     */
    private CacheStatus getCacheState(String currentFile, CacheStatus fallbackStatus) {
        CacheStatus cacheState;
        if (this.audioCacheService != null)
            cacheState = this.audioCacheService.getStatus(currentFile);
        else
            cacheState = CacheStatus.NONE;

        if (cacheState != CacheStatus.NONE)
            fallbackStatus = cacheState;
        return fallbackStatus;
    }

    /**
     * Set on connection and cleared on disconnect or in onStop. onStart binds the cache service
     * only while neither this flag nor cacheBindRequested is set.
     */
    private boolean cacheBound;
    /**
     * Runs when the AudioCacheService binding completes. Until then, every method that needs the
     * cache sees audioCacheService as null and falls back or does nothing.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {

            // The binder carries a reference to the service object. Its result can be null, which
            // the check below handles.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // This flag is set before the null check, so a connection that yields no service
            // object still counts as bound, and onStart will not bind again until onStop resets
            // it.
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own file. A later
                // LOADED broadcast naming either file refreshes the menu items in
                // AudioCacheServiceReceiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast30856_cache.dat");

                // With no playlist yet there is no track to update. In that case even the menu
                // refresh below is skipped.
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        // The status text can only reflect the cache once the service is bound, so
                        // it is refreshed here for the shown track.
                        updateCacheStatus(currentAudioItem.uri);

                        // Reset the position only if the user is not listening to this track in the background
                        if (audioService == null || (!(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) ) {
                            restoreSavedProgress(currentAudioItem.uri);
                        }

                    }

                    // Download, cancel and delete visibility depends on isCached and getStatus,
                    // which only now have a service to answer.
                    updateMenuItems();
                }
            }
        }
        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the cache side is reset here. cacheBindRequested stays set, so onStart will not
            // request a new binding until onStop has cleared it.
            cacheBound = false;

            audioCacheService = null;
        }
    };

    private boolean serviceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
     * playTrack sends this value as SEEK_TO and also saves it in the cache.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Does nothing without a bound cache service. That leaves whatever status text is already
     * shown.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            setStatus(audioCacheService.getStatus(url));
        }
    }
    /**
     * STOPPED and READY both clear the status line. Every other status shows its own display text.
     * The text view is found lazily and re-found after onStop nulls it.
     */
    private void setStatus(CacheStatus state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Created when the activity is constructed. The AudioCacheServiceReceiver uses it to restore
     * the normal status text some time after a deletion notice.
     */
    private final Handler handler = new Handler();

    /**
     * The tint applied to controls and texts. applyColors keeps this initial value when no toolbar
     * theme attribute resolves.
     */
    private int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Applies only positive saved positions. A track with no saved position, which reads as 0,
     * leaves the seek bar and time text as they are.
     */
    private void restoreSavedProgress(String audioURL) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(audioURL);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Finds the progress bar lazily and hides it. It is called when a download ends, fails or is
     * cancelled, and when showTrack finds that the new track is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the total-time text lazily. It silently does nothing if the layout lacks that view.
     */
    private void setTotalTime(final String text) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Shows the go-to-current-track action only when it would actually move somewhere. The service
     * must be bound, a track must be shown, the service must hold this playlist, and the
     * playlist's current index must differ from trackIndex.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            // For example, with the service playing this playlist at index 3 and trackIndex 5, the
            // item becomes visible. With trackIndex 3 it is hidden. With trackIndex -1 it is
            // always hidden.
            final boolean newVisibility = audioService != null && trackIndex != -1
                    && isPlaylistActive()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (currentlyVisible != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                // The menu is rebuilt only when the visibility really changed, which avoids an
                // invalidation on every call.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the current-time text lazily. The blink timer also uses this field once it has been
     * found.
     */
    private void setCurrentTime(final String text) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Starts playback of the shown track in the given mode. The route depends on where the item
     * lives: local files and assets play directly, remote items use the cache or the stream, and
     * in download-and-play mode the item is fetched first. An index outside the playlist does
     * nothing.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set up the service in case it got killed while this activity was in the background
            if (audioService != null) {
                // Player type 2 identifies this kind of player. AudioServiceReceiver ignores state
                // broadcasts of any other type, and onServiceConnected only adopts a playlist
                // owned by type 2.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            // Play the URL
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items never go through the cache decision. The status is set
                // straight to PLAYING before the service is started.
                if (item.isLocalFile() || item.isAsset()) { // Local items are always played directly
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                    // The position is taken from the seek bar, so playback resumes where the user
                    // left it or dragged to. It is also stored in the cache, so the position
                    // survives even if playback never starts.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatus(CacheStatus.PLAYING);
                    startAndBindService(intent);
                } else if (item.isUnsupported() || !item.isRemote()) {
                    // Nothing to play here
                    return;
                } else {
                    // Remote items need the cache service to decide between cached, streamed and
                    // downloaded playback. Without it the user gets a toast and nothing plays.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The file is already cached, so playback uses the local copy.
                    if (audioCacheService.isCached(item.uri)) { // Use cache
                        Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // STREAMING is shown only when the service is already streaming this same
                        // file. Every other case shows PLAYING.
                        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAndBindService(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // Check for PLAYING because we may already be playing this URL in background
                        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAndBindService(intent);
                    } else { // DOWNLOAD_AND_PLAY
                        // Download-and-play starts only when the cache does not already have the
                        // file queued, downloading, downloaded or playing, and the URI is
                        // non-empty.
                        if (this.canDownload(item.uri)
                                && item.uri != null && item.uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // The PendingIntent asks the cache service to start playback of
                                // this track once the download finishes. RequestCodes.next() gives
                                // each such intent its own request code. A false result means the
                                // download did not start, and the user gets a toast.
                                if (!audioCacheService.startDownload(item.uri, false, true, Podcast30856.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starting the service keeps it running after this activity unbinds. A second bind is avoided
     * when already bound. In that case onServiceConnected will not run again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBindService(Intent intent) {
        this.startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Plays the shown track in the preferred playMode and records a play event for analytics.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            // Play the current track
            playTrack(playMode);

            Podcast30856_Episode.this.getActivityTitleForAnalytics();
            // Every play click is logged with the same category, action and label, whatever route
            // playTrack then takes.
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30856");
        }
    }

    /**
     * Swaps the play and pause buttons and retargets the click on the surrounding buttons area.
     * When playing, a click anywhere in that area pauses; otherwise it plays.
     */
    private void updateButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // The area's listener must match the visible button, otherwise a tap on the padding
            // would repeat the action that is already in effect.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pauses the shown track, but only if the service is currently on that exact playlist and
     * track. pausePlayback checks this itself.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            // Pause the current track
            pausePlayback();
        }
    }

    /**
     * The argument -1 asks for the foreground colour of the toolbar theme. Any other value becomes
     * the tint directly. The tint is then applied to the two buttons as a SRC_IN colour filter and
     * to the five text views as a text colour.
     */
    private void applyColors(int newColor) {
        if (newColor == -1) {
            // -1 means apply default colors
            int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve (id 0), tintColor keeps its previous value
            // and the controls are re-tinted with it.
            if (paletteTheme != 0) {
                newColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, paletteTheme));
                tintColor = newColor;
            }
        } else {
            tintColor = newColor;
        }

        // Play button
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Current time
        final TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }

        // Status
        final TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }

        // Total time
        final TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }

        // Track
        final TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        // Date
        final TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Runs when the AudioService binding completes. It reconciles this activity's playlist with
     * the one the service holds, so that both refer to the same object when they describe the same
     * content.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // With no service object there is nothing to reconcile. serviceBound stays false,
            // while serviceBinding remains set until onStop.
            if (audioService == null) return;

            serviceBound = true;

            // The seek bar can be refreshed here because the service's duration and position are
            // now available.
            updateSeekBar();

            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so this playlist is installed as-is under player
                // type 2.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(playingPlaylist)) {
                    // Adopting the service's instance makes later calls such as getCurrentIndex
                    // and getCurrentItem reflect the playback actually going on.
                    playlist = playingPlaylist;
                } else {
                    // Don't overwrite another playlist that is in use
                    PlaybackState state = playingPlaylist.playerState;
                    // Another playlist is replaced only when it is not preparing, playing or
                    // paused. A stopped or idle foreign playlist is taken over, while an active
                    // one is left alone.
                    if (state != PlaybackState.Preparing &&
                            state != PlaybackState.Playing &&
                            state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on whether the playlists now match, so the options menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very track, the current time starts blinking,
                // the same way a Paused broadcast does.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Even if we don't have a local playlist for this activity, this might still
                // be the playlist this activity should use. Check by class name.
                Playlist playingPlaylist = audioService.getPlaylist();
                // The service playlist is adopted only if it is non-empty, belongs to player type
                // 2, and names this class as its owner. The owner check is either an exact match
                // on the class name or containment of ownerName in it.
                if (playingPlaylist != null && playingPlaylist.size() > 0
                        && audioService.playerType == 2) {
                    String className = Podcast30856_Episode.this.getClass().getName();
                    if (className.equals(playingPlaylist.ownerClassName) || className.contains(playingPlaylist.ownerName)) {
                        playlist = playingPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the audio side is reset. serviceBinding stays as it is until onStop.
            serviceBound = false;

            audioService = null;
        }
    };

    /**
     * Recomputes the download, cancel and delete entries and invalidates the menu only when one of
     * them actually changed. Without a cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean hasItemToUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel only apply to remote items not yet in the cache. getCurrentFile
            // returns the URI of the same trackIndex item, so both refer to one file.
            boolean remoteNotCached = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean newVisible = remoteNotCached && canDownload(currentFile);
                if (currentlyVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    hasItemToUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Here only the DOWNLOADING status shows the cancel entry. onPrepareOptionsMenu
                // also shows it for QUEUED.
                boolean newVisible = remoteNotCached && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
                if (currentlyVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    hasItemToUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                // Delete applies to remote items whose file is cached, whatever download or play
                // status they have.
                boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (currentlyVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    hasItemToUpdate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hasItemToUpdate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hasItemToUpdate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hasItemToUpdate = true;
            }
        }

        // One invalidation covers any number of changes. This avoids rebuilding the menu once per
        // item.
        if (hasItemToUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the seek bar and the current-time text back to zero. It is used when playback stops or
     * moves to a different track.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar, the times and the buttons with the service. Live values are used when
     * the service is prepared on this exact track; otherwise the cache's saved position is used.
     * It needs both the seek bar and a bound service, and does nothing otherwise.
     */
    private void updateSeekBar() {
        // The view is looked up afresh on each call rather than through getSeekBar, so a new
        // layout or a cleared field is always picked up.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // The service's position only describes this screen when it holds the same playlist
            // and is on the shown track.
            boolean canUseService = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && canUseService) {
                // The bar's range is the duration in milliseconds, the same unit as
                // getCurrentPosition and as the seekTo calls made from the listener.
                seekBar.setMax(audioService.getDuration());

                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" instead of a formatted time.
                setTotalTime((totalDuration > 0) ? TimeFormatter.formatMillis(totalDuration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-per-second poll. seekBarUpdater keeps reposting itself only
                    // while the service is playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                // Another track or playlist owns the service, so the position saved in the cache
                // for this track is shown instead. If nothing is saved, the bar and time go back
                // to zero.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A fresh listener is installed on each call, which replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user react. Progress set by code, such as from the poll or
                    // from broadcasts, does not seek again.
                    if (fromUser && audioService != null) {
                        if (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            // The service seeks only when it is on this track. Otherwise the new
                            // position is just saved in the cache, and playTrack later starts
                            // playback from it.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            // The pause button shows only when the service is playing this very track.
            updateButtons(audioService.isPlaying() && canUseService);
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while playing. Once playback
     * is paused or stopped, it stops rescheduling.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Progress is written only for the shown track. If the service plays something
                // else, the poll still continues but leaves the bar untouched.
                final boolean canUseService = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (canUseService) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Rescheduling depends only on whether the service is playing, not on
                // canUseService, so the poll keeps running while another track plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts toggling the current-time text to signal a paused track. Every call starts the timer
     * again.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Toggles the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the current-time text has been looked up through
            // setCurrentTime.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The timer is stopped only when the current-time text has been found, and the text is then
     * left visible so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. State changes count only when they are for
     * player type 2 and for the shown track. Position changes are matched by file URI, and track
     * changes switch the screen to the new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.CURRENT_ITEM");
                // The broadcast's item must match the playlist's current item, and the playlist's
                // current index must equal trackIndex. If either check fails, the fall-through
                // below clears this screen's controls.
                if (playerType == 2 && playlist != null && currentAudioItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex && currentAudioItem.isSameAs(playlist.getCurrentItem())) {
                        // The state arrives as the enum constant's name, so valueOf turns it back
                        // into PlaybackState.
                        PlaybackState newState = PlaybackState.valueOf(stateString);
                        updateButtons(newState == PlaybackState.Playing);
                        if (newState == PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlinking();
                            CacheStatus cacheState = getCacheState(getCurrentFile(), CacheStatus.PLAYING);
                            setStatus(cacheState);
                        } else if (newState == PlaybackState.Paused) {
                            startBlinking();
                            setStatus(CacheStatus.PAUSED);
                        } else if (newState == PlaybackState.Stopped) {
                            resetProgress();
                            stopBlinking();
                            CacheStatus cacheState = getCacheState(getCurrentFile(), CacheStatus.STOPPED);
                            setStatus(cacheState);
                        } else if (newState == PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                    // The buffering text appears only for remote items that are
                                    // not cached, because only those need network loading before
                                    // playback.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }

                        // The go-to action is re-evaluated only on Playing. Other states leave it
                        // as it is.
                        if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }
                // The state change is not for this track
                resetProgress();
                // The play button is shown and the blinking is stopped, since this track is not
                // the one playing.
                updateButtons(false);
                stopBlinking();
            } else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
                // The position is applied only when the broadcast's file is the shown track's URI.
                // It is also saved in the cache, so it is restored after a restart.
                if (isCurrentFile(sourceUrl)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(sourceUrl, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track. Re-showing the same index is
                // skipped.
                if (currentTrack != trackIndex) {
                    showTrack(currentTrack);
                }
            } else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)){
                // The error is shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * An empty or null file never matches. This keeps an empty current file, as returned when no
     * track is shown, from matching broadcasts that carry an empty file.
     */
    private boolean isCurrentFile(String file) {
        return file != null && (file.length() > 0) && file.equals(getCurrentFile());
    }

    /**
     * Turns FileDownloader broadcasts for the shown track's URI into status text, progress bar
     * updates and a menu refresh. Broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows both sizes and the bar shows progress.
                    // With a total of 0, only the downloaded byte count is shown.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(text);
                        // Byte counts are longs while ProgressBar takes ints, so both values pass
                        // through toProgressUnits before being set.
                        int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalValue);
                            downloadProgressBar.setProgress(progressValue);
                            // The bar hides itself once the progress reaches the total.
                            downloadProgressBar.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(text);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message from the broadcast is shown inside the error
                    // string. Otherwise the generic ERROR status text is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Sets arbitrary status text, unlike setStatus, which maps a CacheStatus. The view is found
     * lazily, as in setStatus.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Turns AudioCacheService broadcasts into menu refreshes and status updates. The LOADED
     * broadcast is matched by cache file name. Every other action is matched by the shown track's
     * URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                // These are the two files that onServiceConnected and onStart ask the cache
                // service to load.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast30856_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheStatus.DOWNLOADED);
                    // Store the new status, together with the playback position if this track plays
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // When the service is currently on this URI, its position is stored
                        // together with DOWNLOADED. Otherwise only the status is stored. The value
                        // -1 marks "no position".
                        int audioServiceProgress = -1;
                        if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri)) {
                            audioServiceProgress = audioService.getCurrentPosition();
                        }
                        if (audioServiceProgress != -1) {
                            audioCacheService.setProgressStatus(fromUri, audioServiceProgress, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deletion notice stays for 4500 ms. After that the status reflects
                        // the player (playing or paused) if it is bound, or else the cache status
                        // of whatever track is shown at that time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);

                    }
                    // The toast appears even when the delayed status restore could not be
                    // scheduled.
                    Toast.makeText(Podcast30856_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
                if (file != null && (file.length() > 0) && file.equals(getCurrentFile())) {
                    // A missing status extra is ignored. A present one must be the name of a
                    // CacheStatus constant.
                    String statusString = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATUS");
                    if (statusString != null) {
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item. The receivers and isCurrentFile reject the empty string, so it never matches a
     * broadcast.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null) {
                currentFile = currentAudioItem.uri;
            }
        }
        return currentFile;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared NavigationHelper with the key "material".
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected void setContentView() {
        // Every episode of this podcast uses the same audio_episode_main layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A background of -1 means no swatch was found. The controls and header then keep their
        // layout colours, and only the foreground tint is applied.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;

            // Music player controls at the bottom of the page
            final LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarSwatchColor);
            }

            final LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The argument -1 here also falls back to the toolbar theme's title colour inside
        // applyColors.
        applyColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into the same layout that onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this instance, so all of
        // them use the app-local broadcast bus.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30856_activity_title);

        // Deferred creation of music player controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The player controls are inflated from a ViewStub. If the layout has no stub under this
        // id, the lookups below simply find nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID keeps the inflated layout's own id, so R.id.music_controls
            // still finds it in onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // If inflation returned nothing, the stub is hidden so it takes no space.
            if(inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons get their click listeners here. Each one is also registered for the context
        // menu, which onCreateContextMenu fills on a long press.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find out the podcastId of this activity in case we need it.
        if (podcastId == -1) {
            // The id is looked up from the podcast's fully qualified class name.
            podcastId = AppIds.getId(this, "com.mivorio.dev545270.app764475.Podcast30856");
        }

        // A recreated activity gets back the track it showed before. Only the index is restored
        // here; the playlist itself is fetched in onStart.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // This branch needs a playlist to already be set, which at this point in a new activity's
        // life is only the case if it was assigned earlier. The normal first load happens in
        // onStart.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30856_PlaylistManager.getLoadedPlaylist();
                showTrack(newTrackIndex);
            }
        }

        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        /*
         * Set the volume control stream that will be used by the AudioService while playing.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Default colours are applied first. onToolbarSwatchReady may later replace them.
        applyColors(-1);
    }

    /**
     * Adds an item only if the menu does not already hold that id. This prevents duplicates when
     * the menu is built again.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 match the items added in onCreateContextMenu. Cases that break (14, 15,
        // and 11 when an item exists) fall through to the analytics event after the switch, while
        // the others return right away.
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        // Each download-and-play request gets a new request code, so its
                        // PendingIntent is distinct from earlier ones.
                        int callbackRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast30856.createPlayIntent(this, playlist, trackIndex, currentAudioItem.title, callbackRequestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            // With no bound cache service, the same request is sent as a start
                            // intent carrying the URI, the autoplay flag and the play intent.
                            Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    // A plain download is only enqueued, with no autoplay, in both the bound and
                    // the unbound path.
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound service. Without it the action does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                // This always streams, whatever the saved playMode is.
                playTrack(PlayMode.STREAM);
                break;
            case 15: // Play
                playTrack(playMode);
                break;
            case 16: // Pause
                // Pause is ignored unless the service is on this exact playlist and track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop only requires that this playlist is loaded, and the service then stops
                // whatever track it plays.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // The playlist's current item, which is the track the service plays, is
                    // rewound. The seek bar is reset only if that item is also the shown one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                // Deleting works through the bound service or, without one, through a DELETE start
                // intent with the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the breaking cases reach this point. All of them are logged as a play event.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30856");
        return true;
    }

    /**
     * Builds the long-press menu from the cache and player state of the shown track. Without a
     * cache service or playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The item ids added below are handled by onContextItemSelected.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFile());
            if (remoteNotCached) {
                // Download entries need both the static switch and a cache status that allows a
                // new download.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String currentFile = getCurrentFile();
                // Streaming is offered only while the cache is not already streaming, downloading,
                // holding, playing or pausing this file.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheStatus state = audioCacheService.getStatus(currentFile);
                    canStream = (state != CacheStatus.STREAMING
                            && state != CacheStatus.DOWNLOADING
                            && state != CacheStatus.DOWNLOADED
                            && state != CacheStatus.PLAYING
                            && state != CacheStatus.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs this track to be playing. Stop also accepts a paused track.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // When the service is not bound, isCurrentTrackActive returns false, so Play is
                // always added and isPlaying is never reached.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the bar shows any progress, whether it is live or
            // restored from the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whether it was reached through the remote
            // branch or the other one.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Fills the screen for the given index and makes it the shown track. An index that resolves to
     * no item, such as -1 or an index past the end, leaves everything unchanged, including
     * trackIndex.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;

                // Make the date more readable if possible
                String formattedDate = "";
                // A missing or empty date shows nothing. A parsable date becomes a relative span
                // such as minutes or days ago. An unparsable date is shown as received.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // Using MINUTE_IN_MILLIS as the minimum resolution means spans shorter
                        // than a minute are not reported in seconds.
                        formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Can't parse the date, so just show what we got
                        formattedDate = audioItem.date;
                    }
                }

                final TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                final TextView trackText = findViewById(R.id.track_text);
                String trackLabel = "";
                if (trackIndex != -1 && playlist != null) {
                    // The label is 1-based. For example, trackIndex 0 in a playlist of 12 items
                    // passes 1 and 12 to the x_of_y format.
                    trackLabel = getString(
                            R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                final TextView dateText = findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(formattedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                final TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description text.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                String artist = audioItem.artist != null ? audioItem.artist : "";
                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistTextLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                // The heading, divider line and artist text are shown or hidden together, so a
                // track with no artist leaves no empty row.
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextLineView != null) {
                        artistTextLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistTextLineView != null) {
                        artistTextLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);

                CacheStatus cacheStatus = CacheStatus.NONE;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(audioItem.uri);
                }
                // The progress bar stays only while this track is downloading, so a bar left over
                // from another track disappears.
                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreSavedProgress(audioItem.uri);

                // The duration is in seconds, while the bar uses milliseconds. For example, 90
                // shows as a formatted 90 seconds and sets the bar's maximum to 90000.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoTrackItem();

                updateMenuItems();

                // Buttons, blinking and status are synced with the service's current state, using
                // the same mapping as the STATE_CHANGED broadcast.
                if (audioService != null) {
                    updateButtons(audioService.isPlaying());
                    PlaybackState playerState = audioService.getState();
                    if (playerState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatus(getCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playerState == PlaybackState.Paused) {
                        startBlinking();
                        setStatus(CacheStatus.PAUSED);
                    } else if (playerState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatus(getCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (playerState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The analytics category includes the podcast's name, looked up from podcastId.
                Analytics.trackEvent("Podcast (" + AppIds.getName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Stores the download, cancel, delete and go-to items so that updateMenuItems and
     * onPrepareOptionsMenu can toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class gets the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false without a bound cache service. Otherwise it is true only for the QUEUED and
     * DOWNLOADING states.
     */
    private boolean isQueuedOrDownloading(final String audioURL) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(audioURL);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns false without a bound cache service. Otherwise it allows every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, STOPPED and CANCELLED all allow a
     * download.
     */
    private boolean canDownload(final String url) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Jumps to the track the playlist marks as current. If there is none, or no playlist,
            // the user gets a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        Toast.makeText(Podcast30856_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast30856_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Shares plain text through the system chooser. The text is the title, optional
            // author, album and date details, and the audio URI. Without a playlist, the activity
            // title is shared instead.
            case R.id.share:
                {
                    String currentText = "";
                    String messageText = getTitle().toString();
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String title = audioItem.title;
                            String author = audioItem.artist;
                            String album = audioItem.album;
                            String date = audioItem.date;
                            boolean showAuthor = (author != null && author.length() > 0);
                            boolean showAlbum = (album != null && album.length() > 0);
                            boolean showDate = (date != null && date.length() > 0);
                            // The details are joined in parentheses with ", ". For example, author
                            // "A", no album and a parsable date give "Title (A, <date>)" followed
                            // by a space and the URI. An unparsable date is skipped.
                            if (showAuthor || showAlbum || showDate) {
                                title += " (";
                                if (showAuthor) {
                                    title += author;
                                    if (showAlbum) {
                                        title += ", " + album;
                                    }
                                    if (showDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (showAlbum) {
                                    title += album;
                                    if (showDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                title += ")";
                            }
                            currentText = title + " " + audioItem.uri;
                        }
                        messageText = currentText;
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The final text is wrapped in the listening_to string before it is sent.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                    startActivity(intent);
                    return true;
                }

            case R.id.download:
                if (audioCacheService != null) {
                    // This matches the Download entry of the context menu: the file is enqueued
                    // without autoplay.
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            case R.id.stop:
                // As with context item 17, stopping requires only that this playlist is loaded in
                // the service.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                // This is the same sequence as context item 18: the service seeks to 0, the saved
                // position of its current item is cleared, and the bar is reset only for the shown
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Acts only when the service is on this exact playlist and track. PAUSED is written to the
     * cache before the PAUSE intent, so the status is already stored when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsLoaded = playlist.isSameAs(audioService.getPlaylist());
                int currentPlaylistTrack = playlist.getCurrentIndex();
                // Visible when the service holds this playlist and the playlist's current track
                // exists and differs from the shown one.
                gotoCurrentTrackItem.setVisible(playlistIsLoaded
                        && currentPlaylistTrack != -1
                        && currentPlaylistTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this path also honours downloadEnabled and shows cancel for both
        // QUEUED and DOWNLOADING.
        if(downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses this activity for a new launch intent. The intent is stored so that later getIntent
     * calls see it. The playlist is replaced only if the manager has one, and the screen switches
     * only when the intent carries a track index.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            Playlist newPlaylist = Podcast30856_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Reloads the playlist and track, takes the saved play mode, binds both services, and
     * registers the three receivers. It runs on every start, and onStop undoes each step, so all
     * the bindings and registrations are made afresh here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the manager that loaded it. The activity keeps its own reference
        // from then on.
        if (playlist == null) {
            playlist = Podcast30856_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A track that is already known, from a saved state or an earlier start, takes
            // precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Use the saved playback setting as the default playMode.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the background audio service so we can start it if needed
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so that another start cannot request a second
            // binding while this one is pending.
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound with BIND_IMPORTANT. If it is already bound,
        // only its files are selected and preloaded again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent audioCacheServiceIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast30856_cache.dat");
        }

        // Each receiver is created and registered only when none is held. onStop nulls them, so
        // every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
            // The default category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The DOWNLOADED action is part of this filter, but FileDownloaderReceiver only reacts to
        // PROGRESS, CANCELLED and ERROR.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
            }
        }

        // These actions match the branches of AudioCacheServiceReceiver one to one.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
            }
        }

        // If the services are not bound yet, this call does nothing. The connection callbacks then
        // refresh the seek bar once binding completes.
        updateSeekBar();
    }

    // When the activity stops, cleanup things that won't make sense if we restart
    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while audioCacheService may still point at the
        // service.
        AudioCacheService.saveCache(this, audioCacheService);

        // Disconnect from the local background audio service
        if (serviceBound || serviceBinding) {
            // The pending or finished binding is released and all flags are cleared, so the next
            // onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Disconnect from the local download service
        if (cacheBound || cacheBindRequested) {
            // The same reset applies to the cache binding, including cacheBindRequested.
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // The receivers are unregistered so that no broadcast reaches this screen while it is
        // stopped.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so that the lazy lookups find the views again after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown index is saved under "Track", which is the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }
}
