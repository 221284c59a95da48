/*
 * Shows one fixed audio playlist in a RecyclerView and drives a controls bar (play, pause,
 * previous, next, seek bar, elapsed and total time, shuffle and repeat indicators) against a bound
 * AudioService. The playlist is either built at once from resource arrays or obtained from
 * Audio279303_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns service broadcasts
 * into control updates, but only while the service's playlist matches this one, the test every
 * playback path goes through via isPlaylistPlaying. Shuffle and repeat modes persist in a private
 * preferences file and are pushed to both the local and the service playlist. The service binding
 * and the three receivers are set up in onStart and released in onStop; track info, ringtone and
 * download actions start from the per-track context menu.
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
import java.util.ArrayList;

/**
 * Listens for clicks on the control buttons and receives the item-click and context-menu callbacks
 * that EpisodeListAdapter makes for each row.
 */
public class Audio279303
extends MivorioActivity implements
		View.OnClickListener,
		EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {
	
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private static boolean enabledFlag = true;
	/**
	 * Holds -1 until onCreate resolves it through AppIds; the share paths use the resolved id for
	 * their fallback text naming the app.
	 */
	int appNameResId = -1;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the permission request code (1 ringtone, 2 notification sound, 3 alarm sound), or -1
	 * when none is pending, across the rationale dialog, the system settings screen and the
	 * permission result callback.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the track index that goes with pendingPermissionRequest; -1 means nothing pending, and
	 * onActivityResult continues only when both fields are set.
	 */
	private int pendingTrackIndex = -1;
	
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and an unbind or disconnect; playTrack binds again when
	 * it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop; with serviceBound it stops onStart
	 * from binding twice and tells onStop that an unbind is needed.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the cast assumes the service returns
			// a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackControls();
			
			// A service that is already paused on connect starts the elapsed-time blink at once,
			// as the Paused broadcast would have.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Reconciles playlists: an empty service takes ours; a service holding the same
			// content gets its instance adopted here and in the adapter, so both sides share one
			// current index and state; a service playing a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service doesn't have a playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setUseCache(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setUseCache(false);
						
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// An explicit track from the launching intent wins over starting at track 0; both
				// flags are then cleared so auto-play happens once, whether it fires here or in
				// refreshPlaylistAdapter, whichever first has both a playlist and a service.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
			
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the cache service so the list and context menu can query and change cache
			// entries directly instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at its data files as soon as it connects.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio279303_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private String statusText;
	private int toolbarColor;
	/**
	 * Accent colour for the controls; both colours start at a fixed ARGB value and are replaced in
	 * applyToolbarColors, which onCreate calls.
	 */
	private int accentColor = -536870913;
	/**
	 * Subdued colour for inactive shuffle and repeat indicators, derived from accentColor through
	 * the toolbar theme.
	 */
	private int tintColor = -536870913;
	/**
	 * Non-null only while the options menu holds a refresh item; showRefreshProgress and
	 * hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
	 * shows it. Saved and restored with the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; controls loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification; cleared once auto-play
	 * has been tried.
	 */
	private boolean autoPlayOnStart;
	private Playlist playlist;
	/**
	 * Replaced with the stored default play mode on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * One Toast is reused and its text replaced, so quick mode changes replace the message on
	 * screen instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Alternates on each blink tick, so the elapsed time shows and hides in turn while playback is
	 * paused.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			});

	private AudioCacheApi cacheApi;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Set true when the framework retains a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track to start once both playlist and service exist, read from the "AutoPlayTrack" intent
	 * extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Created while the activity is constructed on the main thread, so work posted to it touches
	 * views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second to move the seek bar and elapsed time; it posts itself again
	 * only while the service is playing, so pausing or stopping ends the loop without an explicit
	 * cancel.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the player has none to report, so the time text falls
					// back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Shows pause while playing and play otherwise; the playing flag is forced to false when the
	 * service plays another playlist, so this screen never shows a pause button for someone else's
	 * playback. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only change play/pause button if this playlist is the one being played
		if (isPlaying && isPlaylistPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// notify the user 
	private void showToast(String message) {
		// Null or empty messages show nothing, which lets callers pass null for silent mode
		// changes.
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
	 * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
	 * then shows an optional message. getRepeatMode reads the preferences, so the commit must
	 * happen before later reads see the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; getRepeatMode turns it back with valueOf, so renaming a
				// constant invalidates stored values.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist, reshuffling it when turned on, then brings the
	 * service's playlist into the same mode and order, updates the indicator, persists the mode
	 * and shows an optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistShuffled = false;
				// The local shuffle order is copied only when sizes match or the service list is
				// empty; for example local and service both holding 10 items share the order,
				// while 10 against 12 makes the service shuffle on its own.
				if (playlist != null && playlist != null && playlist.shuffleOrder != null &&
						(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
						playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					playlistShuffled = true;
				}

				if (!playlistShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and ONE_TRACK finish with the accent
	 * colour and OFF with the subdued tint, so colour marks whether repeat is active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch(mode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
					
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Any other mode gets the plain icon and tint and returns, skipping the shared
					// colour step below.
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SHUFFLE keeps whatever icon is already set and only switches to the accent colour;
	 * SEQUENTIAL and any other mode get the shuffle icon with the tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = 0;
			switch(mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
					
				case SHUFFLE:
					color = accentColor;
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Reads both modes from the preferences, so indicators follow the stored modes rather than the
	 * playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(titleColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Computes the accent colour (given title colour, or the toolbar theme's title colour when
	 * titleColor is -1), derives the tint as a subdued version of it, then tints buttons,
	 * indicators and time texts; controls not present in the layout are skipped.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			// Use the toolbar theme's color when none was given
			int accentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (accentTheme != 0) {
				accentColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, accentTheme));
			}
		} else {
			accentColor = titleColor;
		}

		tintColor = accentColor;
		// Without a toolbar theme attribute (id 0) the tint simply equals the accent colour.
		int accentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (accentTheme != 0) {
			tintColor = ThemeUtils.getSubduedColor(ThemeUtils.createThemedContext(this, accentTheme), accentColor);
		}
		
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}
	
	/**
	 * Wires the controls, restores saved dialog and progress state, reads auto-play extras, then
	 * picks where the playlist comes from; it never waits for the playlist, which may arrive later
	 * through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio279303_activity_title);
		
		// The controls bar sits in a ViewStub; NO_ID keeps the inflated root's own id, and a
		// failed inflate hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; later code uses recyclerView without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance, since -1 marks it as not yet looked up.
		if (appNameResId == -1) {
			appNameResId = AppIds.getAppNameResId(this);
		}

		// Restore state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState; a saved pendingTrackItem means a
			// track info fetch was running, which also marks track info as being fetched.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored status text is shown at once so an error or track title survives
			// rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Restored or notification-launched instances never auto-play, so rotating the screen or
		// returning from the notification does not restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is idle an expandable playlist is requested from it, and a plain one
		// is built synchronously from the resource arrays; while it is busy only the flags are set
		// and its broadcast will deliver the playlist.
		if (!Audio279303_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279303_track_types, R.array.Audio279303_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Reuse a saved playlist up to a day old unless track info is being shown
				boolean onlyRestore = !showingTrackInfo && !gettingTrackInfo;
				// A saved playlist up to a day old is reused; passing
				// 0 forces a fresh expand while track info is showing or being fetched.
				loadPlaylist(onlyRestore ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable case: the resource arrays are the whole playlist, built on the
				// spot with the stored modes and owner class, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio279303/playlist_764475_545270_279303";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio279303_track_files, R.array.Audio279303_track_titles,
						R.array.Audio279303_track_descriptions, R.array.Audio279303_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A restored instance already has these flags from the bundle; only a fresh one
			// recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio279303_track_types, R.array.Audio279303_track_files);
			}

			// Progress is asked for here, before the menu exists, which sets progressRunning so
			// onCreateOptionsMenu shows it later.
			if (Audio279303_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, findViewById(
				R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes the accent colour come from the toolbar theme until onToolbarSwatchReady
		// supplies real colours.
		applyToolbarColors(-1);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279303_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(
				R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the options menu: share is shown as an action only when showShareAction allows, and
	 * refresh stays only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows refresh progress that was requested before the menu existed.
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedSubItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedSubItem != null) {
					selectedSubItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				// OFF is the preselected entry, so a mode outside the three cases still checks an
				// item.
				int selectedItemId = R.id.repeat_mode_off;

				switch(getRepeatMode()) {
					case OFF:
						selectedItemId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem selectedSubItem = subMenu.findItem(selectedItemId);
				if (selectedSubItem != null) {
					selectedSubItem.setChecked(true);
				}
			}	
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			// Repeat changes need a loaded playlist; otherwise the item is left to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null  /* no msg */);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null  /* no msg */);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null  /* no msg */);
					handled = true;
				}
				break;
				
			// Shuffle changes need no playlist, because setShuffleMode checks each playlist itself
			// and still updates the indicator and preferences.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* no msg */);
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* no msg */);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			
			// Refresh stores scroll position and player state first, then asks the manager to
			// rebuild the playlist from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio279303");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			
			case R.id.share:
				// Share text comes from the service's now-playing text plus the item's shareable
				// uri when prepared, otherwise from the local current item, otherwise from the app
				// name.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							// A space separates the text from the uri, for example "Listening to
							// Song" followed by " " and the uri.
							nowPlaying += " ";
						}
						
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use the current track
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
				}
				
		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying );
		        startActivity(intent);
		        
		        handled = true;
		        break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch(view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service gets this playlist on every play press, so play always starts
					// this screen's list even if another was loaded.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					// Without a playlist the service is asked for track 0.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX",
							 trackIndex);
					playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio279303");
				}
				break;
				
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case R.id.prev:
				// With the service on this playlist the service skips; otherwise only the local
				// current index moves and the list redraws its highlight, without starting
				// playback.
				if (isPlaylistPlaying()) {
					Intent skipIntent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(skipIntent);
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent skipIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(skipIntent);
				} else if (playlist != null) {
					// MANUAL tells the playlist the advance came from the user.
					playlist.next(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle:
				// Shuffle toggles between the two modes with a confirming message.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				switch(currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}
	
	/**
	 * Updates the controls from local broadcasts sent by the audio service; registered in onStart
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped while the service plays a different playlist, so this
			// screen only mirrors its own playback.
			if (!isPlaylistPlaying()) {
				// Service is running, but this playlist isn't playing
				return;
			}
			
			if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateStr = intent.getStringExtra(
						"com.mivorio.dev545270.app764475.extra.STATE");
				intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
				// The state comes as an enum name; a name that is not a PlaybackState constant
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
				switch (playbackState) {
					case Preparing:
						// Update track info
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
						
					case Stopped:
						// Stopped clears progress, shows play, and blanks the title unless it
						// already shows the "no track" text.
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				
				// Each state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int playerSeekPosition = intent.getIntExtra(
							"com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playerSeekPosition);
					setCurrentTime(TimeFormatter.formatMillis(playerSeekPosition));
				}
			} else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev545270.app764475.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track"; when the service is already stopped and the
				// title shows something else, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra(
						"com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					// An error message replaces the title and becomes statusText, so it is saved
					// with the instance state.
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Capability switches; the context menu offers an action only when its switch is on, and
	 * onContextItemSelected checks the same switches.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = true;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles playlist manager broadcasts: loaded and expanded playlists replace the local one, a
	 * failed load starts an expand, and an expand error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; an empty service also counts as current.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				
				// Stored modes are reapplied because the loaded playlist carries the modes it was
				// saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio279303_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after the field is replaced, so syncServicePlaylist sees the new
					// playlist as the local one.
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is written back at once through the manager.
					savePlaylist();
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					refreshPlaybackControls();
					
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						// The manager's playlist replaced the local one, so the paused blink is
						// restarted for the new controls state.
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from the given resources...
				expandPlaylist();
			} else if ("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as a load, without saving here, since the expand intent
				// already asks the manager to save; the refresh progress always ends.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio279303_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				
				hideRefreshProgress();
			} else if ("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraStatus = intent.getStringExtra(
						"com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS");
				if (extraStatus != null) {
					// The status travels as an enum name; only ERROR_EXPANDING changes the screen,
					// by stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its place: a service on an unrelated
	 * playlist is left unchanged, and one on the same content gets its current track found again
	 * in the new list before the switch.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				
				// Called after the field already points at newPlaylist, so this is true when the
				// service still holds a different instance.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Find the service's current item in the new playlist
					int currIndex = servicePlaylist.getCurrentIndex();
					// If the service's own index is missing or no longer points at its current
					// item, the item is searched in the new list by item, then by uri; for example
					// a track at index 4 that moved to 6 becomes index 6.
					if (currIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currIndex = newPlaylist.indexOf(audioItem);
							if (currIndex == -1) {
								currIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currIndex = -1;
						}
					}

					// An index not found (-1) leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(currIndex)) {
						newPlaylist.setCurrentIndex(currIndex);
					}
				}
				
				// The player state is copied so the list shows the right playing or paused row.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Background task that brings cache records in line with the files on disk and with the
	 * player's state; the activity field must be set before execute, and doInBackground reads it
	 * for the whole run.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio279303 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Read once per run; when storage cannot be read every pinned or downloaded record
				// is treated as having no file.
				boolean canRead = StorageUtils.isReadable();
				boolean canDownload = StorageUtils.isExternalStorageAvailable();
				
				// Sync the cache data to the playlist
				if (activity.audioService != null) {
					// With the service known, each item's record is reconciled, queued downloads
					// are resumed when storage is available, stale playing or streaming marks are
					// stopped, and the current item gets the player's live status.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), and the final
					// status step also requires isCurrentPlaylist, so no item here is marked as
					// playing.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					// The loop checks isCancelled on each item so onStop's cancel ends the scan
					// early.
					for (int currIndex = 0; currIndex < count && !isCancelled(); currIndex++) {
						AudioItem item = activity.playlist.getItem(currIndex);
						if (item == null) {
							continue;
						}

						String cacheKey = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(cacheKey)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.pinned) {
								// A cached flag is cleared when storage cannot be read or the
								// file has gone, so the list never shows a track as cached when it
								// is not on disk.
								if (!(canRead && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setPinned(cacheKey, false);
									updated = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (canRead && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(cacheKey, true);
								} else {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
								}
								updated = true;
							}
							
							CacheItem.CacheStatus status = cacheItem.status;
							// Live streams and local items are never queued for download, only
							// remote non-live items.
							if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() &&
										!item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri, false);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!isCurrentPlaylist || !isCurrent)) {
								activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheStatus.STOPPED);
								updated = true;
							}
						}

						if (isCurrentPlaylist && isCurrent) {
							CacheItem.CacheStatus status;
							// The live status: streaming playback gives STREAMING, other playback
							// PLAYING, paused gives PAUSED; a player neither playing nor paused
							// leaves the record unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheStatus.STREAMING;
								} else {
									status = CacheItem.CacheStatus.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								status = CacheItem.CacheStatus.PAUSED;
							}

							activity.audioCacheService.setStatus(cacheKey, status);
							updated = true;
						}
					}
				} else {
					// The player isn't running, so only reconcile the cache.
					int count = activity.playlist.size();
					updated = false;
					for (int currIndex = 0; currIndex < count && !isCancelled(); currIndex++) {
						AudioItem item = activity.playlist.getItem(currIndex);
						if (item == null) {
							continue;
						}
						
						String cacheKey = item.uri;
						if (activity.audioCacheService.hasItem(cacheKey)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.pinned) {
								if (canRead && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setPinned(cacheKey, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (canRead && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(cacheKey, true);
								} else {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			
			// Reports whether any record changed, so onPostExecute redraws the list only when
			// needed.
			return new Boolean(updated);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// A cancelled run never touches the views, since the activity may be stopping.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * False for a null or empty file name or when no cache service is connected; otherwise checks
	 * the file at the path the cache service gives.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; list position and player state go to getPreferences
	 * instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev545270.app764475.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored repeat mode, defaulting to OFF; the fallbacks to the playlist, then the
	 * service, then OFF apply only when no preferences object is returned, and a stored name that
	 * is not a constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same scheme for shuffle under PLAYLIST_MODE with SEQUENTIAL as default; the playlist and
	 * service fallbacks apply only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Bind to the service
			Intent bindIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before the binding completes, so on a fresh start the seek bar stays disabled
		// until onServiceConnected refreshes again.
		refreshPlaybackControls();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio279303_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Attaches the playlist to the list, creating the adapter the first time, restores the saved
	 * scroll position, and tries any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(
					this, this, this, playlist));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Position saved by savePlaybackState; 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on another playlist,
				// so playback of this list is never interrupted; the flags are cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				// Start the first track if the service is idle or
				// paused on a different playlist
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				
				autoPlayOnStart = false;
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file; maxAgeMillis limits how old the saved copy
	 * may be, and 0 is what onCreate passes while track info is showing or being fetched.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.action.LOAD",
				null, this, Audio279303_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME",
				"Audio279303_playlist.json");
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
	 * then shows refresh progress; the result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio279303_PlaylistManager.class);
		
        // An empty playlist with path, modes and owner class is handed to the manager through a
        // static before startService, and the manager fills it from the array ids passed as
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio279303/playlist_764475_545270_279303";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        Audio279303_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audio279303_track_files);
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio279303_track_titles);
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio279303_track_descriptions);
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio279303_track_types);
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME",
				"Audio279303_playlist.json");
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
	}
	
	/**
	 * Passes the current playlist to the manager through the same static and asks it to write the
	 * file; PLAYLIST_SAVED reports success.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev545270.app764475.Audio279303.PlaylistManager.action.SAVE",
				null, this, Audio279303_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME",
				"Audio279303_playlist.json");

		Audio279303_PlaylistManager.setCurrentPlaylist(playlist);
		
        startService(intent);
	}
	
	private void setTotalTime(String totalTimeStr) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
	 * playlist's player state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Selects a track and asks the service to play it; the item is read from the adapter's
	 * playlist, so nothing plays until the adapter exists and holds a playlist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ?
				(adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			// Every play from this screen resets the player type and turns off cache use.
			audioService.setUseCache(false);
			
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Clearing the cached title view makes refreshPlaybackControls read the new
			// now-playing text.
			trackTitleView = null;
			// If the service is not bound yet it is bound with the play intent and the controls
			// wait for onServiceConnected to refresh them.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackControls();
		}
	}
	
	/**
	 * Brings the whole controls bar in line with the service: the seek bar is looked up again each
	 * time, disabled unless this playlist is playing, and set to the player's duration and
	 * position once prepared.
	 */
	private void refreshPlaybackControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		} else {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is read from the service only when the title view was dropped (by
					// playTrack or onStop), so a shown error or status is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int playerSeekPosition = audioService.getCurrentPosition();
					String currentTimeStr;
					if (playerSeekPosition != -1) {
						seekBar.setProgress(playerSeekPosition);
						currentTimeStr = TimeFormatter.formatMillis(playerSeekPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}
					setCurrentTime(currentTimeStr);
					
					duration = audioService.getDuration();
					String totalTimeStr = "0:00";
					// A duration of -1 shows "0:00" as total time.
					if (duration != -1) {
						totalTimeStr = TimeFormatter.formatMillis(duration);
					}
					setTotalTime(totalTimeStr);
					
					// Update progress
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {							
							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}
							
							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}
							
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								// Only user drags seek, and only when this playlist is the one
								// playing; the time label follows the drag in both cases.
								if (fromUser && audioService != null) {
									if (isPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									
									setCurrentTime(TimeFormatter.formatMillis(progress));
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void resetProgress() {
		// Looks up the seek bar if onStop cleared it, then zeroes both bar and time.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopTimeBlink() {
		// Stopping also forces the time visible, since the blink may have left it hidden; nothing
		// happens before the time view has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCurrentTime(String currentTimeStr) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}
	
	/**
	 * Also records the text as statusText, which is saved with the instance state and compared
	 * with the "no track" text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Central ownership test used by the controls, receivers and menus: true only when a service
	 * exists and its playlist holds the same content as ours.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio279303_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		// The menu item may outlive this visible period, so any running refresh progress is
		// collapsed.
		hideRefreshProgress();
	}
	
	/**
	 * Builds share text from the item: title alone, or title with artist, album and year in
	 * parentheses, for example "Song (Artist, 1999)" or "Song (Album)"; without a title the uri is
	 * used, otherwise a shareable uri is appended; the result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {

			String nowPlayingText = null;
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = trackName + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlayingText += album;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlayingText += year;
							}
						}
					}
					
					nowPlayingText += ")";
				} else {
					nowPlayingText = trackName;
				}
			}

			// With no title the uri itself becomes the text, so it is not appended a second time.
			if (nowPlayingText == null) {
				// No track text.
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlayingText = audioItem.uri;
				} else {
					nowPlayingText = "";
				}
			} else {
				if (audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			
			text = nowPlayingText;
		}

		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio279303");
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int labelResId;
		
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(labelResId);
	}
	
	/**
	 * Only Android 6.0 (M) and later require the system write-settings grant; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Treats the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isPhoneActive() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks mounted external storage, a playlist, a valid index, a non-live track and, for
	 * ringtones, a phone, showing a message and stopping at the first failure; then
	 * SetRingtoneService does the work with the item, folder and type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!isPhoneActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Shows a dialog explaining the write-settings grant; OK opens the system settings screen for
	 * this app with request code 50, which onActivityResult continues, while cancel or back clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The pending request code and index hold across the settings screen so onActivityResult can
		// continue the request.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev545270.app764475"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listenerOK, cancelListener);
	}
	
	/**
	 * The same listener serves both buttons; its switch on which tells OK from cancel.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listenerOK, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listenerOK).setNegativeButton(android.R.string.cancel, listenerOK).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
				
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
				
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the sound at once when storage write permission is held; otherwise it shows a rationale
	 * dialog or requests the permission directly with the same request code, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermissionAndSet(int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio279303.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listenerOK, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			
			// The pending fields stay set here because the permission result callback still needs
			// them.
			return;
		}

		// Do the operation.
		switch(requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch(item.getGroupId()) {
			case 1:
				// Sound actions first need the write-settings grant, then the storage permission,
				// before setRingtone runs.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}

					return true;
				}
				break;
				
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}

					return true;
				}
				break;
				
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}

					return true;
				}
				break;
				
			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
							}

					        intent = new Intent(android.content.Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// Error: no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
				        startActivity(intent);
						return true;
					}
				}
				break;
				
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			// Downloads a remote, non-live track and plays it when the download completes, by
			// giving the cache service a pending intent that starts playback.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the load and play pending intents distinct,
						// since PendingIntent matching ignores extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						Intent playIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_MANAGER_PREFIX",
								Audio279303_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev545270.app764475.extra.TITLE", title);
						}
						
						// The play intent carries a pending load intent so the service can load
						// the saved playlist file if it needs to.
						Intent loadIntent = Audio279303_PlaylistManager.createLoadIntent(this,
								"Audio279303_playlist.json");
						playIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						
						getEventKey();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio279303");
						return true;
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Queues a download of a remote non-live track without auto-play, through the
					// bound cache service or a DOWNLOAD intent.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false);
							return true;
						}
						
						Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
				
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
				
			case 14:
			// Both groups simply play the chosen track.
			case 15:
				playTrack(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio279303");
				return true;
				
			case 16:
				// Pause and stop act only on the track the service is playing from this playlist;
				// otherwise the group breaks out.
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
				
			case 18:
				// Rewinds a track: the current track of this playlist is sought to 0, and any
				// track's cached progress is reset when the cache service is connected; the list
				// redraws afterwards.
				if (audioService != null && playlist != null) {
					boolean needSync = false;

					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String cacheKey = playlist.getUri(itemId);
							audioCacheService.setProgress(cacheKey, 0);
						}
						
						needSync = true;
					} else if (audioCacheService != null) {
						String cacheKey = playlist.getUri(itemId);
						audioCacheService.setProgress(cacheKey, 0);
						
						needSync = true;
					}
					
					if (needSync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Deletes the cached file for the track, through the bound cache service or a
				// DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						
						Intent deleteIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		} // switch menuGroupId
		
		// Known groups whose preconditions failed end here and are still reported as handled.
		return true;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(Menu.NONE + 6, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone type.
			if (canSetRingtone && isPhoneActive()) {
				menu.add(Menu.NONE + 1, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			
			if (canSetNotificationSound) {
				menu.add(Menu.NONE + 2, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (canSetAlarmSound) {
				menu.add(Menu.NONE + 3, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (canShare) {
				menu.add(Menu.NONE + 4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				progressRunning);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText",
				statusText);
	}

	private boolean retainingInstanceUnused;

	/**
	 * Item whose info is being fetched; non-null marks a fetch in progress, survives recreation as
	 * a Parcelable, and is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Text shown in the track info dialog; filled by showTrackInfo and restored from the instance
	 * state.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
		trackInfoDescription, trackInfoShoutcast;
	int trackInfoScrollY;
	
	volatile String lastBadHtml;
	/**
	 * True for a non-null value that differs from lastBadHtml; onPrepareDialog passes the track's
	 * uri.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private View trackInfoView;
	/**
	 * Background loader for track info; cancelled from the progress dialog or onDestroy.
	 */
	LoaderTask pendingTask;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
				
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Track info
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String trackTitle = trackInfoTitle;
				// An empty or missing title shows the "no title" string instead.
				if (trackTitle == null || trackTitle.length() <= 0) {
					trackTitle = getString(R.string.track_has_no_title);
				}
				
				titleText.setText(trackTitle);
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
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

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			
			// Shoutcast Metadata

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after layout, when the description's height
						// is known.
						scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0,  trackInfoScrollY);
									}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Getting track info
			final AudioItem trackInfoItem = pendingTrackItem;
			if (trackInfoItem != null) {
				// Live streams use the stream info task when isNewBadHtml accepts the uri, and
				// otherwise show the info at once with ShoutcastInfo.empty().
				if (trackInfoItem.type.isLiveStream()) {
					if (isNewBadHtml(trackInfoItem.uri)) {
						pendingTrackItem = trackInfoItem;
						
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio279303_StreamInfoCallback(this, trackInfoItem));
						pendingTask = streamTask;
						streamTask.execute(new String[]{trackInfoItem.uri});
						return;
					}
					
					showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
					return;
				}
				
				pendingTrackItem = trackInfoItem;
				// Asset tracks read through an asset file descriptor and all others through their
				// uri; both report to the same callback.
				MetadataCallback loaderListener = new Audio279303_AssetInfoCallback(this, trackInfoItem);

				if (trackInfoItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loaderListener);
					pendingTask = assetTask;
					try {
						String assetPath = trackInfoItem.uri;
						// A dialog restored before an asynchronous load has no playlist yet.
						String assetDir = playlist != null ? playlist.audioFolder : null;
						if (assetDir != null && !"".equals(assetDir)) {
							// The playlist's audio folder prefixes the asset name, so folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							assetPath = assetDir + "/" + assetPath;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// Opening the asset failed, so the pending state is cleared and the
						// failure handler is posted to the main thread.
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio279303_TrackInfoFailure(this, trackInfoItem));
						}
						return;
					}
				}
				
				UriTrackInfoTask uriTask = new UriTrackInfoTask(loaderListener);
				pendingTask = uriTask;
				uriTask.execute(new String[]{trackInfoItem.uri});
				return;
			}
			
			// A missing item closes the progress dialog, says so and records an error event.
			if (handler != null) {
				handler.post(new Audio279303_TrackInfoItemMissing(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	boolean showingTrackInfo;
	
	/**
	 * Called when a fetch finishes; clears the pending state and posts to the main-thread handler,
	 * which removes the progress dialog, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							// Compared by reference with ShoutcastInfo.empty(); only other info
							// adds the song title after a blank line and the listener and bitrate
							// lines.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
								String newLine = System.getProperty("line.separator");

								String title = audioItem.title;
								if (shoutcastInfo.getSongTitle().length() > 0) {
									title += newLine + newLine + shoutcastInfo.getSongTitle();
								}
								trackInfoTitle = title;
								
								// A status of 0 reads as offline and anything else as online.
								String shoutcast = (shoutcastInfo.status == 0 ? getString(R.string.metadata_status_offline) :
									getString(R.string.metadata_status_online)) + newLine;
								shoutcast += getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine;
								shoutcast += getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners) + newLine;
								shoutcast += getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners) + newLine;
								shoutcast += getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);
								trackInfoShoutcast = shoutcast;
							} else {
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
							}
							
							// Artist, album and year are cleared and the scroll reset, so nothing
							// from an earlier track carries over.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							Audio279303.this.showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info",
									isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
						}
					});
		}
	}
	
	/**
	 * Collapses the refresh action view if the menu item exists and clears the deferred flag.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise it only sets
	 * progressRunning, so onCreateOptionsMenu shows the progress once the menu is built.
	 */
	private void showRefreshProgress() {
		boolean showProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			showProgress = true;
		}
		progressRunning = showProgress;
	}
}
