/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService for playing and AudioCacheService for cached files. In onCreate the
 * playlist is either requested from Podcast30855_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver, or built at once from resource arrays; both paths end in
 * refreshAdapter. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. The service
 * fields stay null until their connections arrive. After a connection, CacheSyncTask matches each
 * playlist item's cache entry against storage and the player's state. Per-episode actions come
 * from a context menu: the menu group id picks the action and the menu item id carries the track
 * index.
 */
package com.mivorio.dev545270.app764475;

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

public class Podcast30855
extends MivorioActivity
        implements
        View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener,
        EpisodeListAdapter.EpisodeMenuListener
{
    /**
     * Static, so one instance serves every activity of this class. isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Static switch for the "download" and "download and play" entries of the context menu.
     * Cancel, stream, pause, stop and rewind entries do not depend on it.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * -1 means not yet looked up. onCreate fills it from AppIds once, and both share paths use it
     * to build the fallback "listening to" text when nothing better is available.
     */
    int appNameResId = -1;
    /**
     * Gates the share entry in the episode context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the toolbar share item with its icon. When false, the
     * item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The three flags below gate context menu groups 1, 2 and 3. When a flag is false, that
     * group's selection is consumed without starting the permission flow.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Holds the ringtone type (1, 2 or 3) while a permission prompt or the system settings screen
     * is open. -1 means no request is pending. It is paired with pendingRequestTrack, and the two
     * are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * When true, track 0 starts playing once both the playlist and the audio service exist.
     * refreshAdapter and onServiceConnected clear it after use, and autoPlayTrack takes priority
     * over it.
     */
    private boolean startAtFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and kept across recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item's action view is expanded to show progress. If progress is requested before
     * the menu exists, refreshProgressOn records the request and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressOn;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist comes from Podcast30855_PlaylistManager through load and expand
     * requests rather than being built directly. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list shown and played. It can be replaced by a freshly loaded or expanded playlist, or
     * by the service's own instance when that describes the same list, so code must not hold on to
     * an old reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Created lazily and reused, so quick repeat-mode changes replace one message instead of
     * stacking toasts.
     */
    private Toast toast = null;
    private TextView titleView;
    /**
     * The six track* strings are the content of track-info dialog 2. showTrackInfo fills them,
     * onPrepareDialog shows them, and they survive recreation through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;

    /**
     * True while the track-info dialog is meant to be visible. Both dialog buttons and cancel
     * clear it, and onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheState;
    /**
     * The most recently started cache sync. Every service connection and every cache LOADED
     * broadcast replaces this reference, and onStop cancels the task it holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled by blinkTask on each run to flip the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound tracks a live audio connection, and serviceStarted records that a bind was
     * requested. Either one makes onStop unbind, and onStart skips binding while either is set.
     * The cache pair below works the same way for the cache service.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private boolean cacheStarted;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * State of the track-info lookup. trackInfoItem is the item being queried and trackInfoTask is
     * the running fetch. The progress dialog's cancel listener only acts while trackInfoTask is
     * non-null.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    LoaderTask trackInfoTask;
    /**
     * Compared against a track's uri by isNewBadHtml and kept across recreation. It is volatile so
     * that a write from any thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the activity's thread. showTrackInfo
     * and the track-info failure paths rely on this for their UI updates.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once by whichever comes first: refreshAdapter or the audio service
     * connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, using
     * player type 2 and carrying the playlist id, the manager prefix and an optional title. It
     * also nests a second PendingIntent that asks the playlist manager to load the saved JSON
     * file. Group 11 of the context menu passes the result to the cache service as the intent to
     * fire after a download.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        final Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);

        // The playlist id is added only when a playlist is given. A null playlist still yields an
        // intent with the track index.
        if (playlist != null)
            intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_MANAGER_PREFIX", Podcast30855_PlaylistManager.getPrefix());

        // A null or empty title adds no TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.mivorio.dev545270.app764475.extra.TITLE", trackTitle);

        final Intent playlistLoadIntent = Podcast30855_PlaylistManager.createLoadIntent(context, "Podcast30855_playlist.json");

        // The nested intent gets its own fresh request code from RequestCodes, so it does not
        // match an existing PendingIntent that uses the caller's code.
        intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));

        final PendingIntent play = PendingIntent.getService(context, requestCode, intent, 0);

        return play;
    }

    /**
     * Builds the share text for one item. The item's title is followed by a parenthesised list of
     * album, genre and formatted date, each included only when non-empty, and then by the item's
     * uri. For example, title "Ep 5", album "Show", genre "Talk", no date and uri "u" give "Ep 5
     * (Show, Talk) u". Without a title, only the uri is used. The result is always passed through
     * the listening_to string, even when it is empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                description = item.title;
                String album = item.album;
                String genre = item.genre;
                String pubDate = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasYear = (pubDate != null && pubDate.length() > 0);
                // The parentheses are added only when at least one of album, genre or date is
                // present. The separators depend on which field comes first, so no leading comma
                // appears.
                if (hasAlbum || hasGenre || hasYear)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasGenre)
                            description += ", " + genre;
                        if (hasYear)
                        {
                            // The date string is parsed and formatted as an abbreviated date in
                            // the device's locale. The same formatting is repeated in each branch.
                            Date date = DateParser.parse(pubDate);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasGenre)
                    {
                        description += genre;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(pubDate);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(pubDate);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            }
            else
            {
                // With no title, the description is the bare uri, or stays empty when the uri is
                // null or empty as well.
                String path = item.uri;
                if (path != null && path.length() > 0)
                    description = item.uri;
            }
        }
        String text = getString(R.string.listening_to, description);
        return text;
    }

    /**
     * Second step of setting a track as a ringtone. The ringtone type (1, 2 or 3) doubles as the
     * permission request code, so onRequestPermissionsResult can tell which RingtoneManager type
     * to apply. The track index cannot travel with the request, so it is kept in
     * pendingRequestTrack until the result arrives.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex)
    {
        // Stored before any prompt, so the dialog callbacks and onRequestPermissionsResult can
        // recover the type and track after this method returns.
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = trackIndex;
        // The permission is already held only in the else branch, which acts at once. Otherwise
        // the request goes either through an explanation dialog or straight to the system prompt.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog appears first. Only
            // its OK button leads to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestCode, which still holds the
                                // ringtone type, so onRequestPermissionsResult can switch on it.
                                ActivityCompat.requestPermissions(Podcast30855.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined explanation clears the pending request, so a later
                                // permission result or settings return cannot act on it.
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the system prompt opens directly with the ringtone
                // type as its request code.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // With the permission granted, the menu's type code maps to a RingtoneManager
            // constant: 1 to ringtone, 2 to notification and 3 to alarm. Any other code does
            // nothing.
            switch (ringtoneType)
            {
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous result follows on this path.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Sends a LOAD request for the playlist JSON file to Podcast30855_PlaylistManager, passing
     * maxAgeMillis as the allowed age. The answer arrives as a broadcast. PlaylistManagerReceiver
     * takes PLAYLIST_LOADED as the new list and reacts to PLAYLIST_NOT_LOADED by expanding the
     * playlist afresh.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.LOAD", null, this, Podcast30855_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", "Podcast30855_playlist.json");
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. It clears
     * trackInfoTask and trackInfoItem first, so a cancel of the still-open progress dialog no
     * longer cancels anything. The UI work is posted to the handler so it runs on the activity's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the "getting track info" progress dialog before dialog 2 opens.
                    removeDialog(3);
                    // ShoutcastInfo.empty() marks "no stream metadata". Only real stream info adds
                    // the song title and the listener and bitrate block.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title "Radio" and song title "Tune" give "Radio", a
                        // blank line, then "Tune". An empty song title leaves only the item title.
                        trackTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;

                        // The stream block is five lines: online or offline status depending on
                        // whether info.status is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        final String shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackShoutcast = shoutcast;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides their
                    // sections. Only the title, the stream block and the description can appear on
                    // this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Scroll is reset so a new dialog opens at the top instead of at the last
                    // saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml, using the same test that picks the fetch path in
                    // onPrepareDialog.
                    Analytics.trackEvent("Podcast", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the running service, the current playlist, and the
     * shared preferences file under REPEAT_MODE as the enum name. commit writes synchronously. A
     * null or empty message shows no toast, which is how the options-menu choices call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev545270.app764475.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The single toast is reused and only its text changes, so repeated taps on the
                // repeat indicator replace the message on screen.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null url counts as new. A null url is never new.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Shows an OK or Cancel dialog in which both buttons share one click listener, which tells
     * them apart by the button constant. Back or an outside tap reaches the cancel listener
     * instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for devices where settings cannot yet be written. It stores the pending type and
     * track, then offers the system "modify system settings" screen for this package.
     * onActivityResult with request code 50 picks the flow up again.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev545270.app764475"));
                                // Request code 50 is the value onActivityResult checks before
                                // continuing to the storage-permission step.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * The text is kept in statusText so it can be saved and restored. The view lookup is cached,
     * and playTrack and onStop null titleView so the next call finds the view again.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The cached view is looked up lazily. If the layout has no time_current view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for the file at the path the cache service gives for that name.
     */
    private boolean isCachedFileOnDevice(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts playback of one track. It marks the track as current in the playlist, hands the
     * playlist to the service with player type 2 and cache use on, and sends the service's play
     * action with the index. If the cache service holds saved progress for the item's uri, it adds
     * SEEK_TO so playback resumes there. For example, a stored progress of 90000 resumes at that
     * position, and 0 restarts from the beginning.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is taken from the adapter rather than the playlist. Nothing happens unless both
        // the item and the audio service exist, so taps before the service connects are dropped.
        final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(item.uri);
                // A negative progress means nothing is stored, so no seek is requested and the
                // service uses its default start.
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", position);
                }
            }
            // The intent is started first so the service keeps running on its own, and is then
            // bound if no connection exists yet. The bind's onServiceConnected may auto-play again
            // if autoPlayTrack is still set.
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in a fixed order, each failure ending in its own toast: external storage mounted,
     * a playlist present, a valid index, not a live stream, and a phone-capable device for
     * TYPE_RINGTONE. The actual file work is handed to SetRingtoneService through an intent
     * carrying the item, the audio folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist pl = playlist;
        if (pl != null)
        {
            AudioItem item = pl.isValidIndex(trackIndex) ? pl.getItem(trackIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager is treated as a phone. Only a device reporting
                    // PHONE_TYPE_NONE is refused, and only for the ringtone type. Notification and
                    // alarm sounds are still allowed there.
                    boolean isPhoneDevice = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!isPhoneDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_FOLDER", pl.audioFolder);
                        intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException. The callers in this class pass only the three supported constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String analyticsEventName()
    {
        final String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types. Before that, it installs a freshly built, manually expanded
     * playlist with repeat off as the manager's current playlist. SAVE_AFTER_EXPANDING asks for
     * the result to be written to the JSON file, which is why the PLAYLIST_EXPANDED branch of the
     * receiver does not save again. Progress stays visible until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void refreshPlaylist()
    {
        final Intent expandIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30855_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30855/podcast_playlist_764475_545270_30855";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev545270.app764475.Podcast30855_Episode";
        Podcast30855_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30855_track_files);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30855_track_titles);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30855_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30855_track_types);
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", "Podcast30855_playlist.json");
        expandIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the EpisodeListAdapter on the first call and afterwards only swaps in the current
     * playlist and cache service. It then scrolls back to the row saved by savePosition and may
     * start auto-play. It returns at once if the RecyclerView is missing.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null)
        {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30855));
        }
        else
        {
            EpisodeListAdapter episodeAdapter = (EpisodeListAdapter)adapter;
            if (episodeAdapter != null)
            {
                episodeAdapter.setPlaylist(playlist);
                // A null cache service is not passed on here, so the adapter keeps whatever it had
                // until onStop or a disconnect clears it.
                if (audioCacheService != null)
                    episodeAdapter.setCacheService(audioCacheService);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" is the first fully visible row written by savePosition. 0 is used when
            // nothing was saved.
            final int firstVisibleListItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleListItem);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different list.
                // For example, if the player is paused on this same list, nothing starts, so the
                // user's paused position is not overridden.
                final boolean play = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (play)
                    playTrack(autoPlayTrack);
                // The request is dropped even when it did not play, so it is used at most once.
                autoPlayTrack = -1;
            }
            else if (startAtFirstTrack)
            {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                final boolean play = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (play)
                    playTrack(0);
            }
            // Cleared only when both the playlist and the service exist. Otherwise the flag waits
            // for onServiceConnected.
            startAtFirstTrack = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // When the service has no playlist, the new one is handed over directly and keeps its
            // own current index.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playing some other list is left alone: the method returns without
                    // handing the new playlist over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is reused only if the item at that index is the
                    // one the service is actually playing. Otherwise the playing item is looked up
                    // in the new list, first by identity and then by uri. For example, if the
                    // service plays the item at uri "u" and the new list has "u" at 4, index 4
                    // becomes current.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The new list takes over the player's state, so the context menu and the list
                // rows reflect what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED adopt the
     * manager's current playlist. NOT_LOADED starts an expansion. An expand error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because it compares the service's list
                // with the old list. It is true when the service has no list or is playing that
                // old list.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists always get repeat OFF and the shuffle mode from getShuffleMode. A
                // repeat mode chosen earlier in the session is not carried over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Podcast30855_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync and adapter refresh run before savePlaylist, so the saved file includes
                    // the current index and player state taken from the service.
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingList)
                    {
                        // Hands the list to the service again when the service was idle or on the
                        // previous version of this list. This is needed even when syncWithService
                        // returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu is rebuilt so goto_current_track's visibility is worked out
                    // again against the new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                refreshPlaylist();
            else if ("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for LOADED, but without a save, because the expand request
                // already asked the manager to save.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Podcast30855_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager had no playlist to hand back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null)
                {
                    // The status travels as an enum name. A string that is not a PlaylistStatus
                    // constant makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // The refresh spinner is stopped and the failure shown only on an expand
                        // error. Load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            Toast.makeText(Podcast30855.this, R.string.error_playlist_not_loaded, Toast.LENGTH_LONG).show();
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under "listIndex", using 0 when none is fully visible.
     * When a playlist exists, it also saves the player state name and current track index. Refresh
     * and onPause call it, so refreshAdapter can scroll back after an expansion or recreation.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both services and the playlist are present and the service's list is the same
     * as this one. The audio receiver and the prev and next buttons use it to decide whether to
     * send commands to the service or move the local cursor.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * From API level 23 the system's Settings.System.canWrite check applies. Below that there is
     * no runtime grant, so writing is treated as allowed and the flow goes straight to the storage
     * permission.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * With the menu item present, progress shows at once and the pending flag is cleared.
     * Otherwise the flag is set, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressOn = false;
        }
        else
            refreshProgressOn = true;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
     * not replay stale progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressOn = false;
    }

    /**
     * Hands the current playlist to the manager as its current playlist and sends a SAVE request
     * for the JSON file. Callers are the LOADED broadcast and onStop, and onStop skips it while
     * the manager is already saving or expanding.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.SAVE", null, this, Podcast30855_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", "Podcast30855_playlist.json");
        Podcast30855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for a tapped row. Negative indexes are ignored. The playlist
     * reaches the episode screen through the manager's current playlist, and only the index
     * travels in the intent. AdManager may show an interstitial before launching it.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        final Intent intent = new Intent(this, Podcast30855_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast30855_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchWithInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-episode menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back. Remote episodes that are not live and
     * not yet cached get download, stream and transport entries driven by their cache status.
     * Other episodes get play, pause, stop, rewind and delete entries driven by the playlist's
     * player state. Track info, and share when enabled, are always added. With no cache service,
     * only those two appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null)
        {
            boolean playingThisList = audioService != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isPlayingPlaylistTrack = playingThisList && playlist.isCurrentIndex(index);
            // This branch is for remote, non-live items whose uri is not cached yet. Local files,
            // live streams and cached items use the else branch.
            if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri))
            {
                if (cacheMenuEnabled)
                {
                    CacheItem.CacheStatus status;
                    // A download is offered unless the item is already queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item is
                    // streaming.
                    boolean canDownload = audioCacheService != null &&
                            (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean downloading = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing. Queued and paused items can still be streamed.
                boolean canStream = audioCacheService != null &&
                        (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream)
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);

                if (isPlayingPlaylistTrack && audioService.isPlaying())
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                // Stop is offered while this track is playing or paused, and rewind only when the
                // player has moved past position 0. For any other track, rewind appears when the
                // cache service holds stored progress above 0.
                if (isPlayingPlaylistTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // This branch reads the playlist's recorded player state, which syncWithService
                // copies from the service, instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.playerState;
                if (!isPlayingPlaylistTrack || playbackState != AudioService.PlaybackState.Playing)
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                if (isPlayingPlaylistTrack)
                {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items whose uri the cache service reports as cached.
                if (item != null && audioCacheService.isCached(item.uri))
                {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each run flips the current-time label's visibility and the flag, so successive runs make the
     * label blink. It does nothing while the label has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, showing "0:00" for -1. It
     * reposts itself every 1000 ms only while playing, so pausing or stopping ends the loop. It
     * also stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles cache service broadcasts. Status changes and a finished cache load redraw the list,
     * a finished load also starts a CacheSyncTask, deletions of this playlist's files raise a
     * toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else  if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist, so
                // deletions for other lists stay silent.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast30855.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                // Only loads of the two cache files that this activity selects on connect and in
                // onStart trigger a sync. Loads of other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30855_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast30855.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles audio service broadcasts. Nothing is done unless the service is playing this
     * playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean playingThisList = isPlayingThisPlaylist();
            if (!playingThisList)
                return;
            if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows. Each row reads its own state from the
                // adapter's playlist and cache service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is ignored until a seekBar is present, and onStop sets seekBar back
                // to null.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                // Player errors are shown in the title view through setStatusText, so they are
                // also saved across recreation.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Reconciles cache entries with storage and the player off the main thread, then redraws the
     * list if anything changed. A new one is started on each service connection and on each cache
     * LOADED broadcast.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The services are read once, as onStop and onDestroy clear their fields on the main
            // thread while this loop runs.
            final AudioCacheService audioCacheService = Podcast30855.this.audioCacheService;
            final AudioService audioService = Podcast30855.this.audioService;
            boolean result = false;
            Playlist pl = playlist;
            if (pl != null && audioCacheService != null)
            {
                // doStorageCheck allows pin and unpin decisions only when storage is readable, so
                // an unreadable card never demotes entries. autoDownload restarts queued downloads
                // only when external storage is available.
                boolean doStorageCheck = StorageUtils.isReadable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null)
                {
                    // playing tells whether the service is on this list. If not, currentItem is
                    // the empty item, so no track matches and every PLAYING or STREAMING entry is
                    // set to STOPPED.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Checked once per item, so onStop's cancel(true) ends the loop at the
                        // next track instead of finishing the list.
                        if (isCancelled())
                            break;
                        AudioItem checkItem = playlist.getItem(i);
                        if (checkItem != null)
                        {
                            String checkUri = checkItem.uri;
                            boolean sameTrack = checkItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(checkUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(checkUri);

                                // An entry marked downloaded whose file is missing from readable
                                // storage is demoted. Otherwise the list would offer to play a
                                // file that is not on the device.
                                if (cacheItem.pinned)
                                {
                                    if (doStorageCheck && !isCachedFileOnDevice(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(checkUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (doStorageCheck && isCachedFileOnDevice(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(checkUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(checkUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is queued for download again, without autoplay,
                                // but only for remote, non-live items.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (checkItem.isRemote() && !checkItem.type.isLiveStream())
                                    {
                                        audioCacheService.enqueueDownload(checkItem.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is left only on the track the
                                    // service is actually playing from this list. Any other entry
                                    // with that mark is set to STOPPED.
                                    if (!playing || !sameTrack)
                                    {
                                        audioCacheService.setStatus(checkUri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The playing track's entry is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. It is left unchanged in
                            // any other state.
                            if (playing && sameTrack)
                            {
                                CacheItem.CacheStatus status = null;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        status = CacheItem.CacheStatus.STREAMING;
                                    else
                                        status = CacheItem.CacheStatus.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != null)
                                {
                                    audioCacheService.setStatus(checkUri, status);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else /* audioService == null */
                {
                    // Without an audio service, only the pin and unpin checks run. Download and
                    // playing states are left as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem checkItem = playlist.getItem(i);
                        if (checkItem != null)
                        {
                            String checkUri = checkItem.uri;
                            if (audioCacheService.hasItem(checkUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(checkUri);

                                if (cacheItem.pinned)
                                {
                                    if (doStorageCheck && !isCachedFileOnDevice(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(checkUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (doStorageCheck && isCachedFileOnDevice(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(checkUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(checkUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // The Boolean result tells onPostExecute whether any entry was changed.
            Boolean res = new Boolean(result);
            return res;
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            Boolean result = (Boolean)taskResult;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // RecyclerView still exists.
            if (!isCancelled() && result && recyclerView != null)
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * On connect, the service is taken from the binder's reference. If the service has no list, or
     * an empty one, this activity's list is handed over. If it already holds the same list, that
     * instance replaces the activity's own so indexes and states match the player. A different
     * list is left untouched. A cache sync and any pending auto-play follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance keeps one shared Playlist object, so the
                    // current index and player state seen by the list are those of the player.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);
                // A requested track takes priority over starting at the first track, and both
                // requests are cleared so refreshAdapter does not repeat them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                }
                else if (startAtFirstTrack)
                {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }
            // The options menu is rebuilt because goto_current_track depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service selects the shared cache file and preloads this podcast's
     * file. Their LOADED broadcasts trigger a further sync. The adapter gets the cache service for
     * drawing row states, and a sync runs at once.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast30855_cache.dat");
            if (audioService != null)
            {
                if (playlist != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Cache use is switched on only when the service is already playing this same
                    // list.
                    if (sameList)
                        audioService.setUseCache(true);
                }
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // On disconnect, the adapter's cache service is removed so rows stop reading it.
            cacheBound = false;
            pendingCacheState = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((AudioCacheApi)null);
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        final String title = getString(R.string.Podcast30855_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the class names of the possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override 
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 marks the return from the write-settings screen opened by requestWriteSettings. If
        // writing is now allowed and a request is pending, the flow goes on to the
        // storage-permission step. If not, the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override 
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop send the matching service actions. Prev
     * and next go through the service only when it is playing this list, and otherwise just move
     * the list's current index and redraw. The repeat indicator cycles the repeat mode with a
     * toast. Taps before the service connects are ignored for play, pause and stop.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current index, or track 0 when there is no
                    // playlist.
                    startIntent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    final String eventName = analyticsEventName();
                    final String title = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast30855");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // When the service is on another list, the selection moves only in this list
                    // and nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                   Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                   String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                   Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                   String message = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example, a
                // tap while repeating one track switches to all tracks and shows
                // repeating_all_songs. A missing playlist is treated as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action chosen from the episode context menu. The menu item id is the track index
     * and the group id selects the action. An id of -1 means the item did not come from that menu
     * and goes to the superclass. The loop body runs once, because every case returns or breaks
     * out to the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        for(;;)
        {
            switch (menuItem.getGroupId())
            {
                // Track info: the item is remembered and progress dialog 3 is shown.
                // onPrepareDialog for that dialog starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            boolean isLiveStream = item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;

                // Ringtone, notification and alarm groups first pass through the write-settings
                // step when needed, and then the storage permission. The group number doubles as
                // the ringtone type code.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettings(1, index);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettings(2, index);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettings(3, index);
                        return true;
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            // Uses the bound cache service when there is one. Otherwise it starts
                            // the cache service with a DOWNLOAD intent, so the request is not lost
                            // while unbound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(item.uri, false);
                            }
                            else
                            {
                                final Intent serviceIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            // A fresh request code gives this play intent its own PendingIntent,
                            // so it does not replace one made for another episode.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent play = createPlayIntent(this, playlist, index, item.title, requestCode);
                            if (play != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // The download runs with autoplay, and the cache service is
                                    // handed the play intent to fire when it finishes.
                                    audioCacheService.startDownload(item.uri, false, true, play);
                                }
                                else
                                {
                                    final Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", play);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast30855");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                // Play and stream both go through playTrack, so either one resumes from stored
                // progress.
                case 15:
                case 14:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast30855");
                    return true;

                // Stop and pause act only on this list's current track. For any other track, the
                // case breaks and the selection is still reported as handled.
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind on the playing track seeks the player to 0 and zeroes its stored
                // progress. For any other track, only the stored progress is zeroed, so the next
                // playTrack sends SEEK_TO 0 and starts from the beginning.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                audioCacheService.setProgress(uri, 0);
                            }
                            boolean result = true;
                            if (result)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress(uri, 0);
                            boolean result = true;
                            if (result)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when unbound. The DELETED broadcast later raises the toast in
                            // AudioCacheServiceReceiver.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                final Intent serviceIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;

                case 4:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                // Share text comes from describeItem, with the app-name text used
                                // only when that result is empty.
                                String shareText = describeItem(item);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                sendIntent.setType("text/plain");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Reached after a case breaks, such as a disabled ringtone group or a stop request for
            // a track that is not current. The selection is still reported as handled.
            return true;
        }
    }

    /**
     * Sets up the list, restores the track-info and refresh state, and reads the auto-play
     * request. It then chooses how the playlist arrives: a load request when the playlist is
     * expandable, a direct build from resource arrays when it is not, or nothing when the manager
     * is already loading or expanding, since its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30855_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppIds.getAppNameResId(this);
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Track-info state is restored so a dialog that was open, or a lookup that was
            // running, can continue after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasSavedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                hasSavedTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed to the title view at once.
            if (statusText != null)
                setStatusText(statusText);
            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirstTrack = false;
        // A reload is requested only when the manager is not already loading or expanding. That
        // avoids a second request after a configuration change while one is still running.
        boolean needsReload = !Podcast30855_PlaylistManager.isLoadingOrExpanding(this);
        if (needsReload)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30855_track_types, R.array.Podcast30855_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is one day. When a track-info dialog was showing or pending, 0 is
                // passed instead.
                long maxAgeMillis = (!showingTrackInfo && !hasSavedTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays, so the list appears without waiting for any broadcast.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30855/podcast_playlist_764475_545270_30855";
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Podcast30855_track_files, R.array.Podcast30855_track_titles, R.array.Podcast30855_track_descriptions, R.array.Podcast30855_track_types);
                withTracks.expandMode = Playlist.ExpandMode.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = "com.mivorio.dev545270.app764475.Podcast30855_Episode";
                playlist = withTracks.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start. After recreation, these flags have already been restored
                // from the saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30855_track_types, R.array.Podcast30855_track_files);
            }
            // An expansion started by an earlier instance keeps its spinner. PLAYLIST_EXPANDED or
            // an expand error will hide it.
            if (Podcast30855_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // Kept as the display rotation when the activity was created.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info fetch is cancelled so it cannot report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track-info dialog, built from a layout that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate "getting track info"
     * progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear showingTrackInfo, so a later
                            // onPrepareDialog or recreation does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                final Dialog ad = alertDialogBuilder.create();
                dialog = ad;
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch only while one is
                        // running. After showTrackInfo has cleared trackInfoTask, a cancel does
                        // nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items as the flags say. When refreshNeeded holds, it
     * stores the refresh item and replays any progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction)
        {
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
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = false;
        switch(menuItem.getItemId())
        {
            // The list position is saved before the refresh, so refreshAdapter scrolls back to it
            // when PLAYLIST_EXPANDED arrives. Two analytics events are sent, one with the podcast
            // name as label and one without.
            case R.id.refresh:
            {
                savePosition();
                refreshPlaylist();
                final String eventName = analyticsEventName();
                final String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30855");
                Analytics.trackEvent("Podcast", "Refresh", null);
                result = true;
                break;
            }

            // The menu repeat choices set the mode silently, passing no toast message, and do
            // nothing when there is no playlist.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and adds the current item's uri. Otherwise it describes the playlist's
            // current item. The app-name text is used as a last resort.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = describeItem(item);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                result = true;
                break;
            }

            // Opens the episode screen for the track the service is playing from this list.
            // Without one, a toast is shown and the item still counts as handled.
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (sameList && currentTrack != -1)
                    {
                        final Intent intent = new Intent(this, Podcast30855_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast30855_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                if (!result)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            case R.id.preferences:
            {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            default:
                break;
        }
        // Any item not handled above goes to the superclass.
        if (!result)
        {
            boolean superResult = super.onOptionsItemSelected(menuItem);
            if (superResult)
                result = true;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means a later onCreate or refreshAdapter can scroll back to the
        // same row.
        savePosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section is shown or hidden depending on whether its string is empty, and
     * the saved scroll position is restored. For dialog 3, the fetch starts for trackInfoItem:
     * stream info for live streams, asset metadata for bundled files, and a uri lookup for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled when the dialog is not meant to be showing or its view has not
            // been created.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView tv;
            View line;
            View section;

            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // An empty or null title shows the track_has_no_title text instead.
                String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle 
                        : getString(R.string.track_has_no_title);
                tv.setText(title);
            }

            section = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, its divider line and its text together, so no
            // empty heading is left. The same pattern repeats for album, year, stream info and
            // description.
            if (trackArtist == null || trackArtist.length() <= 0)
            {
                if (section != null)
                    section.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            section = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() <= 0)
            {
                if (section != null)
                    section.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            section = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() <= 0)
            {
                if (section != null)
                    section.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            section = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() <= 0)
            {
                if (section != null)
                    section.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            section = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() <= 0)
            {
                if (section != null)
                    section.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            else
            {
                if (section != null)
                    section.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream)
                {
                    // A stream is queried only when its uri differs from lastBadHtml. Otherwise
                    // the dialog opens at once with the empty info, showing title and description
                    // only.
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Podcast30855_StreamInfoCallback(this, item));
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    MetadataCallback delegate = new Podcast30855_AssetInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(delegate);
                        trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            String assetFile = item.uri;
                            final String audioFolder = playlist.audioFolder;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "audio" and uri "ep1.mp3" open
                            // "audio/ep1.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetFile = audioFolder + "/" + assetFile; 
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // failure runnable is posted to the handler instead of leaving the
                            // progress dialog open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Podcast30855_TrackInfoFailure(this, item));
                            }
                        }
                    }
                    else
                    {
                        final UriTrackInfoTask htmlTrackInfoTask = new UriTrackInfoTask(delegate);
                        trackInfoTask = htmlTrackInfoTask;
                        htmlTrackInfoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // A missing item closes the progress dialog and says so, posted so it runs after
                // the current preparation.
                if (handler != null)
                {
                    handler.post(new Podcast30855_TrackInfoItemMissing(this));
                }
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * goto_current_track is shown only when the service is playing this same list and that list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (sameList && currentTrack != -1)
                {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }
        boolean superResult = super.onPrepareOptionsMenu(menu);
        return superResult;
    }

    /**
     * The request code is the ringtone type passed in requestStoragePermission. The track index
     * comes from pendingRequestTrack, which was stored before the prompt was shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
            {
                // A denial or an empty result does nothing beyond the shared clearing below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable playlists, it refreshes according to the status stored by the manager. After
     * an expansion it expands again. After a save it reloads with a one-day limit. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast30855_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change, until the next
        // onPause clears the flag.
        retainingConfig = true;
        Object superInstance = super.onRetainCustomNonConfigurationInstance();
        return superInstance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view only while the dialog is
        // showing. Otherwise no scroll is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play-mode preference, then binds the audio service and both starts and binds the
     * cache service, unless they are already bound or a bind is pending. It also registers the
     * four receivers that are not yet registered. onStop reverses each step, so every start and
     * stop pair registers and binds only once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            final Intent startIntent = new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started. Play intents sent later start it,
            // so it keeps running after unbinding.
            bindService(startIntent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            final Intent cacheStartIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            // The cache service is started as well as bound, so downloads continue after onStop
            // unbinds. BIND_IMPORTANT raises the binding's priority.
            bindService(cacheStartIntent, cacheServiceConnection, android.content.Context.BIND_AUTO_CREATE | android.content.Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // If the cache service is still bound, the same two cache files are selected again.
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast30855_cache.dat");
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the running sync. It unbinds both services and unregisters all four receivers. The adapter
     * loses its cache service before the cache is saved and the service reference is dropped, so
     * no row draws from a stale service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            final boolean saving = Podcast30855_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
                savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Detached before the cache service reference is cleared, so the adapter cannot reach a
        // disconnected service.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((AudioCacheApi)null);
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart. A null seekBar
        // also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 is ignored, so the previous toolbar colour is kept.
        if (backgroundColor != -1)
            toolbarColor = backgroundColor;
    }

    @Override 
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives both outcomes from SetRingtoneService. Neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
