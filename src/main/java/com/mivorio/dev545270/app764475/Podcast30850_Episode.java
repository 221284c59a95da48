/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, elapsed and
 * total time, a cache or download status line, and menus to download, stream, rewind, stop or
 * delete it. In onStart the activity binds to AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. The service connections and receivers write into shared fields (playlist,
 * trackIndex, audioService, audioCacheService and lazily found views), and most methods check
 * those fields for null because either service may be missing. showTrack renders an index and
 * matches the UI to the service's playback state, while playTrack decides whether to play a local
 * or cached file, stream, or start a download.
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

import com.mivorio.dev545270.app764475.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast30850_Episode extends MivorioActivity {
    /**
     * Bundle key for trackIndex: onSaveInstanceState writes it and onCreate reads it back, so the
     * same episode is shown after the activity is recreated.
     */
    private static final String BUNDLE_TRACK = "Track";
    /**
     * Cache file name passed to AudioCacheService.preload each time the cache service is reached,
     * and matched again in the LOADED broadcast together with "audio_cache.dat".
     */
    private static final String CACHE_FILENAME = "Podcast30850_cache.dat";
    /**
     * Gates the download entries in the context menu and in onPrepareOptionsMenu; when false those
     * menu items stay hidden whatever the cache status is.
     */
    private static boolean downloadEnabled = true;

    /**
     * Finds the seek bar on first use and keeps it. onStop sets seekBar back to null and
     * refreshPlaybackUi looks it up again, so callers use this getter instead of reading the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache service's status for the uri and uses the fallback only when that status
     * is NONE or the service is not bound. Example: while playing a downloaded file the cache
     * reports DOWNLOADED, so DOWNLOADED is shown instead of the PLAYING fallback.
     */
    private CacheStatus resolveCacheState(final String fromUri, final CacheStatus fallbackStatus) {
        CacheStatus cacheState = audioCacheService != null
                ? audioCacheService.getStatus(fromUri)
                : CacheStatus.NONE;

        return cacheState != CacheStatus.NONE ? cacheState : fallbackStatus;
    }

    private void applyTintColor(int titleColor) {
        // -1 means no title color was supplied, so the tint comes from the toolbar theme's
        // title color; if the theme attribute resolves to 0 the previous tintColor is kept
        // unchanged.
        if (titleColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            tintColor = titleColor;
        }

        // SRC_IN paints each icon entirely in the tint color and keeps the icon's own alpha as its
        // shape. Every view is optional, so a layout without one of them is skipped.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(tintColor);

        text = findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(tintColor);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(tintColor);

        text = findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(tintColor);

        text = findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(tintColor);
    }

    /**
     * The service is always started, so it keeps running after this activity unbinds. Binding
     * happens only when no connection exists yet. If a connection already exists,
     * onServiceConnected will not fire again, so the UI is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            // Set before bindService so that onStop unbinds even when the connection has not
            // arrived yet.
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * onCreateContextMenu can reach the same item id from more than one branch. This helper checks
     * the id first, so each id appears at most once. Items are added with no group and no
     * ordering.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, int itemId, int titleResId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own display text. The
     * view is found on first use and kept in statusText.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Tries the cases in order: a local file or asset plays directly; an unsupported or non-remote
     * item does nothing; a remote item needs the cache service, and without it a toast is shown; a
     * cached item plays; STREAM mode streams; otherwise a download starts and plays when it
     * finishes. When none applies, for example a download already in progress, nothing happens. An
     * invalid trackIndex returns immediately.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before the PLAY intent is sent, so the
            // TRACK_INDEX extra indexes this playlist. The value 2 is also sent as PLAYER_TYPE and
            // is checked by onServiceConnected and the STATE_CHANGED receiver to recognise this
            // screen's player.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    final Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds becomes the SEEK_TO start point and is
                    // also saved as the uri's progress, so playback resumes where the user left
                    // the bar. It is 0 when the bar is missing.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    showCacheStatus(CacheStatus.PLAYING);

                    startAudioService(intent);
                } else if (item.isUnsupported() || !item.isRemote()) {
                    // Nothing that can be played
                } else if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else if (audioCacheService.isCached(item.uri)) {
                    final Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);

                    // STREAMING is shown only when the service is already on this file and reports
                    // that it is streaming; otherwise PLAYING is shown, which matches a cached
                    // file.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                    startAudioService(intent);
                } else if (playMode == PlayMode.STREAM) {
                    final Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);

                    // This is the reverse of the cached case: the status defaults to STREAMING and
                    // shows PLAYING only when the service is on this file and reports that it
                    // plays from the cache.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                    startAudioService(intent);
                } else if (canDownload(item.uri)) {
                    String toUri = item.uri;
                    // A null or empty uri falls through silently, without a toast.
                    if (toUri != null && toUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // The episode plays once downloaded; false means the download could
                            // not be started and is reported with a toast.
                            if (!audioCacheService.startDownload(toUri, false, true, Podcast30850.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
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

    /**
     * Exactly one of the two buttons is visible, and the surrounding container's click listener is
     * switched to match. A click anywhere on the container therefore pauses while playing and
     * plays otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without the cache service. Otherwise it returns true only for statuses that
     * are not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Example: NONE, CANCELLED or ERROR return
     * true, so a failed or cancelled download can be started again.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheState = audioCacheService.getStatus(fromUri);
        return cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING;
    }

    /**
     * Index of the displayed episode within playlist; -1 means none. It changes only through
     * showTrack or the value restored in onCreate, and getCurrentFileUri and most checks depend on
     * it.
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast30850_PlaylistManager, or is replaced by the service's instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Renders the episode at index and updates trackIndex only if the playlist has an item there;
     * otherwise nothing changes. It then matches the seek bar, the buttons, the status line and
     * the menu items to the cache and playback services.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String trackTitle = item.title;
                String trackDescription = item.description;
                String displayDate = "";
                String artist = item.artist != null ? item.artist : "";

                // A date that DateParser can read is shown as an abbreviated relative span against
                // the current time, in minute resolution. A date it cannot read is shown as the
                // raw string. A missing or empty date hides the date view.
                if (item.date != null) {
                    int len = item.date.length();
                    if (len > 0) {
                        Date pubDate = DateParser.parse(item.date);
                        Date now = new Date();
                        if (pubDate != null) {
                            displayDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        } else {
                            displayDate = item.date;
                        }
                    }
                }

                // Assigned before any view is filled, because the position text, getCurrentFileUri
                // and the cache and menu updates below all read trackIndex.
                trackIndex = index;

                TextView text = findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackTitle);

                text = findViewById(R.id.track_text);
                if (text != null)
                    if (trackIndex != -1 && playlist != null) {
                        // The position is shown 1-based: index 0 in a 12-item playlist reads as 1
                        // of 12.
                        String trackPosMessage = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                        text.setText(trackPosMessage);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }

                text = findViewById(R.id.date_text);
                if (text != null)
                    if (displayDate != null && displayDate.length() > 0) {
                        text.setText(displayDate);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }

                text = findViewById(R.id.description_text);
                if (text != null)
                    text.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

                View artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                text = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                String fromUri = item.uri;
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // uri. It is hidden for any other status, and the next PROGRESS broadcast shows it
                // again.
                CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheStatus.NONE;
                if (cacheState != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Applies the progress saved for this uri. A saved value of 0 or less leaves the
                // seek bar where it was.
                restoreSavedProgress(item.uri);

                // item.duration is in seconds, while the seek bar works in milliseconds like the
                // service's positions: 1800 seconds gives a maximum of 1,800,000. When the
                // duration is 0, the total time and the maximum from the previous episode stay as
                // they were.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                updateGotoCurrentTrackItem();
                updateDownloadMenuItems();

                // The buttons follow the service's isPlaying flag, and the status follows its
                // PlaybackState. Playing refreshes the times and stops the blink, Paused starts
                // the blink, and Stopped resets the seek bar to 0.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playState = audioService.getState();
                    CacheStatus status;

                    if (playState == AudioService.PlaybackState.Playing) {
                        // Make sure that the displayed time is correct
                        refreshPlaybackUi();
                        stopBlink();
                        status = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (playState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheStatus.PAUSED;
                        showCacheStatus(status);
                    } else if (playState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (playState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            // "Buffering" is shown only for a remote item with no cached copy,
                            // since a cached or local file does not need to buffer.
                            if (playItem != null && (playItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(playItem.uri)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The event category includes the podcast's name looked up from podcastId, which
                // onCreate resolves.
                Analytics.trackEvent("Podcast (" + AppIds.getName(this, podcastId) + ")", "Show Track", trackTitle);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Counts only QUEUED and DOWNLOADING as in progress. Without the cache service it returns
     * false.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheState = audioCacheService.getStatus(fromUri);
        return cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's current track must also be the displayed
     * episode.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Rejects null and empty values, so that a broadcast without a file cannot match the empty
     * string getCurrentFileUri returns when no episode is shown.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Only pauses when the service is playing this exact episode. The cache status is set to
     * PAUSED before the PAUSE intent is sent, so later status lookups for the uri show the pause
     * even before any broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }

            final Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * One instance serves both the pause button and the buttons container whenever playback is
     * shown as running.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Writes free text, such as buffering or byte counts, whereas showCacheStatus writes the text
     * for a status value.
     */
    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Set in onServiceConnected, and set back to null in onServiceDisconnected and onStop. Code in
     * this activity generally tests it for null before use.
     */
    private AudioService audioService;
    /**
     * Same life cycle as audioService, managed by audioCacheServiceConnection and onStop.
     */
    private AudioCacheService audioCacheService;

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays on
     * screen.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheStatus cacheState = audioCacheService.getStatus(fromUri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, so callers
     * comparing against it need their own empty check, as isCurrentFile has.
     */
    private String getCurrentFileUri() {
        String currentFileUri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                currentFileUri = item.uri;
        }

        return currentFileUri;
    }

    /**
     * audioBindRequested is set as soon as bindService is called; audioServiceBound is set only
     * once the connection arrives. onStop unbinds when either is set, and onStart binds only when
     * neither is set.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    /**
     * Moves the seek bar and the elapsed time to the progress stored for the uri. A stored value
     * of 0 or less leaves the bar unchanged rather than resetting it.
     */
    private void restoreSavedProgress(String fromUri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fromUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * The view is found on first use, the same way FileDownloaderReceiver finds it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the total time text; the view is found on first use and kept.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder. If it yields null, the connection is
            // ignored and audioServiceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            refreshPlaybackUi();

            // Reconciles the two playlists. If they are the same, the service's instance is
            // adopted so both share its current index. If the service holds an empty playlist, or
            // a different one while not preparing, playing or paused, it is given ours. A
            // different playlist that is busy is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing && servicePlaylist.playerState != AudioService.PlaybackState.Playing && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                        // Hand our playlist to the idle service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // Now see if we are reconnecting to the paused track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                        return;
                    }
                }
            } else {
                // There is no playlist, so adopt the service's playlist if it belongs to this podcast
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // the player type is 2 and the owner matches this class by exact name or contains
                // ownerName, then shows that playlist's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String className = (getClass().getName());
                    if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                        return;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioBindRequested stays true, so onStart will not bind again until onStop has
            // cleared both flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private boolean cacheBindRequested;
    private boolean cacheServiceBound;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Sets the shared cache file and preloads this podcast's file, then updates the
                // status and menus for the displayed item. Saved progress is restored only when
                // the service is not playing this episode; in that case the live position from
                // refreshPlaybackUi wins.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload(CACHE_FILENAME);

                // Show the cache status for the current item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        boolean currentTrackPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!currentTrackPlaying) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Captured in onCreateOptionsMenu and null until the options menu has been created, so every
     * update guards against null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Visible only when the service plays this screen's playlist and the displayed episode is not
     * the playlist's current one. The menu is invalidated only when visibility actually changes,
     * to avoid needless rebuilds.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean itemVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
                    visible = !isCurrentTrack;
                }
            }

            if (itemVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles playback broadcasts from AudioService: state, position, track changes and errors. It
     * is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.CURRENT_ITEM");

                // The state applies only when it comes from player type 2, the displayed episode
                // is the playlist's current index, and the broadcast item matches that current
                // item. Example: while the user browses track 3 and track 1 plays, the else branch
                // resets the seek bar and shows the play button.
                boolean updatePlayState = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (updatePlayState) {
                    // stateName must name a PlaybackState constant; Enum.valueOf throws for null
                    // or unknown names.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    // Stays null for Preparing, so the buffering message set in that branch is not
                    // overwritten by a status.
                    CacheStatus status = null;

                    if (newState == AudioService.PlaybackState.Playing) {
                        // Make sure that the displayed time is correct
                        refreshPlaybackUi();
                        stopBlink();
                        status = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheStatus.PAUSED;
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            if (playItem != null && (playItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(playItem.uri)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (status != null) {
                        showCacheStatus(status);
                    }

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // The go-to-current-track item is rechecked only when playback starts,
                        // since that is when the service's current track can differ from the
                        // displayed one.
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds for a file uri. Only the displayed file moves
                // the seek bar. The position is also saved as cache progress so it survives
                // leaving the screen.
                String fileUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
                // Re-renders only when the index differs from the one shown, so a repeat broadcast
                // for the same track does not redo the whole showTrack pass.
                int index = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    CacheStatus status = CacheStatus.ERROR;
                    showCacheStatus(status);
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles downloader broadcasts for the displayed file only. Progress updates the status text
     * and the progress bar, while cancel and error hide the bar and refresh the download menu
     * items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte text and the bar are updated. The bar is
                    // hidden once progress reaches the total. A total of 0 means an unknown size,
                    // so only a byte count is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar keeps the
                        // ratio between them while its values fit in an int.
                        int downloadProgress = TimeFormatter.toProgressUnits(progressBytes);
                        int downloadTotal = TimeFormatter.toProgressUnits(totalBytes);

                        if (Podcast30850_Episode.this.downloadProgress == null)
                            Podcast30850_Episode.this.downloadProgress = findViewById(R.id.download_progress);
                        if (Podcast30850_Episode.this.downloadProgress != null) {
                            Podcast30850_Episode.this.downloadProgress.setMax(downloadTotal);
                            Podcast30850_Episode.this.downloadProgress.setProgress(downloadProgress);

                            Podcast30850_Episode.this.downloadProgress.setVisibility(downloadProgress < downloadTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    CacheStatus status = CacheStatus.CANCELLED;
                    showCacheStatus(status);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown in the error format; without one, the
                    // generic ERROR status text is used instead.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Handles broadcasts from the cache service. Every action except LOADED applies only when its
     * uri matches the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action)) {
                // A persisted cache file has been loaded
                String filename = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                // Only the two cache files this screen uses trigger a menu refresh after loading.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    // Store the playback position of this track along with the downloaded status
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // When the service is playing this file, its live position is saved
                        // together with the DOWNLOADED status; otherwise -1 marks that no position
                        // is known and only the status is saved.
                        final int currentPosition = audioService != null
                                && fromUri.equals(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setProgressStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // "Deleted" is shown at once along with a toast. After 4.5 seconds the handler
                    // replaces it with the real state: PLAYING or PAUSED from the service,
                    // otherwise the cache status for the displayed file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheStatus cacheState;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        cacheState = CacheStatus.PLAYING;
                                        showCacheStatus(cacheState);
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheStatus.PAUSED;
                                        showCacheStatus(cacheState);
                                    } else if (audioCacheService != null) {
                                        cacheState = audioCacheService.getStatus(getCurrentFileUri());
                                        showCacheStatus(cacheState);
                                    }
                                } else if (audioCacheService != null) {
                                    cacheState = audioCacheService.getStatus(getCurrentFileUri());
                                    showCacheStatus(cacheState);
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast30850_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    CacheStatus status = CacheStatus.CANCELLED;
                    showCacheStatus(status);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache actions, this one carries the file in the FILE extra. The
                // STATUS value must name a CacheStatus constant, or valueOf throws.
                String filename = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATUS");
                    if (status != null) {
                        CacheStatus cacheState = CacheStatus.valueOf(status);
                        showCacheStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Example for a remote item: not cached with status NONE shows Download; DOWNLOADING shows
     * Cancel; cached shows only Delete. Without the cache service or a playlist, all three are
     * hidden. The menu is invalidated once at the end, and only if something changed.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            String currentFileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentFileUri);
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(currentFileUri);
                if (itemVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                // Cancel here requires the DOWNLOADING status, so a download that is only QUEUED
                // does not show it through this path.
                boolean visible = canDownload && audioCacheService != null && audioCacheService.getStatus(currentFileUri) == CacheStatus.DOWNLOADING;
                if (itemVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                // Delete is offered for a remote item that has a cached copy.
                boolean visible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
                if (itemVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Resets the position and the elapsed text only; the seek bar's maximum keeps the duration
     * already set.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on every call. Nothing at all happens until the audio
     * service is bound, including installing the listener; onServiceConnected and
     * startAudioService call this again once the service is available.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // The service may still hold a stale track, so check that it is this one
            boolean currentTrackPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Only a prepared service on this exact episode supplies the duration, the position
            // and the one-second progress updates. Otherwise the position saved in the cache is
            // shown, or 0 when neither service data nor a saved position is available.
            if (audioService.isPrepared() && currentTrackPlaying) {
                int durationMs = audioService.getDuration();
                seekBar.setMax(durationMs);
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The total time falls back to "0:00" when the service reports no positive
                // duration.
                durationMs = audioService.getDuration();
                setTotalTime(durationMs > 0 ? TimeFormatter.formatMillis(durationMs) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    // Use the position saved by the cache service
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls this class makes, so programmatic
                    // updates do not seek back into the service. Dragging while another track
                    // plays only saves progress, which playTrack later sends as SEEK_TO.
                    if (fromUser && audioService != null) {
                        // Only seek the service when it is playing this track
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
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

            // Only show "pause" when this is the active track and it is playing
            boolean uiShouldShowPause = audioService.isPlaying() && currentTrackPlaying;
            updatePlayPauseButtons(uiShouldShowPause);
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread. It is used for the
     * delayed status refresh after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * The cached views below are found on first use. onStop clears seekBar and statusText so they
     * are looked up again after a restart.
     */
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;

    /**
     * Flips on every blink tick so that currentTimeText alternates between visible and invisible.
     * stopBlink then forces it back to visible.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs while the service is playing or paused, and updates the bar only for this exact
     * episode. It posts itself again only while playing, so pausing ends the loop and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrack) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Repeat about once per second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * startBlink starts the blink timer, used for the Paused state, and stopBlink stops it
     * and leaves the time visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been found, because the time must be forced visible
     * whenever the blinking stops.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 until onCreate resolves the id of the podcast class, which the analytics event in
     * showTrack uses.
     */
    int podcastId = -1;

    /**
     * Shared by all instances to answer isParentReachable.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30850_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep its own id. The stub is hidden if inflation yields nothing.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause each keep one fixed listener, while the container's listener is switched
        // by updatePlayPauseButtons. All three open the same context menu on a long press.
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

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Record the ID of the Podcast class to provide more context for Analytics
        if (podcastId == -1)
            podcastId = AppIds.getId(this, "com.mivorio.dev545270.app764475.Podcast30850");

        // The restored index is kept even when no playlist is loaded yet; onStart loads the
        // playlist and shows that index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(BUNDLE_TRACK);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Without a restored index, the episode comes from the launching intent's TRACK_INDEX
        // extra, with the playlist reloaded from the manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra(Podcast30850_Episode.EXTRA_TRACK_INDEX, -1);

                playlist = Podcast30850_PlaylistManager.getCurrentPlaylist();

                showTrack(newTrackIndex);
            }
        }

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // We want media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor use the toolbar theme's title color until a toolbar swatch
        // arrives.
        applyTintColor(-1);
    }

    /**
     * STREAM until onStart reads the user's default play mode; the play button and the "Play" menu
     * item use it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Item ids 11 to 19 must match the cases in onContextItemSelected. Remote episodes without a
     * cached copy get the download, cancel and stream items. Other episodes get Play, Pause and
     * Stop according to the service state. Rewind appears when the bar is past 0, and Delete when
     * a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheStatus cacheState = audioCacheService.getStatus(getCurrentFileUri());
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused. Example: status NONE or CANCELLED allows it,
                    // while DOWNLOADING hides it.
                    canStream = cacheState != CacheStatus.STREAMING && cacheState != CacheStatus.DOWNLOADING
                            && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING
                            && cacheState != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Work out whether to show "Play", "Stop", and/or "Pause".
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that break (11 with an item, 14 and 15) fall through to the Play analytics event after
     * the switch. Cases that return true skip it, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, because Android reuses a PendingIntent when the request code and
                        // intent match.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast30850.createPlayPendingIntent(Podcast30850_Episode.this, playlist, trackIndex, item.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                            break;
                        }

                        // We weren't bound to the service, so let's have the service do the work!
                        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            case 12: {
                if (audioCacheService != null) {
                    // Queues the download without autoplay; the fallback intent below sends
                    // AUTOPLAY false for the same result when the service is unbound.
                    audioCacheService.enqueueDownload(getCurrentFileUri(), false);
                    return true;
                }

                // We weren't bound to the service, so let's have the service do the work!
                Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                // Note that we don't autoplay
                intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13:
                // Cancel the download of the current track
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                playTrack(PlayMode.STREAM);
                break;
            case 15:
                playTrack(playMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind the current track
                if (isPlaylistActive()) {
                    // Rewinds whatever track the service is on. Saved progress is cleared for the
                    // playlist's current item, while the on-screen bar is reset only if that item
                    // is the displayed episode.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                            audioCacheService.setProgress(item.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Deletes through the bound cache service when available, otherwise through a
                // DELETE intent; the DELETED broadcast then updates the screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30850");
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container once the delayed load is triggered.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Store the Intent so that if onCreate() is called next, it will get the appropriate
            //  information from the Intent.
            setIntent(intent);

            // Re-retrieve the playlist from the manager
            Playlist newPlaylist = Podcast30850_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra(Podcast30850_Episode.EXTRA_TRACK_INDEX, -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Intent extra naming the episode index, read in onCreate, onStart and onNewIntent.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items whose visibility updateDownloadMenuItems and
        // updateGotoCurrentTrackItem change later. Share is pinned as an action with an icon when
        // sharing is allowed, and removed otherwise.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out any empty part. Example: a title with
     * only an artist gives "title (artist) uri". It returns the activity title when there is no
     * playlist, and an empty string when the playlist has no item at trackIndex.
     */
    private String getCurrentTextForSharing() {
        String currentText = "";
        String appName = this.getTitle().toString();

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showDate = pubDate != null && pubDate.length() > 0;

                currentText = title;
                if (showArtist || showAlbum || showDate) {
                    currentText = title + " (";
                    if (showArtist) {
                        // This is what we will show if we have an artist
                        currentText += artist;
                        if (showAlbum) {
                            currentText += ", " + album;
                        }
                        if (showDate) {
                            // The date appears only if DateParser can read it; a date it cannot
                            // read is left out instead of being shown raw.
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                currentText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (showAlbum) {
                        currentText += album;
                        if (showDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                currentText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (showDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) {
                            currentText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    currentText += ")";
                }
                currentText += " ";
                currentText += item.uri;
            }

            return currentText;
        }

        return appName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        // Actions handled here return at once. Share and preferences only build an intent and
        // break, so it is started below. Any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    // As in the context-menu rewind, the visible bar is reset only when the
                    // displayed episode is the one the service is on.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                // Download the current track
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFileUri(), false);
                    return true;
                }

                // We weren't bound to the service, so let's have the service do the work!
                intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                // Note that we don't autoplay
                intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case R.id.cancel_download:
                // Cancel the download of the current track
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.goto_current_track:
                String errorMessage;

                // Jumps to the playlist's current index, or shows a toast when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }

                    errorMessage = getString(R.string.no_current_track);
                } else {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev545270.app764475.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // The sharing text is wrapped in the listening_to string and sent as plain text
                // with ACTION_SEND.
                String messageText = getCurrentTextForSharing();

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The view is found on first use; blinking and stopBlink depend on the same field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Recomputes every managed item's visibility before the menu shows. Go-to-current appears when
     * the service holds this playlist and its current index is a different, valid track. Cancel
     * uses isDownloading here, so a QUEUED download also shows it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean isAudioServiceAvailable = audioService != null;

            if (isAudioServiceAvailable && playlist != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean idxStale = currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && idxStale);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download group also requires downloadEnabled and the cache service; otherwise all
        // three items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Show these options only if the cache does not contain the current file
            String currentFileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentFileUri);

            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canDownload(currentFileUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isDownloading(currentFileUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only the index; the playlist is fetched again from the manager in onStart.
        outState.putInt(BUNDLE_TRACK, trackIndex);
    }

    /**
     * Plays with the preferred mode and records a Play analytics event for every tap.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30850");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Order matters: first the playlist and episode are shown, then the play mode is read, the
     * services are bound and the receivers registered, and finally the playback UI is refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The manager is asked only when no playlist is held yet, so a playlist adopted from the
        // service survives a stop and start.
        if (playlist == null)
            playlist = Podcast30850_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra(Podcast30850_Episode.EXTRA_TRACK_INDEX, -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds at most once per start cycle. BIND_AUTO_CREATE creates the service if needed. The
        // START action and player type 2 identify this screen.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            final Intent serviceStartIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);

            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start the audio cache service if it isn't already running, then bind to it
            final Intent serviceStartIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceStartIntent);

            bindService(serviceStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound, so just set the cache filenames
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload(Podcast30850_Episode.CACHE_FILENAME);
            }
        }

        // Each receiver is created only if none is registered, so a repeated onStart does not
        // register a second copy. LocalBroadcastManager delivers only broadcasts sent within this
        // process.
        if (audioServiceReceiver == null) {
            // Set up a filter to receive broadcast messages regarding the audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            // Set up a filter to receive broadcast messages regarding the file downloader service
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
        }

        if (audioCacheReceiver == null) {
            // Set up a filter to receive broadcast messages regarding the cache service
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }

        // Make sure we correctly indicate that the current track is being played
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the local cache
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding clears both flags and the service reference, so the next onStart binds afresh.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start finds the views again instead of reusing stale references.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling, so the activity closes even if the
        // superclass would otherwise keep it.
        finish();
        super.onBackPressed();
    }

    /**
     * Background from the toolbar swatch, applied to the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Text and icon tint used until onToolbarSwatchReady or the toolbar theme supplies a color.
     */
    private int tintColor = 0xDFFFFFFF;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 means no swatch, so the control and header backgrounds are left as
        // they are; a title color of -1 makes applyTintColor use the theme's title color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(titleColor);
    }

    @Override
    protected void setContentView() {
        // Only the main layout is set here; onCreate inflates the controls into their stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in a string-array resource rather than in this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Read in onCreateOptionsMenu to decide whether Share is shown or removed.
     */
    private boolean showShareOption = true;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
}
