package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound (RingtoneManager types 1, 2 and
 * 4). The audio is copied to the matching public folder, since the media store and the sound
 * settings only know files, then registered and set as the default. The outcome is sent as a
 * local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static String Prefix = "com.velsafen.tafsir.coran.SetRingtoneService.";

    private static String ExtraAudioItem = Prefix + "AUDIO_ITEM";
    private static String ExtraAudioFolder = Prefix + "AUDIO_FOLDER";
    private static String ExtraRingtoneType = Prefix + "RINGTONE_TYPE";
    private static String ExtraMessage = Prefix + "MESSAGE";

    private static String BroadcastRingtoneSet = Prefix + "RINGTONE_SET";
    private static String BroadcastError = Prefix + "ERROR";

    private LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(ExtraAudioItem);
        String folder = intent.getStringExtra(ExtraAudioFolder);
        int type = intent.getIntExtra(ExtraRingtoneType, RingtoneManager.TYPE_RINGTONE);

        // Each type has its own public folder and its own media store flag.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if(type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if(type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }

        try
        {
            File file = copyAudio(item, folder, Environment.getExternalStoragePublicDirectory(directory));
            Uri uri = register(file, item.title, flag);
            if(uri == null)
                throw new IOException("The media store did not register " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BroadcastRingtoneSet, null);
        }
        catch(IOException ex)
        {
            broadcast(BroadcastError, ex.getMessage());
        }
    }

    /**
     * A bundled track is read from the assets under the playlist's folder, any other from its
     * address. The copy keeps the source's file name.
     */
    private File copyAudio(AudioItem item, String folder, File directory) throws IOException
    {
        String fileName;
        InputStream in;
        if(item.isAsset())
        {
            fileName = item.uri;
            in = getAssets().open(folder + "/" + item.uri);
        }
        else
        {
            fileName = Uri.parse(item.uri).getLastPathSegment();
            in = new URL(item.uri).openConnection().getInputStream();
        }

        directory.mkdirs();
        File file = new File(directory, fileName);
        try(InputStream source = in; OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = source.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        return file;
    }

    /**
     * The copy always lies on external storage, hence the external volume. A row left by an
     * earlier copy of the same file is removed first, because the media store holds one row per
     * path and would refuse the insert.
     */
    private Uri register(File file, String title, String flag)
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void broadcast(String action, String message)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(message != null)
            intent.putExtra(ExtraMessage, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
