/*
 * Covers the path from the screen's context menu to SetRingtoneService, and the service's own
 * work. setUp grants write-settings and storage access and stores the action of each RINGTONE_SET
 * or ERROR local broadcast in lastBroadcast; tests withdraw these grants case by case. select
 * sends a menu item whose group picks the sound kind and whose id picks the track, while clickOk
 * and answer stand in for the user in dialogs and in the permission request. start sends the
 * service intent directly, and registered checks the MediaStore insert against the new default
 * sound.
 */
package com.velsafen.tafsir.coran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
    /**
     * The service's action names and extra keys all share this prefix.
     */
    private static final String PREFIX = "com.velsafen.tafsir.coran.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = AppHost.application();
    /**
     * start() sets this back to null before each run, so a value left from an earlier run cannot
     * satisfy an assertion.
     */
    private String lastBroadcast;

    /** The user's part: write-settings access and the storage permission. */
    @Before
    public void setUp()
    {
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so it hears only broadcasts sent through that
        // manager in this process.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                lastBroadcast = intent.getAction();
            }
        }, filter);
    }

    @Test
    public void menuItemsGoThroughWriteSettingsAndStoragePermissionToTheService()
    {
        Audio53640 screen = AppHost.open();

        // Ringtone without write access: OK opens the settings screen, which grants it (code 50);
        // the storage request that follows is denied, so nothing starts.
        setCanWrite(false);
        // Storage is denied here so that the request which follows the settings screen is refused.
        shadowOf(app).denyPermissions(STORAGE);
        select(screen, 1, 0);
        clickOk();
        // The write-settings screen is started for a result; taking it from the queue also leaves
        // the storage request as the next one.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Access is granted before the result arrives, as the settings screen would have done, so
        // the screen goes on to the storage request.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request carries code 1, the same number as the ringtone menu group.
        answer(screen, 1, false);
        assertNull(shadowOf(app).getNextStartedService());

        // Alarm when an explanation is due: OK on the rationale leads to the request, granted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Storage is still denied from the first case, and a rationale is due, so group 3 (alarm)
        // first shows the explanation dialog.
        select(screen, 3, 1);
        clickOk();
        answer(screen, 3, true);
        // Track index 1 is track_2.ogg, and the alarm group starts the service with ringtone type
        // 4.
        assertStarted(4, "track_2.ogg");

        // Notification sound with both granted starts at once, and the service sets it.
        select(screen, 2, 0);
        // Pumping lets the started service run, which sends the broadcast checked next.
        AppHost.pump();
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast);
        // The notification default (type 2) now points to the inserted row flagged as a
        // notification.
        assertTrue(registered(2).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void serviceCopiesRegistersAndSetsTheDefaultSound() throws Exception
    {
        AppHost.open();
        // A bundled track becomes the notification sound.
        start(new AudioItem("track_1.ogg", "First bundled track", null, AudioItem.Type.FILE), 2);
        // The copy lands in the public Notifications directory under the asset's file name, with
        // the same bytes as the asset in src/main/assets/Audio53640.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track_1.ogg");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio53640/track_1.ogg")), Files.readAllBytes(copy.toPath()));
        ContentValues values = registered(2);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("First bundled track", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast);

        // A remote file, served on the loopback address, becomes the alarm sound.
        byte[] body = "remote audio bytes".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler announces the exact body length, writes the body and closes the exchange.
        server.createContext("/lectures/remote_track.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // start pumps the service inside the try, so the download completes before finally
            // stops the server.
            start(new AudioItem(address + "/lectures/remote_track.mp3", "Remote track", null, AudioItem.Type.FILE), 4);
        }
        finally
        {
            server.stop(0);
        }
        // The file name is the last segment of the URL path, saved under Alarms for type 4.
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote_track.mp3");
        assertArrayEquals(body, Files.readAllBytes(alarm.toPath()));
        assertTrue(registered(4).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast);

        // An unreadable source sets nothing.
        start(new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.FILE), 1);
        // A source that cannot be read ends in ERROR, and the ringtone default (type 1) stays
        // null.
        assertEquals(PREFIX + "ERROR", lastBroadcast);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 1));
    }

    @Test
    public void screenRefusesWhatCannotBecomeASound()
    {
        Audio53640 screen = AppHost.open();

        // Track 3 is the live stream; group 2 refuses it with a toast naming the notification
        // sound.
        select(screen, 2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone group is refused with the Wi-Fi message.
        shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the alarm group is refused with a message naming the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(screen, 3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Settings.System.canWrite answers from the WRITE_SETTINGS app op, which the settings screen sets. */
    private void setCanWrite(boolean allowed)
    {
        // MODE_ERRORED stands for the denied state; the mode is set for this process's uid and
        // package.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A context menu item as the screen builds it: the group is the action, the id the track. */
    private static void select(Audio53640 screen, int group, int track)
    {
        // The RoboMenuItem constructor argument becomes the item id, that is, the track index.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Idling the main looper runs whatever the screen posted, such as a dialog or a started
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk()
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before the test checks what follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's answer to the storage request (of the expected code), as the system returns it. */
    private void answer(Audio53640 screen, int requestCode, boolean grant)
    {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Failing on a different request code catches the screen asking for the wrong permission
        // flow.
        assertEquals(requestCode, request.requestCode);
        if(grant)
            shadowOf(app).grantPermissions(STORAGE);
        // The results array uses 0 for PERMISSION_GRANTED and -1 for PERMISSION_DENIED;
        // grantPermissions above keeps the shadow in step with a grant.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1});
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(int type, String uri)
    {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The default of 0 matches no ringtone type in these tests, so an absent extra fails the
        // check.
        assertEquals(type, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals(uri, ((AudioItem)intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
        assertEquals("Audio53640", intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
    }

    private void start(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio53640");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        lastBroadcast = null;
        app.startService(intent);
        AppHost.pump();
    }

    /** The last row registered: one of the audio table, and the type's default now. */
    private ContentValues registered(int type)
    {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is the one the most recent service run made.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // String.valueOf turns a null default into "null", so an unset default fails the check
        // below with that text as its message.
        String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The default must be a row under the audio table, such as the table URI followed by "/"
        // and the new id.
        assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
        return insert.getContentValues();
    }
}
