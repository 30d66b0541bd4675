/*
 * Copies a bundled raw audio resource into an app-named folder on external storage off the UI
 * thread, then registers it in the media store and applies it on the UI thread. The background
 * step sets savedFile, and onPostExecute reads it. The string result "Success" or "fail" is the
 * only signal passed between the two steps. Depending on mediaType, the media entry becomes the
 * default ringtone, notification or alarm sound, goes to a contact picker, or is offered through a
 * share chooser. Feedback and ads go through static members of MainActivity.
 */
package ringtone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The varargs passed to execute are never read; all inputs come through the constructor.
 */
public class SetTone extends AsyncTask<String, String, String> {
    /**
     * fileName must contain a dot, because the raw resource name is the part before the last one;
     * for example, "bell.mp3" resolves to raw/bell.
     */
    String fileName, displayName;
    /**
     * Assigned in doInBackground and used later for the media store path and size.
     */
    File savedFile;
    /**
     * Either a RingtoneManager type or one of the Const contact or share values.
     */
    int mediaType;
    Context _context;

    public SetTone(String fileName, String displayName, int mediaType, Context context) {
        this.fileName = fileName;
        this.displayName = displayName;
        this.mediaType = mediaType;
        this._context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The folder name is the app label, placed under the external storage root.
            File newFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + _context.getResources().getString(R.string.app_name));
            // The result is ignored, so a folder that already exists is simply reused.
            newFile.mkdir();
            savedFile = new File(newFile, fileName);// generate new file path
            // An existing copy is kept as is, so the copy and the media store steps are skipped
            // for that file.
            if (savedFile.exists())
                return "Success";

            AssetFileDescriptor fd = null;
            try {
                fd = _context.getContentResolver().openAssetFileDescriptor(
                        Uri.parse("android.resource://" + _context.getPackageName() + "/raw/" + fileName.substring(0, fileName.lastIndexOf('.'))), "r");
            } catch (FileNotFoundException ignored) {
                return "fail";
            }

            FileInputStream fis = fd.createInputStream();
            FileOutputStream fos = new FileOutputStream(savedFile);
            // Copies in 1 KB chunks until read reports end of stream as -1; a read of 0 also stops
            // the loop.
            byte[] buf = new byte[1024]; // 1k buffer
            int n;
            while ((n = fis.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
            fis.close();
            fos.close();
            return "Success";
        } catch (IOException e) {
            return "fail";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A "fail" result ends here silently, with no message and no ad.
        if (result.equals("Success")) {
            ContentResolver mCr = _context.getContentResolver();
            final ContentValues mValues = new ContentValues();
            Uri uri;

            // Only the three RingtoneManager types set the flags and show a message; the contact
            // and share values set no type flags.
            switch (mediaType) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    mValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    mValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    mValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    showSnackbar(displayName + _context.getString(R.string.info_set_notification));
                    break;

                case RingtoneManager.TYPE_RINGTONE:
                    mValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    mValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    mValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    showSnackbar(displayName + _context.getString(R.string.info_set_ringtone));
                    break;

                case RingtoneManager.TYPE_ALARM:
                    mValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    mValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                    mValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    showSnackbar(displayName + _context.getString(R.string.info_set_alaram));
                    break;
            }

            mValues.put(MediaStore.Audio.Media.IS_MUSIC, true);
            mValues.put(MediaStore.Audio.Media.ARTIST, _context.getString(R.string.app_name));
            mValues.put(MediaStore.Audio.Media.DATA, savedFile.getAbsolutePath());
            mValues.put(MediaStore.Audio.Media.TITLE, displayName);
            mValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
            mValues.put(MediaStore.Audio.Media.SIZE, savedFile.length());
            // Picks the internal or external audio table based on where the file path lies.
            uri = MediaStore.Audio.Media.getContentUriForPath(savedFile.getAbsolutePath());

            // Looks up a row with the same file path, so repeated runs update that row instead of
            // inserting a duplicate.
            Cursor cursor = mCr.query(uri, new String[]{
                            MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=?", new String[]{savedFile.getAbsolutePath()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long newID = cursor.getLong(0);
                try {
                    // If the update fails, the error is ignored and the existing row id is still
                    // used below.
                    mCr.update(uri, mValues, MediaStore.Audio.Media.DATA + "=?", new String[]{savedFile.getAbsolutePath()});
                } catch (Exception ignored) {
                }
                // Turns the table URI into the row URI, for example .../media/42.
                uri = ContentUris.withAppendedId(uri, newID);
                cursor.close();
            } else {
                // insert can return null, and then nothing is applied below.
                uri = mCr.insert(uri, mValues);
            }

            if (uri != null) {
                if (mediaType == Const.TYPE_CONTACT) {
                    try {
                        // The URI is held in a static field while the contact picker runs with
                        // request code 1; the cast requires the context to be a MainActivity.
                        Const.selUrl = uri.toString();
                        ((MainActivity) _context).startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
                    } catch (Throwable ignored) {
                    }
                } else if (mediaType == Const.TYPE_SHARE) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("audio/mp3");
                    // Lets the receiving app read the media URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    MainActivity.MainActivityThis.startActivity(Intent.createChooser(share, "Share audio file"));
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(_context, mediaType, uri);
                }
            }

            // Runs after every successful copy, even when uri ended up null.
            MainActivity.showAdIfLoadedAfterSet();
        }
    }

    private void showSnackbar(String msg) {
        // Anchored to MainActivity's static layout rather than to _context.
        Snackbar snackBar = Snackbar.make(MainActivity.mLayout, msg, Snackbar.LENGTH_SHORT);
        snackBar.show();
    }
}
