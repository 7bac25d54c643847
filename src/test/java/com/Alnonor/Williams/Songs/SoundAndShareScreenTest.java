/*
 * Drives the rows' context menu and the options menu of Audio519005 to set the ringtone,
 * notification and alarm sounds and to share what is playing. Setting a sound may first need the
 * WRITE_SETTINGS app op, asked for by a dialog and the system settings screen. It may then need
 * the storage permission, with an explaining dialog when the system wants one; once both are held,
 * host.run hands SetRingtoneService its intent. Results are read back from the type's default uri
 * through the media store to the copied file, and shares from the ACTION_SEND intent the screen
 * starts.
 */
package com.Alnonor.Williams.Songs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareScreenTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] storage = {WRITE_EXTERNAL_STORAGE};
    private Audio519005 activity;

    @After
    public void close() {
        host.close();
    }

    /** Launches on a device whose shared storage is mounted. */
    private void launch() {
        // Without mounted storage the screen refuses to set a sound with a no-external-storage
        // toast, as the live stream test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.launch().get();
    }

    private void writeSettings(boolean allowed) {
        // ERRORED makes the screen find it may not write settings, so it asks first; ALLOWED lets
        // it go on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system asks the app to explain why it needs storage. */
    private void explain() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    }

    private void select(int group, int position) {
        // The item id is the row position and the group picks the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info; select(4, 1) shares row 1.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.idle();
    }

    /** Presses a button of the latest dialog, showing text. */
    private void answer(int text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /** Grants the screen's storage request. */
    private void grantStorage(int requestCode) {
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        // Granting first makes a permission check agree with the result; 0 in the results array is
        // PERMISSION_GRANTED. run then hands the started service its intent and idles its worker
        // looper.
        activity.onRequestPermissionsResult(requestCode, storage, new int[]{0});
        host.run();
    }

    /** The type's default sound is a copy of the asset in the type's shared folder. */
    private void assertSoundIsTone(int type, String folder) throws Exception {
        try (InputStream asset = app.getAssets().open("tone.wav")) {
            assertSound(type, folder, "tone", asset.readAllBytes());
        }
    }

    /** The type's default sound is a copy of data, named from name, in the type's shared folder. */
    private void assertSound(int type, String folder, String name, byte[] data) throws Exception {
        // getActualDefaultRingtoneUri reads the type's default from the system settings; its DATA
        // column is the path of the copied file.
        try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File copy = new File(cursor.getString(0));
            assertEquals(folder, copy.getParentFile().getName());
            assertTrue(copy.getName().startsWith(name)); // Robolectric's media store numbers every name
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        }
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listening(String label) {
        return app.getString(R.string.listening_to, label);
    }

    /** Before launch: tracks uri|title|type|artist|album|year, none current. */
    private void store(String... tracks) throws Exception {
        Playlist p = new Playlist.PlaylistBuilder(null, null).build();
        for (String track : tracks) {
            // The -1 limit keeps trailing empty fields, so "a|T||||" still splits into six and
            // f[2] through f[5] exist.
            String[] f = track.split("\\|", -1);
            AudioItem item = new AudioItem(f[0], f[1], "", AudioItem.sourceOf(f[2]));
            item.Artist = f[3];
            item.Album = f[4];
            item.Year = f[5];
            p.items.add(item);
        }
        // Written before launch under the name the screen loads its playlist from, so these tracks
        // replace the shipped ones.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio519005_playlist.json", 0))) {
            new Playlist.Store(p).write(out);
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorage() throws Exception {
        writeSettings(false);
        launch();
        select(1, 0);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        writeSettings(true);
        // With the op now allowed, the result for code 50 resumes the same request, which goes on
        // to ask for storage with request code 1.
        activity.onActivityResult(50, 0, null);
        grantStorage(1);

        assertSoundIsTone(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationExplainsStorageAndAlarmIsSetAtOnceWhenHeld() throws Exception {
        launch();
        explain();
        select(2, 0);
        // With a rationale wanted, the notification request explains first and then asks for
        // storage with code 2.
        answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        grantStorage(2);
        assertSoundIsTone(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

        select(3, 0);
        host.run();
        assertSoundIsTone(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void remoteFileBecomesTheAlarmSound() throws Exception {
        byte[] bell = {1, 2, 3, 4};
        // The stored file track's uri points at Host's local server, so the copy holds the served
        // bytes, and its name starts from the URL's file name.
        store(host.serve("/bell.mp3", "audio/mpeg", bell) + "|Bell|file|||");
        launch();
        shadowOf(app).grantPermissions(storage);
        select(3, 0);
        host.run();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "bell", bell);
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyStopASound() {
        launch();
        shadowOf(app).grantPermissions(storage);
        // Row 2 of the shipped list is a live stream, which cannot become a notification sound.
        select(2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone the row's menu drops the ringtone group; group ids are joined in menu
        // order to check the rest.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        var menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            groups += menu.getItem(i).getGroupId();
        }
        assertEquals("6234", groups); // info, notification, alarm, share; no ringtone
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed the alarm is refused, and none of these refusals starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void decliningEitherDialogDropsTheRequest() {
        writeSettings(false);
        launch();
        shadowOf(app).grantPermissions(storage);
        select(1, 0);
        answer(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
        // Declining starts no settings screen, and a later result for code 50 finds no request
        // left to resume.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        writeSettings(true);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).denyPermissions(storage);
        explain();
        select(3, 0);
        answer(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        // Declining the explanation drops the alarm request before storage is even requested, so
        // granting later starts nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(storage);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareFromRowSendsTitleAndUri() {
        launch();
        select(4, 1);
        String uri = app.getResources().getStringArray(R.array.Audio519005_track_files)[1];
        // The shared text is "Example " followed by the row's file uri from the shipped array.
        assertEquals(listening("Example " + uri), shared());
    }

    @Test
    public void shareLabelForms() throws Exception {
        // Each entry tests one label form: the title, then the non-empty artist, album and year in
        // parentheses, joined by commas. A stream also appends its uri, and with no title the uri
        // alone is shared; "a|T||A|B|Y" gives "T (A, B, Y)".
        store("a|T||||", "a|T||A|B|Y", "a|T||A||", "a|T|||B|Y", "a|T|||B|", "a|T||||Y", "http://h/s|T|stream|A||Y", "/x|||||");
        launch();
        String[] labels = {"T", "T (A, B, Y)", "T (A)", "T (B, Y)", "T (B)", "T (Y)", "T (A, Y) http://h/s", "/x"};
        for (int i = 0; i < labels.length; i++) {
            select(4, i);
            assertEquals(listening(labels[i]), shared());
        }
    }

    @Test
    public void shareMenuTakesServiceTrackElseCurrentElseLabel() throws Exception {
        // Port 1 is never served, but Host's media info lets the player open any source, so
        // tapping the row still plays.
        String uri = "http://127.0.0.1:1/r.mp3";
        store(uri + "|Remote|file|R||");
        launch();
        assertEquals(listening(app.getString(R.string.Audio519005_activity_title)), menu(R.id.share));

        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        // While playing, the label comes from the service's track: the title and uri, without the
        // artist.
        assertEquals(listening("Remote " + uri), menu(R.id.share));

        menu(R.id.stop);
        host.run();
        // After stop the share takes the screen's current item, whose label includes its artist R.
        assertEquals(listening("Remote (R) " + uri), menu(R.id.share));
    }

    private String menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        return id == R.id.share ? shared() : null;
    }
}
