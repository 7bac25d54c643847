/*
 * Runs SetRingtoneService directly on one FILE item as the ringtone and checks what it reports and
 * changes. Broadcasts are caught with Host.record before the service runs. A readable file must
 * give one set broadcast whose uri is also the system ringtone setting and names a media store row
 * for a same-bytes copy in the shared Ringtones folder. A missing file must give one error
 * broadcast and leave the setting unset.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    /** Runs the service on a FILE item as a ringtone; its broadcasts land in received. */
    private void setSound(String path) {
        // The receiver is registered before the service runs, as its broadcasts are sent while
        // handleIntent runs.
        received = Host.record(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(path, "Tone", "", AudioItem.Source.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the IntentService's work on the test thread, so it has finished when
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so the broadcasts reach received only
        // once it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileBecomesTheDefaultRingtone() throws Exception {
        byte[] data = {1, 2, 3, 4};
        File source = new File(context.getFilesDir(), "tone.mp3");
        Files.write(source.toPath(), data);

        setSound(source.getAbsolutePath());

        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.get(0).getAction());
        String uri = received.get(0).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
        // The uri the service broadcasts is the one written to the system ringtone setting.
        assertEquals(uri, Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        // the setting names the media store entry of a copy in the shared Ringtones folder
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File copy = new File(cursor.getString(0));
            // The DATA column is read as a file path; the copy's parent folder is the shared
            // Ringtones directory.
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            // Robolectric's media store numbers every name
            assertTrue(copy.getName().startsWith("tone") && copy.getName().endsWith(".mp3"));
            // The copy holds the same four bytes as the source file.
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void missingFileBroadcastsError() {
        setSound(new File(context.getFilesDir(), "missing.mp3").getAbsolutePath());

        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, received.get(0).getAction());
        // With the file missing the setting is not written, so it reads null.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }
}
