/*
 * Runs the detail screen for one podcast episode: it shows the track's title, date, author and
 * description, drives playback through a bound AudioService, and handles download, cancel and
 * delete of the episode's cached file through a bound AudioCacheService. onStart loads the shared
 * playlist, picks the track from saved state or the launch intent's TRACK_INDEX, binds both
 * services and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them. The receivers and the two ServiceConnection callbacks update the status text,
 * seek bar, play/pause buttons and menu items, keyed on the uri of playlist item trackIndex. User
 * actions come from the play/pause buttons, their context menu and the options menu, and they call
 * the bound services directly or, when the cache service is not bound, send it start-service
 * intents.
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

public class Podcast30854_Episode extends MivorioActivity {
	/**
	 * Private and static, so one value is shared by every instance of this screen; it gates the
	 * download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved; onCreate looks it up through AppIds, and showTrack uses it only
	 * to name the podcast in the analytics event.
	 */
	int podcastId = -1;
	/**
	 * -1 means no track is shown. showTrack sets it only after confirming the playlist has an item
	 * at the new index, and onCreate reads it back from the saved "Track" key; getCurrentFile and
	 * every receiver filter depend on it.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;

	/**
	 * Replaced in onStart by the preference value. In playTrack it decides whether a remote
	 * episode that is not yet cached streams at once or is downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Used by the DELETED branch to restore the normal status text 4.5 seconds after the deletion
	 * message is shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Taken from Podcast30854_PlaylistManager, but onServiceConnected may swap in the service's
	 * own playlist instance when both describe the same list, so getCurrentIndex then follows the
	 * live playback position.
	 */
	private Playlist playlist;

	/**
	 * These four stay null until onCreateOptionsMenu runs, and every visibility update checks for
	 * null first, so broadcasts that arrive before the menu exists change nothing here.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The views below are looked up lazily on first use; onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	/**
	 * Tint used by applyThemeColor when no theme color can be resolved; applyThemeColor overwrites
	 * it in every other case.
	 */
	private int themeColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Kept as fields so updatePlayPauseButtons can switch the click listener of the whole buttons
	 * area between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Handles playback broadcasts from the audio service; state changes update this screen only
	 * when they concern the episode shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.CURRENT_ITEM");

				// All five tests must pass: player type 2, a loaded playlist, an item in the
				// intent, the playlist's current index equal to the shown track, and that item
				// matching the playlist's current item. Any other state change, such as another
				// track starting, resets the seek bar, shows the play button and stops the
				// blinking time.
				if ((playerType == 2) &&
					(playlist != null) &&
					(item != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(item.isSameAs(playlist.getCurrentItem()))) {

					// Enum.valueOf throws when stateName is null or not a constant of
					// PlaybackState, so the sender must put a valid name in the STATE extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					// While playing, the status shows the cache status when the cache knows the
					// file, else PLAYING; for example a file the cache reports as DOWNLOADED shows
					// DOWNLOADED rather than PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						String fromUri = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						setStatusText(getCacheStatus(fromUri, status));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String fromUri = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
						setStatusText(getCacheStatus(fromUri, status));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isRemote()) {
								if ((audioCacheService == null) ||
										!audioCacheService.isCached(playItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The "go to current track" menu item is refreshed only when playback starts,
					// as that is when the service's current index settles on a track.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry the file uri in the FILE extra; only the shown file moves
				// the seek bar, and the same position is stored in the cache service so the
				// episode reopens at that point.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");

				if (isCurrentFile(fromUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change in the service moves this screen to the new track; with the -1
				// default, showTrack changes nothing if the playlist has no item at that index.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)) {
				// The error text is set only while the audio service is bound to this screen.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; every action except LOADED is filtered on the uri of the
	 * shown episode, so events for other files are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
				if (filename != null) {
					// LOADED reports a cache file by name; only the two names this screen sets and
					// preloads on the cache service trigger a menu refresh.
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast30854_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// DOWNLOADING only refreshes the menu so download hides and cancel appears; the
				// byte progress itself arrives through FileDownloaderReceiver.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides, the
				// menu switches to delete, and the cache entry is marked DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if (audioCacheService != null) {
							if (playlist != null) {
								// -1 means the audio service is not playing this track. In that case
								// only the status is stored, so a previously saved position is not
								// overwritten.
								int seekPosition = -1;
								// The live position is taken only when the audio service's current
								// item is this same uri; for example playback at 65000 ms of this
								// file stores 65000 together with DOWNLOADED.
								if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri)) {
									seekPosition = audioService.getCurrentPosition();
								}
								if (seekPosition != -1) {
									audioCacheService.setProgressStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deletion message stays for 4.5 seconds, then the runnable replaces
						// it with PLAYING or PAUSED from the audio service, or otherwise with the
						// cache's status for the file, and refreshes the menu.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									updateCacheMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast30854_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows CANCELLED and refreshes the menu so the download
				// entry can reappear.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A non-empty message from the sender is shown inside the error_message
						// string; an empty or missing one falls back to the generic ERROR status
						// text.
						String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra, not FROM_URI, and the status as
				// an enum name that valueOf turns into a CacheStatus.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusName);
							setStatusText(newStatus);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level download broadcasts for the shown episode: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.TOTAL_BYTES", 0L);

						// When the total size is known, the text shows progress of total and the
						// bar is sized to it; when it is 0 or unknown, only the bytes received so
						// far are shown and the bar is left as it is.
						if (totalBytes > 0L) {
							String message = TimeFormatter.formatByteProgress(
									context,
									progressBytes,
									totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							// Both counts go through the same toProgressUnits conversion so the
							// bar's max and progress share one scale; the bar hides once progress
							// reaches the total, for example equal values give GONE.
							int progressK = TimeFormatter.toProgressUnits(progressBytes);
							int totalK = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalK);
								downloadProgress.setProgress(progressK);
								downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
							}
						}
						else {
							String message = TimeFormatter.formatByteCount(
									context,
									progressBytes,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						// The menu is refreshed on every progress broadcast so download and cancel
						// follow the cache status while the transfer runs.
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download errors are shown like cache errors, and the progress bar is hidden
				// because the transfer has ended.
				String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Tints the play and pause icons and sets the color of five text labels. Passing 0xFFFFFFFF
	 * asks for the title color of the toolbar theme; if that theme attribute resolves to 0,
	 * themeColor keeps its earlier value. Any other color is used as given.
	 */
	private void applyThemeColor(int color) {
		if (color == 0xFFFFFFFF) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, themeResId));
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			// SRC_IN replaces the icon's color with themeColor while keeping its shape from the
			// drawable's alpha.
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}

	/**
	 * Callers test this for null and then use the seekBar field directly, which relies on this
	 * call having filled the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for the uri unless the service is unbound or reports
	 * NONE, in which case fallbackStatus is returned; for example a paused cache entry yields
	 * PAUSED, while an unknown file with fallback PLAYING yields PLAYING.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri, CacheItem.CacheStatus fallbackStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallbackStatus;
    }

	/**
	 * Adds the item only if no item with that id is in the menu yet, so each id appears at most
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the label instead of showing text; every other status shows its own
	 * display text.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown track: a local file or asset plays at once; an unsupported or
	 * non-remote item does nothing; a remote item plays from the cache when cached, streams when
	 * playMode is STREAM, or otherwise is queued for download with a pending intent that plays it
	 * afterwards. Without a cache service, remote items only get an error toast. Each play intent
	 * carries the track index, player type 2 and the seek bar position.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist goes to the service before the PLAY intent, so the TRACK_INDEX extra
			// indexes the same list that this screen shows.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}

			AudioItem playItem = playlist.getItem(trackIndex);
			if (playItem != null) {
				if (playItem.isLocalFile() || playItem.isAsset()) {
					Intent intent = new Intent(
							"com.mivorio.dev545270.app764475.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as SEEK_TO and also stored in the cache
					// service, so playback starts where the user left the bar.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playItem.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startPlaybackService(intent);
				}
				else if (playItem.isUnsupported() || !playItem.isRemote()) {
				}
				else if (audioCacheService != null) {
					if (audioCacheService.isCached(playItem.uri)) {
						Intent intent = new Intent(
								"com.mivorio.dev545270.app764475.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(playItem.uri, seekPosition);
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						// A cached file shows STREAMING instead of PLAYING when the service is
						// already streaming this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming()) {
							status = CacheItem.CacheStatus.STREAMING;
						}
						setStatusText(status);
						startPlaybackService(intent);
					}
					else if (playMode == PlayMode.STREAM) {
						Intent intent = new Intent(
								"com.mivorio.dev545270.app764475.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(playItem.uri, seekPosition);
						// Streaming reports PLAYING only when the service is already playing this
						// same file from the cache; in every other case it reports STREAMING.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingFromCache()) {
							status = CacheItem.CacheStatus.PLAYING;
						}
						else {
							status = CacheItem.CacheStatus.STREAMING;
						}
						setStatusText(status);
						startPlaybackService(intent);
					}
					else if (canStartDownload(playItem.uri)) {
						String fromUri = playItem.uri;
						if (fromUri != null && fromUri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								// The current seek position is stored before the download is
								// queued.
								audioCacheService.setProgress(playItem.uri, getSeekPosition());
								// The episode plays once downloaded. A false return means the
								// queue refused it, and the user is told.
								if (!audioCacheService.startDownload(fromUri, false, true, Podcast30854.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, RequestCodes.next()))) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else {
					Toast.makeText(
							Podcast30854_Episode.this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and a tap anywhere in the buttons area triggers
	 * the matching action, pause while playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The service is always started so it outlives this activity's binding. It is bound only if
	 * not bound yet, and serviceBindRequested stops onStart from binding a second time.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(
				intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		else {
			// When already bound the seek bar is refreshed now; after a new bind,
			// onServiceConnected refreshes it instead.
			updateSeekBar();
		}
	}

	/**
	 * False when the cache service is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canStartDownload(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return (status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Shows the playlist item at newTrackIndex and syncs status, seek bar, buttons and menus to
	 * it; an index with no item leaves the screen and trackIndex unchanged. trackIndex is set
	 * first because the helpers called later read the current file through it.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;

				String title = item.title;
				String description = item.description;
				String artist = item.artist;
				String dateString = "";

				// A parsable date is shown relative to now with minute resolution and abbreviated
				// month, while a date DateParser cannot read is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date releaseDate = DateParser.parse(item.date);
					Date now = new Date();
					if (releaseDate != null) {
						dateString = DateUtils.getRelativeTimeSpanString(
								releaseDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateString = item.date;
					}
				}

				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = findViewById(R.id.track_text);
				// The label is one-based, so index 0 in a 12-item playlist shows as 1 of 12.
				if (trackIndex != -1 && playlist != null) {
					String trackLabel = getString(
							R.string.x_of_y,
							trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView t = findViewById(R.id.description_text);
				if (t != null) {
					// A missing description is replaced by the no_description string so the text
					// view is never left showing the previous episode's text.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					t.setText(description);
				}
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				// The author's heading, line and text show only when the episode names one.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache first; the download bar stays visible only when
				// the cache reports DOWNLOADING for this file.
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri, CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// A saved position is put back on the seek bar, then the item's duration in
				// seconds sets the total label and the seek bar's max in milliseconds; for example
				// 1800 seconds gives a max of 1800000.
				restoreSavedProgress(item.uri);
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGoToTrackItem();
				updateCacheMenuItems();

				// The same per-state handling as the STATE_CHANGED branch of AudioServiceReceiver,
				// applied to the service's present state without that branch's track-match test.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						String fromUri = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						setStatusText(getCacheStatus(fromUri, status));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String fromUri = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
						setStatusText(getCacheStatus(fromUri, status));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null && playItem.isRemote()) {
								if ((audioCacheService == null) ||
										!audioCacheService.isCached(playItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// The event's category names the podcast through AppIds and podcastId, and its
				// label is the episode title.
				Analytics.trackEvent(
						"Podcast (" + AppIds.getName(this, podcastId) + ")",
						"Show Track",
						title);
			}
		}
	}

	/**
	 * True only when the audio service is bound, a playlist is loaded and the service's playlist
	 * is the same list by isSameAs.
	 */
	private boolean isCurrentPlaylistActive() {
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			return playlist.isSameAs(current);
		}
		return false;
	}

	/**
	 * True for QUEUED or DOWNLOADING only; an unbound cache service counts as neither.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isCurrentTrackActive() {
		// The && short-circuits, so currentTrackIndex is read only when isCurrentPlaylistActive has
		// confirmed the service is non-null.
		return isCurrentPlaylistActive() && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so when no track is shown, broadcasts for any file are
	 * ignored.
	 */
	private boolean isCurrentFile(String fromUri) {
		return (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
	}

	/**
	 * Acts only when the shown track is the one the service is playing; the cache entry is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev545270.app764475.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the seek bar is missing.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fromUri));
		}
	}

	/**
	 * Returns the uri of the shown item, or an empty string when no playlist or item exists; the
	 * callers' length and equality checks then match nothing.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Only positive saved positions are applied, so a stored 0 or a missing entry leaves the seek
	 * bar where it is.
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

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * The item shows only when the service is bound, a track is shown, the service plays this
	 * playlist, and the playlist's current index differs from the shown track. The menu is rebuilt
	 * only when the visibility really changes.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean itemVisible = goToCurrentTrackItem.isVisible();
			boolean visible = (audioService != null) &&
					(trackIndex != -1) &&
					isCurrentPlaylistActive() &&
					((playlist == null) || (playlist.getCurrentIndex() != trackIndex))
					;
			if (itemVisible != visible) {
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Toggles the current time label on each tick while playback is paused.
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	/**
	 * Starts false, so the first tick hides the label and sets the flag, and the next tick shows
	 * it again.
	 */
	private boolean blinkVisible;

	/**
	 * The timer object is created with the field, so start and stop here only switch its ticking.
	 */
	private void startBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * The timer is stopped only when the time label exists, and the label is then made visible so
	 * it never stays hidden halfway through a blink.
	 */
	private void stopBlink() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the seek bar from the service and reposts itself every 1000 ms while the service
	 * plays; pausing or stopping ends the chain. Posting on the seek bar runs it on the UI thread.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((seekBar != null) &&
					(audioService != null) &&
					(audioService.isPlaying() || audioService.isPaused())) {

				// The position is applied only when the service plays this playlist at the shown
				// index; for another track the chain keeps running but leaves the bar alone.
				boolean isCurrentTrack = ((playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						(audioService.currentTrackIndex == trackIndex));

				if (isCurrentTrack) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
		}
	};

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * A file that is already cached is never "cacheable" here. That hides download and cancel for
	 * it, while deleteItem is shown for a remote item that is cached.
	 */
	private void updateCacheMenuItems() {
		// Collects whether any item changed so the options menu is invalidated once at the end
		// rather than once per item.
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = (item != null && item.isRemote() && !audioCacheService.isCached(fromUri));
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean visible = isCacheable && canStartDownload(fromUri);
				if (itemVisible != visible) {
					invalidate = true;
					downloadItem.setVisible(visible);
				}
			}

			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the cache reports DOWNLOADING;
				// onPrepareOptionsMenu also counts QUEUED.
				boolean visible = isCacheable &&
						(audioCacheService != null &&
						audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
				if (itemVisible != visible) {
					invalidate = true;
					cancelDownloadItem.setVisible(visible);
				}
			}

			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				boolean visible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
				if (itemVisible != visible) {
					invalidate = true;
					deleteItem.setVisible(visible);
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidate = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Moves the bar to 0 and sets the time label to 0:00 even when the bar cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on the shown track, the bar
	 * takes the service's duration and position and the updater starts if playing; otherwise the
	 * bar shows the position saved in the cache, or 0. It then installs the drag listener and sets
	 * the play/pause buttons, all only while the seek bar and service exist.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isCurrentTrack = ((playlist != null) &&
											playlist.isSameAs(audioService.getPlaylist()) &&
											(audioService.currentTrackIndex == trackIndex));

			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// A duration of 0 or less shows 0:00 as the total instead of a formatted time.
				int duration = audioService.getDuration();
				String timeStr = "0:00";
				if (duration > 0) {
					timeStr = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(timeStr);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
			else {
				String fromUri = null;
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						fromUri = item.uri;
					}
				}

				if (audioCacheService != null && item != null) {
					int resumePosition = audioCacheService.getProgress(fromUri);
					if (resumePosition > 0) {
						seekBar.setProgress(resumePosition);
						setCurrentTime(TimeFormatter.formatMillis(resumePosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only user drags act: the service seeks only when it plays the shown
						// track, but the time label and the cache's saved position update in
						// either case, so a drag on an idle episode sets where it will start.
						if (fromUser && audioService != null) {
							boolean isCurrentTrack = ((playlist != null)
									&& playlist.isSameAs(audioService.getPlaylist())
									&& (audioService.currentTrackIndex == trackIndex));
							if (isCurrentTrack) {
								audioService.seekTo(position);
							}
							setCurrentTime(TimeFormatter.formatMillis(position));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), position);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }

				});

			// The pause button shows only when the service is playing and it plays the shown
			// track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling, so the activity closes even if the
		// base class would handle back differently.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu built in onCreateContextMenu, whose ids are 11 download and play,
	 * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
	 * delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Rewind works only when this playlist is active; it zeroes the service position and
			// the saved progress of the playlist's current item, and resets the bar only if the
			// shown track is the active one.
			case 18:
				if (isCurrentPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null) {
							audioCacheService.setProgress(playItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 17:
				if (isCurrentPlaylistActive()) {
					Intent stopIntent = new Intent(
							"com.mivorio.dev545270.app764475.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			// Play uses the preferred playMode, while 14 forces streaming whatever the preference
			// is.
			case 15:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30854");
				return true;
			case 14:
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30854");
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			// Download without autoplay: the bound service queues it directly, otherwise a
			// DOWNLOAD intent with AUTOPLAY false starts the cache service to do it.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent(
							"com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Download and play: a new request code from RequestCodes.next gives the pending
			// intent that plays this track once the file arrives; it goes to the bound service, or
			// inside a DOWNLOAD intent with AUTOPLAY true when the service is unbound.
			case 11:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast30854.createPlayPendingIntent(
								this,
								playlist,
								trackIndex,
								playItem.title,
								requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast30854");
					}
				}
				return true;
			// Delete removes the cached file through the bound service, or sends a DELETE intent
			// when unbound; the screen updates later from the DELETED broadcast.
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent intent = new Intent(
							"com.mivorio.dev545270.app764475.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30854_activity_title);

		// The playback controls are inflated into the ViewStub at runtime; if inflation yields no
		// view, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the ids the inflated controls have in their own layout.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();

			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		// Each button is registered for a context menu, so a long press opens the menu built in
		// onCreateContextMenu while a tap runs its listener.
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

		if (podcastId == -1) {
			podcastId = AppIds.getId(this, "com.mivorio.dev545270.app764475.Podcast30854");
		}
		// The track index comes back from the "Track" key written in onSaveInstanceState; onStart
		// shows it once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30854_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdManager.loadContentAd(
			this,
			findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xFFFFFFFF makes applyThemeColor take the toolbar theme's title color until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * Builds the menu only when the cache service is bound and a playlist is loaded. A remote
	 * episode not yet cached gets download, cancel and stream entries as its status allows, plus
	 * pause and stop when it is the active track; local, asset or cached episodes get play, pause
	 * and stop. Rewind and delete are added after either branch.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem playItem = playlist.getItem(trackIndex);
			boolean isCacheable = (playItem != null) && playItem.isRemote();
			if (isCacheable && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadEnabled && canStartDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFile())) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no audio service, isCurrentTrackActive is false, so the test short-circuits
				// and play is added without touching audioService.
				if (audioService == null) {
					if ((!isCurrentTrackActive() || !audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if ((!isCurrentTrackActive() || !audioService.isPlaying())) {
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

			// Rewind is offered only when the seek bar is past position 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Streaming is offered unless the cache service is unbound or the file is STREAMING,
	 * DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; a QUEUED file can still be streamed.
	 */
	private boolean canStream(String fromUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			return (status != CacheItem.CacheStatus.STREAMING &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING &&
				status != CacheItem.CacheStatus.PAUSED
				);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept so broadcasts can change their visibility later without waiting
		// for the menu to be prepared.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item always sits in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdManager.loadContentAd(
			this,
			findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent replaces the stored one, so later getIntent calls see its TRACK_INDEX. The
	 * playlist is replaced only when the manager has one, and the track changes only when an index
	 * is supplied.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast30854_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent deleteIntent = new Intent(
							"com.mivorio.dev545270.app764475.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			// Jumps to the playlist's current index; a toast explains when there is no playlist or
			// no current track.
			case R.id.goto_current_track:
				int errorStringId = -1;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					errorStringId = R.string.no_current_track;
				}
				else {
					errorStringId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.rewind:
				if (isCurrentPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null) {
							audioCacheService.setProgress(playItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Builds "title (author, album, date) uri", leaving out empty parts; for example title
			// T with only album B gives "T (B) uri", and with nothing else "T uri". A date
			// DateParser cannot read is left out. Without a playlist the activity title is shared;
			// the text goes into the listening_to string.
			case R.id.share:
				String currentText = "";
				String messageText = getTitle().toString();
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						String trackTitle = playItem.title;
						String trackAuthor = playItem.artist;
						String trackAlbum = playItem.album;
						String trackPubDate = playItem.date;
						boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasDate = trackPubDate != null && trackPubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							currentText = trackTitle + " (";
							if (hasAuthor) {
								currentText = currentText + trackAuthor;
								if (hasAlbum) {
									currentText = currentText + ", " + trackAlbum;
								}
								if (hasDate) {
									Date date;
									date = DateParser.parse(trackPubDate);
									if (date != null) {
										currentText = currentText + ", " + DateUtils.formatDateTime(
												this,
												date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum) {
								currentText = currentText + trackAlbum;
								if (hasDate) {
									Date date = DateParser.parse(trackPubDate);
									if (date != null) {
										currentText = currentText + ", " + DateUtils.formatDateTime(
												this,
												date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(trackPubDate);
								if (date != null) {
									currentText = currentText + DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							currentText += ")";
						}
						else {
							currentText = trackTitle;
						}
						currentText += ' ';
						currentText = currentText + playItem.uri;
					}
					messageText = currentText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
				startActivity(shareIntent);
				return true;
			// Stop is sent only when the service is playing this playlist.
			case R.id.stop:
				if (isCurrentPlaylistActive()) {
					startService(new Intent(
							"com.mivorio.dev545270.app764475.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class));
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The go-to item shows when the service plays this playlist, the playlist has a current index,
	 * and that index differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// downloadEnabled is static and shared by all instances. When it is false, every cache action
		// is hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote files not yet cached, while delete applies
			// only to remote files that are cached, so the two groups never show at the same time.
			boolean isCacheable = (item != null && item.isRemote() && !audioCacheService.isCached(fromUri));
			if (downloadItem != null) {
				downloadItem.setVisible(isCacheable && canStartDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		else {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)  {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track" so onCreate can restore the shown episode after the activity is
		// recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Runs on every start: loads the playlist, picks the track from trackIndex or the intent's
	 * TRACK_INDEX, reads the play mode, binds the audio service, starts and binds the cache
	 * service, registers the three receivers and refreshes the seek bar. Bind requests and
	 * receivers are guarded so a repeated start does not duplicate them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast30854_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int newTrackIndex = -1;
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
			}
			if (newTrackIndex == -1) {
				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					int passedTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (passedTrackIndex != -1) {
						newTrackIndex = passedTrackIndex;
					}
				}
			}
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started here; it is started only when playback begins
		// in startPlaybackService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev545270.app764475.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
			bindService(
				startIntent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound
		// from before, only the two cache file names are set again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev545270.app764475.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(startIntent);
			bindService(
				startIntent,
				cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast30854_cache.dat");
			}
		}

		// Each receiver field is null only before registration or after onStop, so each receiver
		// is registered once per start.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, statusIntentFilter);
			}
		}

		// On a first start the audio service is not connected yet, so this does nothing;
		// onServiceConnected repeats it once the binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved before unbinding, while audioCacheService still refers to the bound
		// service.
		AudioCacheService.saveCache(this, audioCacheService);
		// Both the bound and the requested flag are cleared, so the next onStart binds again; a
		// request that never connected is still unbound here.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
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
		// The cached views are dropped so they are looked up again after the activity restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30854_activity_title);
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
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// The toolbar color also backs the controls and the episode header, except when the swatch
		// is 0xFFFFFFFF; the text color is always passed to applyThemeColor.
		if (backgroundColor != 0xFFFFFFFF) {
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
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * cacheBindRequested is set when bindService is called and cacheBound when the connection
	 * arrives; onStop clears both together.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preload("Podcast30854_cache.dat");
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String fromUri = item.uri;
							updateCacheStatus(fromUri);
							boolean restore = true;
							if (audioService != null) {
								Playlist playingPlaylist = audioService.getPlaylist();
								if (playlist.isSameAs(playingPlaylist) &&
										(audioService.currentTrackIndex == trackIndex)) {

									restore = false;
								}
							}
							if (restore) {
								restoreSavedProgress(fromUri);
							}
						}
						updateCacheMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				audioCacheService = null;
			}
		};

	/**
	 * serviceBindRequested blocks a second bind while a connection is pending, and serviceBound is
	 * set only when onServiceConnected gets a service.
	 */
	private boolean serviceBindRequested;
	private AudioService audioService;
	private boolean serviceBound;
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				if (audioService == null) {
					return;
				}
				serviceBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						}
						else {
							if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing
									&& servicePlaylist.playerState != AudioService.PlaybackState.Playing
									&& servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					supportInvalidateOptionsMenu();
					// If the service is paused on the shown track and its current item matches,
					// the time label starts blinking as it would after a Paused broadcast.
					if (audioService != null && (playlist.getCurrentIndex() == trackIndex)) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							AudioItem activeItem = playlist.getCurrentItem();
							if (activeItem != null && activeItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
				else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
						String activityClassName = Podcast30854_Episode.this.getClass().getName();
						String ownerClassName = servicePlaylist.ownerClassName;
						String ownerName = servicePlaylist.ownerName;
						if ((activityClassName.equals(ownerClassName)) ||
								(activityClassName.contains(ownerName)) ) {

							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}

				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
				audioService = null;
			}
		};

	/**
	 * A tap on play uses the preferred play mode and records a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast30854");
		}
	}

	/**
	 * A tap on pause stops playback only when the shown track is the one playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

}
