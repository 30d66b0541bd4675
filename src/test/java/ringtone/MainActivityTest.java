package ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = activity.findViewById(R.id.recyclerViewMain);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapPlay(int position) {
        row(position).findViewById(R.id.btn_play).performClick();
    }

    private int icon(int position) {
        ImageView play = row(position).findViewById(R.id.btn_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsEveryToneInOrder() {
        String[] names = activity.getResources().getStringArray(R.array.display_ringtone_list);
        RecyclerView list = activity.findViewById(R.id.recyclerViewMain);
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.header_title)).getText().toString());
        }
    }

    @Test
    public void playTapPlaysThatToneAndSecondTapStopsIt() {
        tapPlay(1);
        MediaPlayer player = MainActivity.mediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(R.raw.soft_chime, shadowOf(player).getSourceResId());
        assertEquals(R.drawable.ic_pause, icon(1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.equalizer_view).getVisibility());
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
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.classic_ring, shadowOf(MainActivity.mediaPlayer).getSourceResId());
        assertEquals(R.drawable.ic_play, icon(0));
        assertEquals(R.drawable.ic_pause, icon(2));
    }

    @Test
    public void leavingTheScreenPausesThePreview() {
        tapPlay(0);
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MainActivity.mediaPlayer).getState());
        assertEquals(R.drawable.ic_play, icon(0));
    }
}
