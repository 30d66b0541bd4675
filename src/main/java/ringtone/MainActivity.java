/*
 * Hosts the ringtone list: it builds rows from two parallel string arrays and hands them to
 * RecyclerAdapter. Static fields hold the shared MediaPlayer, the preferences, the snackbar anchor
 * and the activity itself, so the adapter and the static helpers can reach them. Setting a tone
 * runs through a permission chain: GrantAllPermissions asks with code 1, and
 * onRequestPermissionsResult moves on to askManageWriteSettings. That step either runs SetTone at
 * once or opens the write-settings screen with code 3, whose result in onActivityResult runs
 * SetTone with the selection stored in Const. Interstitial ads are paced by a shared counter, and
 * the back key goes through a rating prompt instead of closing directly.
 */
package ringtone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * adCount is the number of counted calls needed between interstitials; myLocalCount is the
     * running count, raised by every showAdIfLoaded and showAdIfLoadedAfterSet call.
     */
    public static int adCount=3,myLocalCount;
    /**
     * Parallel resource arrays: index i of displayRingtone labels the raw file named by
     * fileRingtone[i].
     */
    public static String[] displayRingtone,fileRingtone;
    public RecyclerAdapter recycleAdapterRegular;
    RecyclerView mainRecyclerView;
    /**
     * Shared with RecyclerAdapter, which stops, releases and replaces this player whenever another
     * row starts, so read it through this field rather than holding a copy.
     */
    public static MediaPlayer mediaPlayer;
    public static SharedPreferences prefs;
    private AdView mAdView;
    private static InterstitialAd mInterstitialAd;
    /**
     * Anchor view for snackbars raised from static methods and from the adapter.
     */
    public static View mLayout;
    /**
     * Set in onCreate; the static permission helpers use it as their activity and context.
     */
    public static MainActivity MainActivityThis;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mLayout = findViewById(R.id.main_layout);
        MainActivityThis=this;

        init();
        initAd();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and clears the playing marker, so the rebind shows
        // the rows with their play icon.
        mediaPlayer.pause();
        RecyclerAdapter.playingFile = "";
        recycleAdapterRegular.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void init() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // An idle player is created up front so onPause and the adapter's isPlaying checks have an
        // object before any row is tapped.
        mediaPlayer = new MediaPlayer();

        mediaPlayer.stop();

        displayRingtone = getResources().getStringArray(R.array.display_ringtone_list);
        fileRingtone = getResources().getStringArray(R.array.file_ringtone_list);
        this.mainRecyclerView = findViewById(R.id.recyclerViewMain);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mainRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mainRecyclerView.addItemDecoration(dividerItemDecoration);
        List<Item> list = new ArrayList<>();

        // Each label is paired with its file name plus .mp3; for example a file entry abc becomes
        // abc.mp3, and the adapter strips the extension again to find the raw resource abc. The
        // loop is bounded by the label array, so the file array needs at least as many entries.
        for (int i = 0; i < displayRingtone.length; i++) {
            String fileName = fileRingtone[i]+".mp3";
            list.add(new Item(displayRingtone[i], fileName));
        }
        recycleAdapterRegular = new RecyclerAdapter(MainActivity.this, list);
        mainRecyclerView.setAdapter(recycleAdapterRegular);

    }

    public void initAd() {

        mAdView = findViewById(R.id.adHomeView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                // The banner is switched to visible only once an ad has loaded.
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

        });

        // full

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full));

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {

            }

            public void onAdFailedToLoad(int errorCode) {
            }

            public void onAdOpened() {
            }

            public void onAdLeftApplication() {
            }

            public void onAdClosed() {
                // A new ad is requested as soon as one is dismissed, so a later counted call can
                // find one ready.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });

    }

    /**
     * Counts calls and shows the interstitial only when one is loaded and at least adCount calls
     * have been counted since the last show. With adCount 3 and a ready ad, the fourth call shows
     * it (count 3, reset to 0, then raised to 1), and after that every third call does. Calls made
     * while no ad is loaded still raise the count, so the ad shows on the first call after it
     * loads.
     */
    public static void showAdIfLoaded() {
        if (mInterstitialAd.isLoaded()) {
            if (myLocalCount >= adCount) {
                mInterstitialAd.show();
                myLocalCount = 0;
            }
        }
        myLocalCount++;
    }


    /**
     * Shows a loaded interstitial without checking the counter, then restarts the count at 1, so
     * showAdIfLoaded next shows on its third call.
     */
    public static void showAdIfLoadedAfterSet() {

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            myLocalCount = 0;
        }
        myLocalCount++;

    }

    /**
     * NewApi is suppressed for the Settings.System.canWrite call, which exists from API 23.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Code 1 is a contact pick: the chosen contact's id and display name are read from its
        // URI. Const.selUrl is then written as that contact's CUSTOM_RINGTONE through an update on
        // the contacts table filtered by that id.
        if(requestCode==1 && resultCode==RESULT_OK){
            try {
                Cursor cursor =this.getContentResolver().query(intent.getData(),
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                        null, null, null);
                cursor.moveToFirst();

                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                cursor.close();

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, Const.selUrl);

                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                        values, ContactsContract.Contacts._ID + " = " + contactId,
                        null);
                showSnackbar(Const.selTone + " " + getString(R.string.success_contact_ring) + " " + name);
            }catch(Exception e){
                showSnackbar(e.getMessage());
            }
        }else if(requestCode==3) {
                // Code 3 returns from the write-settings screen opened by askManageWriteSettings;
                // if the user allowed writing, the tone stored in Const is applied, otherwise
                // nothing happens.
                if (Settings.System.canWrite(this)) {
                    new  SetTone(Const.selFile, Const.selTone, Const.selType, this).execute("");
                }
            }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which belongs to WRITE_EXTERNAL_STORAGE, the first
        // permission GrantAllPermissions asks for; on grant the chain moves on to the
        // write-settings step.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            askManageWriteSettings();
        } else {
            // Permission request was denied.
            Snackbar.make(MainActivity.mLayout,
                    R.string.permission_msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping OK on the indefinite snackbar repeats the permission request
                            // and restarts the chain.
                            MainActivity.GrantAllPermissions();
                        }
                    })
                    .setActionTextColor(Color.GREEN)
                    .show();

        }
    }

    /**
     * Second step of the tone chain. Without WRITE_SETTINGS it opens the system screen for this
     * package with code 3, and the tone is applied later in onActivityResult. With it, SetTone
     * runs right away using the selection that RecyclerAdapter.setAsDefault stored in Const.
     */
    public static void askManageWriteSettings() {
        if (ContextCompat.checkSelfPermission(MainActivityThis, Manifest.permission.WRITE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED){
            Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + MainActivityThis.getPackageName()));
            MainActivityThis.startActivityForResult(intent,3 );

        } else {
            new  SetTone(Const.selFile, Const.selTone, Const.selType, MainActivityThis).execute("");

        }
    }

    /**
     * Asks for the storage and contact permissions with code 1; the answer arrives in
     * onRequestPermissionsResult. The return value is always false and carries no result.
     */
    public static boolean GrantAllPermissions() {
        ActivityCompat.requestPermissions(MainActivityThis,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},
                1);
            return false;
    }

    void showSnackbar(String text) {
        Snackbar snackbar = Snackbar
                .make(mLayout, text, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }


    @Override
    public void onBackPressed() {
        // Back never calls the superclass; the activity closes only through ratingDialog or the
        // buttons of its dialog.
        ratingDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            Share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void Share() {

        // The message joins the share text, the app name and a store link built from this
        // package's id.
        String share_msg = getResources().getString(R.string.share_text) + " "
                + getResources().getString(R.string.app_name)+"\n\n"+
                "https://play.google.com/store/apps/details?id="
                + getApplicationContext().getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, share_msg);
        startActivity(sendIntent);
    }

    /**
     * Decides between closing and asking for a rating by comparing the stored counter ratingCnt
     * with Const.rateCnt. With rateCnt 2 the counts go: 0 prompts and stores 1; 1 closes and
     * stores 2; 2 prompts and stores 1; so the prompt shows on every other back press. Once a
     * rating was given, or when no network is connected, back just closes.
     */
    public void ratingDialog() {
        boolean ratingGiven = prefs.getBoolean("ratingGiven", false);
        if (ratingGiven || !new ConnectionDetector(this).isConnectingToInternet()) {
            finish();
        }
        else {

            if (prefs.getInt("ratingCnt", 0) != Const.rateCnt && prefs.getInt("ratingCnt", 0) != 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ratingCnt", prefs.getInt("ratingCnt", 0) + 1);
                editor.apply();
                finish();
            }

            else {
                // The activity stays open here; it finishes only when a button of the dialog is
                // pressed.
                dialogBox();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ratingCnt", 1);
                editor.apply();
            }

        }
    }

    public void dialogBox() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(getResources().getString(R.string.rate) + " "
                + getResources().getString(R.string.app_name));
        b.setMessage(getResources().getString(R.string.rate_msg));
        b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                // Marking the rating as given makes every later back press close at once.
                editor.putBoolean("ratingGiven", true);
                editor.apply();

                // The market scheme is tried first; if no app can open it, the same fixed package
                // id is opened through the link prefix in menu_share_link.
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.example.soundapp")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.menu_share_link) + "com.example.soundapp")));

                }
                finish();
            }
        });

        b.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Later closes without setting the flag, so the prompt keeps coming back on the
                // ratingCnt cycle.
                finish();

            }
        });

        b.create().show();
    }

}
