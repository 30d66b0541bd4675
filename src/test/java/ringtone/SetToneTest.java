/*
 * Robolectric tests of the action list that opens when row 1 (Soft Chime) is clicked, whose five
 * items set the tone as ringtone, alarm or notification, give it to a contact, or share it.
 * start() makes AsyncTask work run on the calling thread, so copying and inserting happen during
 * the click, and results posted back wait for the main looper to idle. The tests check the
 * MediaStore inserts recorded by the shadow content resolver, the defaults stored in
 * RingtoneManager, contact updates, started intents and the Snackbar text. inserted(n) rebuilds
 * the uri that the app received for its n-th insert, and the tests compare the app's stored values
 * against it.
 */
package ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetToneTest {
    private MainActivity activity;
    private ShadowContentResolver resolver;
    private File saved;

    @Before
    public void start() {
        // Runnable::run makes the background step synchronous; the setAs and snackbar helpers then
        // idle the main looper so that posted results are applied.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = shadowOf(activity.getContentResolver());
        // The file in the Ringtones folder of external storage where the app is expected to copy
        // the soft_chime raw resource.
        saved = new File(Environment.getExternalStorageDirectory(), "Ringtones/soft_chime.mp3");
    }

    private void setAs(int item) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewMain);
        // A click on the row body at position 1 opens the action list; the tests use items 0 to 4
        // for ringtone, alarm, notification, contact and share.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relativeFull).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the Snackbar is shown; snackbar_text is the design
        // library's id for its message view.
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private void denyWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; the tests use
        // MODE_ERRORED to make the app ask for permission and MODE_ALLOWED to let it go ahead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The MediaStore uri that the n-th insert of this test got. */
    private String inserted(int n) {
        // For example, n = 2 takes the second recorded insert's table uri and appends "/2".
        return resolver.getInsertStatements().get(n - 1).getUri() + "/" + n;
    }

    private Uri defaultOf(int type) {
        // Reads back the default the app stored for that type, or null when none was set.
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void setsTheToneAsRingtoneAlarmAndNotification() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
        String[] infos = {activity.getString(R.string.info_set_ringtone), activity.getString(R.string.info_set_alaram),
                activity.getString(R.string.info_set_notification)};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION};
        // The types, infos and flags arrays line up by index with items 0 to 2; each pass adds one
        // insert, so get(item) and inserted(item + 1) refer to the same row.
        for (int item = 0; item < 3; item++) {
            setAs(item);
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(item);
            // getContentUriForPath picks the MediaStore audio table that matches the file's
            // location.
            assertEquals(MediaStore.Audio.Media.getContentUriForPath(saved.getAbsolutePath()), insert.getUri());
            assertEquals(saved.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Audio.Media.DATA));
            assertTrue(insert.getContentValues().getAsBoolean(flags[item]));
            assertEquals(inserted(item + 1), defaultOf(types[item]).toString());
            // The message is the tone title followed directly by the info string, with no space
            // added.
            assertEquals("Soft Chime" + infos[item], snackbar());
        }
        // After three sets, the saved file must still hold exactly the bytes of the raw resource.
        try (InputStream raw = activity.getResources().openRawResource(R.raw.soft_chime)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void aToneAlreadyCopiedIsSetAsItIs() throws Exception {
        saved.getParentFile().mkdirs();
        // A file of three bytes that already exists must be left untouched, yet the tone is still
        // inserted and made the default ringtone.
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        setAs(0);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        assertEquals(inserted(1), defaultOf(RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void aToneThatResRawLacksSetsNothing() {
        // Calls the adapter's setAsDefault directly with a file name that res/raw lacks; the app
        // must make no insert, set no default and write no file.
        activity.recycleAdapterRegular.setAsDefault("missing.mp3", "Missing", RingtoneManager.TYPE_RINGTONE, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(saved.getParentFile(), "missing.mp3").exists());
    }

    @Test
    public void setsTheToneAsAContactsRingtone() {
        setAs(3);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        // A single row with id 7 and name Ann is returned for the picked uri, which ends in 7.
        contact.setResults(new Object[][]{{"7", "Ann"}});
        Uri picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        resolver.setCursor(picked, contact);
        // receiveResult delivers the pick result to the activity's onActivityResult.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        // The contact's id read from the cursor builds the where clause, here "_id = 7".
        assertEquals(ContactsContract.Contacts._ID + " = 7", update.getWhere());
        ContentValues values = update.getContentValues();
        // CUSTOM_RINGTONE receives the uri of the tone's first insert.
        assertEquals(inserted(1), values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        // The expected message is the title, a space, success_contact_ring, a space and the
        // contact's name.
        assertEquals("Soft Chime " + activity.getString(R.string.success_contact_ring) + " Ann", snackbar());
    }

    @Test
    public void aContactThatCannotBeReadShowsTheFailure() {
        setAs(3);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8");
        // The cursor has columns but no rows, so the picked contact cannot be read; the app must
        // make no update and show a non-empty message without the success text.
        RoboCursor gone = new RoboCursor();
        gone.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        resolver.setCursor(picked, gone);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(resolver.getUpdateStatements().isEmpty());
        String failure = snackbar();
        assertFalse(failure.isEmpty() || failure.contains(activity.getString(R.string.success_contact_ring)));
    }

    @Test
    public void sharesTheTone() {
        setAs(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, whose EXTRA_STREAM is the
        // inserted MediaStore uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(inserted(1), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void asksForThePermissionsThenSetsTheTone() {
        denyWriteSettings(AppOpsManager.MODE_ERRORED);
        setAs(0);
        // Without write-settings access, the app shows permission_msg with an action instead of
        // setting the tone.
        assertEquals(activity.getString(R.string.permission_msg), snackbar());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The Snackbar action requests these three permissions in this order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS), Arrays.asList(asked));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Request code 1 with all three granted makes the activity open the system write-settings
        // screen for this package.
        activity.onRequestPermissionsResult(1, asked, granted);
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertEquals("package:" + activity.getPackageName(), writeSettings.getDataString());

        denyWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED, but the mode was switched to allowed beforehand, and the
        // ringtone still gets set.
        shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inserted(1), defaultOf(RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void deniedPermissionsAskAgain() {
        denyWriteSettings(AppOpsManager.MODE_ERRORED);
        setAs(0);
        // A denied result must leave MediaStore untouched and show the permission message again.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertEquals(activity.getString(R.string.permission_msg), snackbar());
    }
}
