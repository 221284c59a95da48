package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

  private static final String PREFIX = "com.mivorio.dev545270.app764475.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
        : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    if (item == null || item.type.isLiveStream() || item.isUnsupported()) {
      report(false, type, item == null || item.isUnsupported()
          ? getString(R.string.ringtone_not_set, typeName)
          : getString(R.string.unable_to_set_live_stream, typeName));
      return;
    }
    try {
      Uri uri = register(copy(item, folder, type), item, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      report(true, type, getString(R.string.ringtone_set, item.title, typeName));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      report(false, type, getString(R.string.ringtone_not_set, typeName));
    }
  }

  private File copy(AudioItem item, String folder, int type) throws IOException {
    String name = Uri.parse(item.uri).getLastPathSegment();
    File directory = Environment.getExternalStoragePublicDirectory(
        type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create " + directory);
    }
    File file = new File(directory, name);
    try (InputStream in = item.isAsset()
            ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
            : item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
        OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
    return file;
  }

  private Uri register(File file, AudioItem item, int type) throws IOException {
    String path = file.getAbsolutePath();
    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri uri = getContentResolver().insert(table, values);
    if (uri == null) {
      throw new IOException("Not registered: " + path);
    }
    return uri;
  }

  private void report(boolean success, int type, final String message) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
      }
    });
    Intent intent = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    intent.putExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE", success ? null : message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
