/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, folder and sound type
 * from the extras, and copyTrack picks the public directory for that type, opens the source,
 * writes it through the media store and returns the store's URI. RingtoneManager then makes that
 * URI the default for the type. Any exception in these steps is caught in one place and turned
 * into the ERROR broadcast carrying its toString, so callers learn of success or failure only
 * through broadcasts.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that copies a track into the public Ringtones, Notifications or Alarms folder,
 * registers the copy with the media store as that kind of sound and makes it the default for
 * that type. It broadcasts RINGTONE_SET when done, or ERROR with the reason when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored silently, and neither broadcast is sent.
        if (intent == null) { return; }
        try {
            AudioItem item = intent.getParcelableExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.AUDIO_FOLDER");
            // Without this extra the track becomes the phone ringtone. Any value other than the
            // three sound types makes copyTrack throw, which ends in the ERROR broadcast.
            int type = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // A track without a path has nothing to copy, so it is reported through the same ERROR
            // broadcast as any other failure.
            if ((item == null) || !item.hasPath()) {
                throw new IOException("No track to set");
            }

            Uri uri = copyTrack(item, folder, type);
            // Runs only after the copy is in place, so a failure here still sends ERROR while the
            // copy stays registered in the media store.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent broadcast = new Intent("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_SET");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(broadcast);
        }
        catch (Exception e) {
            e.printStackTrace();
            Intent broadcast = new Intent("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // toString puts the exception class before its message, so receivers see both.
            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(broadcast);
        }
    }

    /**
     * Registers the track with the media store in the public folder of the type, then copies a
     * bundled asset (folder + "/" + pathName when folder is non-empty), a local file or a web
     * track, read from its URL, into it.
     * From Android 10 (Q) the store names the file and the copy goes through the store; before
     * that the file is written directly and its path registered.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Each sound type maps to its standard public directory. That name is the relative path
        // inside the store on Q and later, and the subdirectory of external storage before Q.
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            throw new IOException("Invalid ringtone type: " + type);
        }

        InputStream in;
        // The source is opened before any media store entry is made, so a source that cannot be
        // opened never leaves an empty entry behind.
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        }
        else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(Uri.parse(item.pathName).getPath());
        }
        else if (item.source == AudioItem.Source.REMOTE) {
            in = new URL(item.pathName).openStream();
        }
        else {
            throw new IOException("Not a bundled, local or web track: " + item.pathName);
        }

        try {
            String name = new File(item.pathName).getName();
            int dot = name.lastIndexOf('.');
            // The extension is lower-cased before the lookup. A name without a dot, or an
            // extension the map does not know, leaves MIME_TYPE unset.
            String mimeType = (dot >= 0)?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()):
                null
            ;
            ContentValues values = new ContentValues();
            // A missing or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0))? item.title: name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one of the three flags is true, and it matches the directory chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            // On Q and later the public directories cannot be written by path, so the store
            // creates the file from DISPLAY_NAME and RELATIVE_PATH and hands back a stream to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                out = resolver.openOutputStream(uri);
            }
            else {
                // Before Q the file is written by its path, and an existing file of the same name
                // is overwritten by the FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the store does not register the path, the file URI becomes the ringtone
                // instead, so the copy still goes ahead.
                if (uri == null) {
                    uri = Uri.fromFile(file);
                }
                out = new FileOutputStream(file);
            }
            // The output is closed in this finally and the input in the outer one, so both streams
            // close whichever step throws.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
            // On Q and later this is always the content URI the store made. Before Q it is the
            // store's URI or, failing that, the file URI.
            return uri;
        }
        finally {
            in.close();
        }
    }
}
