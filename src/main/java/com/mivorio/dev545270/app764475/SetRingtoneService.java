/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, asset folder and sound
 * type from extras keyed by PREFIX and rejects unusable items. copy() then picks the public folder
 * and MediaStore columns, deletes an earlier row of the same name, and has write() stream the
 * bytes in; only then does the returned uri become the default sound. Each handled outcome ends in
 * report(). From Android Q on, the row is inserted pending and written through its content uri;
 * before Q, the file is written on disk first and the row points at its path.
 */
package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers the copy in the
 * MediaStore and makes it the default sound of that type. It reports the result in a toast and by
 * the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Prefix of the extra keys and broadcast actions; senders and receivers must build the same
   * strings.
   */
  private static final String PREFIX = "com.mivorio.dev545270.app764475.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type means ringtone, and any value other than alarm or notification gets the
    // ringtone label here and the Ringtones folder in copy().
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
        : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    // A null or unsupported item gets the generic not-set message, and a live stream gets its own
    // message; in both cases nothing is copied.
    if (item == null || item.type.isLiveStream() || item.isUnsupported()) {
      report(false, type, item == null || item.isUnsupported()
          ? getString(R.string.ringtone_not_set, typeName)
          : getString(R.string.unable_to_set_live_stream, typeName));
      return;
    }
    // The default is set only after copy() has returned a registered uri, so a failure in copying,
    // the MediaStore or setting the default all end in the not-set report.
    try {
      Uri uri = copy(item, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      report(true, type, getString(R.string.ringtone_set, item.title, typeName));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      report(false, type, getString(R.string.ringtone_not_set, typeName));
    }
  }

  /**
   * Copies the track into the public folder of the sound type and registers it in the
   * MediaStore, replacing an earlier copy of the same name. Returns the copy's content uri.
   */
  private Uri copy(AudioItem item, String folder, int type) throws IOException {
    // The copy keeps the last path segment as its file name: "sounds/bell.mp3" gives "bell.mp3".
    String name = Uri.parse(item.uri).getLastPathSegment();
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    String extension = MimeTypeMap.getFileExtensionFromUrl(name);
    // An extension MimeTypeMap does not know falls back to "audio/" plus the extension, so "xyz"
    // gives "audio/xyz".
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
    // For the three known types, exactly one of these flags is true.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    String selection;
    String[] args;
    File file = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Scoped storage: the MediaStore places the file; it is written through the content uri
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
      // The row stays pending until the bytes are written through the uri; the flag is cleared
      // afterwards.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      // Matching on both name and relative path finds an earlier copy in the same folder only.
      selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      args = new String[] {name, directory + "/"};
    } else {
      File parent = Environment.getExternalStoragePublicDirectory(directory);
      // The public directory is created when missing; if that fails, the IOException leads to the
      // not-set report.
      if (!parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("Cannot create " + parent);
      }
      file = new File(parent, name);
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      selection = MediaStore.MediaColumns.DATA + "=?";
      args = new String[] {file.getAbsolutePath()};
    }
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // An existing row of the same name or path is deleted first, so the insert below does not add
    // a second row for it; a null cursor skips the delete.
    try (Cursor old = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
        selection, args, null)) {
      if (old != null && old.moveToFirst()) {
        getContentResolver().delete(table, selection, args);
      }
    }
    // Before Q, the file is written before the insert, so the new row refers to a file that
    // already holds the data.
    if (file != null) {
      write(item, folder, new FileOutputStream(file));
    }
    Uri uri = getContentResolver().insert(table, values);
    if (uri == null) {
      throw new IOException("Not registered: " + name);
    }
    if (file == null) {
      write(item, folder, getContentResolver().openOutputStream(uri));
      ContentValues done = new ContentValues();
      done.put(MediaStore.MediaColumns.IS_PENDING, 0);
      getContentResolver().update(uri, done, null, null);
    }
    return uri;
  }

  /**
   * The source is an asset (under folder when it is given: "tones" and "bell.mp3" give
   * "tones/bell.mp3"), a local file path, or otherwise a URL; try-with-resources also closes the
   * target passed in.
   */
  private void write(AudioItem item, String folder, OutputStream target) throws IOException {
    try (OutputStream out = target;
        InputStream in = item.isAsset()
            ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
            : item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }

  private void report(boolean success, int type, final String message) {
    // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
      }
    });
    Intent intent = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    // The error message goes out only on failure; on success the extra is null.
    intent.putExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE", success ? null : message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
