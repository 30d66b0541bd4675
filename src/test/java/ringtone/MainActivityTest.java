/*
 * Robolectric tests drive MainActivity's tone list, its preview playback, the rating dialog shown
 * on Back and the share menu item. Before each test, start() builds and resumes a fresh activity
 * after ShadowMediaPlayer has been told how to answer every audio source. The row, tapPlay and
 * icon helpers advance the paused main looper before reading a list row, so updates that the
 * adapter posts are visible. Tests inspect playback through the activity's static mediaPlayer
 * field. backShowsRateDialog relaunches the screen for each Back press, so only state that
 * outlives one activity carries from one press to the next.
 */
package ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The web form of the store link; both the share text and the fallback used when no store app
     * is installed must match it exactly.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.example.soundapp";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // ShadowMediaPlayer must be given a MediaInfo for any data source it is handed; this
        // provider answers every source with a 60000 ms track and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() runs create, start, postCreate, resume and visible, so the list is attached
        // before the first idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Moves the paused main looper clock forward 20 ms, so work posted with a short delay has
        // run before a view holder is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = activity.findViewById(R.id.recyclerViewMain);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers may only ask for rows that fit on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapPlay(int position) {
        row(position).findViewById(R.id.btn_play).performClick();
    }

    private int icon(int position) {
        ImageView play = row(position).findViewById(R.id.btn_play);
        // getCreatedFromResId is the drawable resource the icon was inflated from, which lets the
        // tests tell the play icon from the pause icon.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsEveryToneInOrder() {
        String[] names = activity.getResources().getStringArray(R.array.display_ringtone_list);
        RecyclerView list = activity.findViewById(R.id.recyclerViewMain);
        // The adapter must hold exactly one row per entry of the display_ringtone_list array, and
        // the loop then checks that each title appears at its own position.
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.header_title)).getText().toString());
        }
    }

    @Test
    public void playTapPlaysThatToneAndSecondTapStopsIt() {
        tapPlay(1);
        // The player is captured after the first tap, so the second tap is checked against that
        // same instance.
        MediaPlayer player = MainActivity.mediaPlayer;
        assertTrue(player.isPlaying());
        // Position 1 must play the raw resource soft_chime.
        assertEquals(R.raw.soft_chime, shadowOf(player).getSourceResId());
        assertEquals(R.drawable.ic_pause, icon(1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.equalizer_view).getVisibility());
        // Rows that were not tapped keep the play icon while another row plays.
        assertEquals(R.drawable.ic_play, icon(0));

        tapPlay(1);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play, icon(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.equalizer_view).getVisibility());
    }

    @Test
    public void newToneStopsThePlayingOne() {
        tapPlay(0);
        MediaPlayer first = MainActivity.mediaPlayer;
        tapPlay(2);
        // State END means the first player was released, not just paused, and the next line shows
        // that position 2 got a new player for classic_ring.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.classic_ring, shadowOf(MainActivity.mediaPlayer).getSourceResId());
        assertEquals(R.drawable.ic_play, icon(0));
        assertEquals(R.drawable.ic_pause, icon(2));
    }

    @Test
    public void leavingTheScreenPausesThePreview() {
        tapPlay(0);
        // controller.pause() runs onPause while a preview is playing; the player must then be
        // PAUSED and the row must show the play icon again.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MainActivity.mediaPlayer).getState());
        assertEquals(R.drawable.ic_play, icon(0));
    }

    /** Presses Back on a newly started screen and answers the rate dialog with the given button, if it shows. */
    private boolean backShowsRateDialog(int button) {
        // Each call builds a new activity, so a Back press never meets a dialog left open by an
        // earlier press in the same test.
        start();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clears the latest dialog, so that a later call which shows no dialog does not pick up
        // this one.
        ShadowDialog.reset();
        // A missing or hidden dialog means Back must have finished the activity straight away.
        if (dialog == null || !dialog.isShowing()) {
            assertTrue(activity.isFinishing());
            return false;
        }
        // alertTitle is the appcompat id of the title view inside an AlertDialog.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Rate " + activity.getString(R.string.app_name), title.getText().toString());
        // Either button has to close the dialog and finish the activity.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return true;
    }

    @Test
    public void backAsksForARatingAndOkOpensTheStorePage() {
        assertTrue(backShowsRateDialog(DialogInterface.BUTTON_POSITIVE));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK first tries the market: scheme for the same package id; the last line checks that
        // after OK, later Back presses close without asking again.
        assertEquals("market://details?id=com.example.soundapp", store.getDataString());
        assertFalse(backShowsRateDialog(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void storePageFallsBackToTheWebLinkWithoutAStoreApp() {
        // With checkActivities on, starting an intent that no registered activity resolves throws,
        // so the market: intent fails and only the registered web intent can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertTrue(backShowsRateDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterClosesAndTheCountDecidesWhenToAskAgain() {
        // Answering Later each time gives the pattern shown, skipped, shown on three launches, and
        // Later never starts another activity.
        assertTrue(backShowsRateDialog(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(backShowsRateDialog(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(backShowsRateDialog(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesAtOnceWhenOffline() {
        // Removing every network makes the device report offline, so Back must finish at once
        // without a dialog.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertFalse(backShowsRateDialog(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void shareMenuSendsTheAppsStoreLink() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.menu_share);
        assertEquals(activity.getString(R.string.share), share.getTitle().toString());
        activity.onOptionsItemSelected(share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The expected text is share_text, a space, app_name, a blank line and then the web store
        // link.
        assertEquals(activity.getString(R.string.share_text) + " " + activity.getString(R.string.app_name) + "\n\n" + STORE_PAGE,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
