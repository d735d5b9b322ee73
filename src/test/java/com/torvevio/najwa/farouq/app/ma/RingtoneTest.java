/*
 * Tests setting a track as ringtone, notification sound or alarm through the screen's context
 * menu, which hands the work to SetRingtoneService. allow() controls the WRITE_SETTINGS app-op and
 * the storage permission. select() fakes a menu choice, and the tests read the outcome from
 * Settings.System, MediaStore rows, dialogs, permission requests, toasts and broadcasts. From the
 * tests, group 1 targets RINGTONE, group 2 NOTIFICATION_SOUND and group 3 ALARM_ALERT. Each test
 * starts from a freshly launched screen.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio225252 activity;

    @Before
    public void start() {
        activity = Host.start().get();
    }

    /**
     * A denied write-settings app-op is set to MODE_ERRORED, not MODE_IGNORED.
     */
    private void allow(boolean settings, boolean storage) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), settings? AppOpsManager.MODE_ALLOWED: AppOpsManager.MODE_ERRORED);
        grant(STORAGE, storage);
    }

    private void grant(String permission, boolean granted) {
        if (granted) { shadowOf(app).grantPermissions(permission); }
        else { shadowOf(app).denyPermissions(permission); }
    }

    /** The context menu: group = action, item id = track position (0 asset, 1 live, 2 remote). */
    private void select(int group, int position) {
        // The item id carries the row position, and the group carries the action. Idling
        // afterwards runs any dialog or request the choice posts.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowMainLooper().idle();
    }

    /**
     * Presses a button on the most recently shown dialog, so it must follow the select() that
     * opened that dialog.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowMainLooper().idle();
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    private boolean sent(String action) {
        // Compares the full action string, unlike the suffix match in PlaylistTest.
        return Host.broadcasts().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void eachItemSetsItsDefaultFromItsPublicFolder() throws Exception {
        allow(true, true);
        byte[] bell = app.getAssets().open("music/bell.wav").readAllBytes();
        // Port 0 lets the system pick a free loopback port. The handler returns the bell bytes for
        // every path, so the remote row's download can be compared byte for byte.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, bell.length);
            try (OutputStream out = x.getResponseBody()) { out.write(bell); }
        });
        server.start();
        ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getItem(2).pathName
            = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        // Row 2's path now points at the local server. In the loop, i = 0 and 1 use the asset in
        // row 0, and i = 2 (alarm) uses the remote row 2.
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            String name = settings[i];
            select(i + 1, (i == 2)? 2: 0);
            assertTrue(name, Host.until(() -> setting(name) != null, 5000));
            // The setting holds a content URI. Querying it must give a file in the matching public
            // folder, with the bell's exact bytes and the type's flag column set to 1.
            Cursor row = app.getContentResolver().query(Uri.parse(setting(name)),
                new String[] { MediaStore.MediaColumns.DATA, flags[i] }, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
            assertArrayEquals(bell, Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
            row.close();
            assertTrue(setting(name).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
        assertTrue(sent("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_SET"));
        server.stop(0);
    }

    @Test
    public void writeSettingsIsExplainedThenAskedFor() {
        allow(false, true);
        select(1, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        select(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertNull(setting(Settings.System.RINGTONE));

        select(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        allow(true, true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(Host.until(() -> setting(Settings.System.RINGTONE) != null, 5000));
    }

    /** Android's answer to the last permission request, as the system hands it back. */
    private void answer(boolean granted) {
        // The grant is applied before the result, so the activity's check agrees with the result
        // array it receives. The answer is delivered through the last intent started for result.
        grant(STORAGE, granted);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] { granted? PackageManager.PERMISSION_GRANTED: PackageManager.PERMISSION_DENIED }));
    }

    @Test
    public void storagePermissionIsRequestedWithRationaleWhereAsked() {
        allow(true, false);
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        answer(false);
        Host.settle();
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 0);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        answer(true);
        assertTrue(Host.until(() -> setting(Settings.System.NOTIFICATION_SOUND) != null, 5000));
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefused() {
        allow(true, true);
        select(3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
            activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertFalse(sent("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void aLocalFileIsCopiedToo() throws Exception {
        File track = new File(app.getFilesDir(), "own.wav");
        Files.write(track.toPath(), app.getAssets().open("music/bell.wav").readAllBytes());
        // Starts the service directly with a FILE-source item in the app's own files directory,
        // without using the menu, and expects the alarm setting to appear.
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(track.getPath(), "Own", "", AudioItem.Source.FILE))
            .putExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(Host.until(() -> setting(Settings.System.ALARM_ALERT) != null, 5000));
    }
}
