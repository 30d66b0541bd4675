/*
 * Binds each Item to a row with a title, a play button and an equalizer animation, and routes
 * taps. The play button plays the file's raw resource through MainActivity's shared MediaPlayer,
 * while a row tap opens a list dialog whose choice goes to setAsDefault. The static playingFile
 * names the file last started. After each change notifyDataSetChanged rebinds every row, so only
 * the row matching playingFile shows the pause icon and running bars, and only while the player is
 * playing. setAsDefault stores the choice in Const and either runs SetTone or starts
 * MainActivity's permission chain, which later reads the same Const values.
 */
package ringtone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.Arrays;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Item> data;
    Context _context;
    MainActivity activity;
    /**
     * File name of the row last started, or null after a stop; compared with each item's fileName
     * during binding.
     */
    public static String playingFile;
    AudioManager audioManager;
    /**
     * Audio focus objects, rebuilt by requestAudioFocus on each play tap on API 26 and later.
     */
    AudioFocusRequest mFocusRequest;
    AudioAttributes mPlaybackAttributes;

    public RecyclerAdapter(MainActivity activity, List<Item> data) {
        _context = activity;
        this.data = data;

        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new Holder(mInflater.inflate(R.layout.recycler_header, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = data.get(position);
        Holder vHolder = (Holder) holder;
        vHolder.header_title.setText(item.displayName);

        // Recycled views may carry another row's playing state, so every row is first reset to
        // stopped, and the match below switches it back.
        vHolder.equalizer.stopBars();
        vHolder.equalizer.setVisibility(View.GONE);
        vHolder.btn_play.setImageResource(R.drawable.ic_play);

        // The player check comes first, so playingFile is only compared while something is
        // playing.
        if (MainActivity.mediaPlayer.isPlaying()) {

            if (playingFile.equals(item.fileName)) {
                vHolder.equalizer.animateBars();
                vHolder.equalizer.setVisibility(View.VISIBLE);
                vHolder.btn_play.setImageResource(R.drawable.ic_pause);
            }
        }

        vHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Menu order matters: the position passed to the click handler indexes this list,
                // and imgid supplies the icon for the same position.
                String[] menu = {_context.getString(R.string.ringtone), _context.getString(R.string.alarm), _context.getString(R.string.notification),_context.getString(R.string.contact) ,_context.getString(R.string.share)};

                Integer[] imgid={R.drawable.ic_ringtone,R.drawable.ic_alarm,R.drawable.ic_notifications,R.drawable.ic_contact,R.drawable.ic_menu_share};

                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(_context, menu, imgid);


                AlertDialog.Builder builder = new AlertDialog.Builder(_context)
                        .setTitle(_context.getString(R.string.setas))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Positions 0 to 2 use RingtoneManager's ringtone, alarm and
                                // notification types; 3 and 4 use the custom contact and share
                                // codes from Const.
                                switch (which) {
                                    case 0:
                                        setAsDefault(item.fileName, item.displayName, RingtoneManager.TYPE_RINGTONE, _context);
                                        break;
                                    case 1:
                                        setAsDefault(item.fileName, item.displayName, RingtoneManager.TYPE_ALARM, _context);
                                        break;
                                    case 2:
                                        setAsDefault(item.fileName, item.displayName, RingtoneManager.TYPE_NOTIFICATION, _context);
                                        break;
                                    case 3:
                                        setAsDefault(item.fileName, item.displayName, Const.TYPE_CONTACT, _context);
                                        break;
                                    case 4:
                                        setAsDefault(item.fileName, item.displayName, Const.TYPE_SHARE, _context);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                builder.show();
            }

        });

        vHolder.btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every play tap, whether it stops or starts, counts toward the interstitial
                // pacing.
                MainActivity.showAdIfLoaded();

                // Tapping the row that is currently playing stops it; any other tap starts this
                // row's file.
                if (MainActivity.mediaPlayer.isPlaying() && playingFile.equals(item.fileName)) {


                    // Clearing the marker means no row matches on the rebind below.
                    playingFile = null;
                    MainActivity.mediaPlayer.stop();
                    vHolder.equalizer.stopBars();

                    vHolder.btn_play.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageResource(R.drawable.ic_play);
                    notifyDataSetChanged();
                } else {

                    playingFile = item.fileName;
                    audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

                    // The previous player is stopped and released rather than reused; a new one is
                    // created for each file.
                    if (MainActivity.mediaPlayer != null) {
                        MainActivity.mediaPlayer.stop();
                        MainActivity.mediaPlayer.reset();
                        MainActivity.mediaPlayer.release();

                    }


                    // The raw resource name is the file name without its extension, e.g. abc.mp3
                    // becomes abc; getIdentifier returns 0 when no such raw resource exists.
                    int soundResourceId = _context.getResources().getIdentifier(playingFile.substring(0,playingFile.lastIndexOf('.')), "raw", _context.getPackageName());

                    // MediaPlayer.create returns an already prepared player, so start can follow
                    // directly.
                    MainActivity.mediaPlayer = MediaPlayer.create(_context, soundResourceId);

                    requestAudioFocus();

                    MainActivity.mediaPlayer.start();
                    ((ImageView) view).setImageResource(R.drawable.ic_pause);

                    // When the clip ends the player is no longer playing, so rebinding turns this
                    // row's icon and bars back to stopped.
                    MainActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            notifyDataSetChanged();
                        }
                    });
                    // Rebinding all rows moves the pause icon and bars from the previously playing
                    // row to this one.
                    notifyDataSetChanged();

                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * List adapter for the set-as dialog that draws a start-side icon beside each text item;
     * images[i] must line up with items[i].
     */
    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        private List<Integer> images;

        public ArrayAdapterWithIcon(Context context, String[] items, Integer[] imgid) {
            // let the adapter handle the data and data changes
            super(context, android.R.layout.select_dialog_item, items);

            // store the images from the resource ids
            this.images = Arrays.asList(imgid);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textview = view.findViewById(android.R.id.text1);

            // On API 17 and later the icon is placed relative to text direction, so it sits on the
            // right in right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textview.setCompoundDrawablesRelativeWithIntrinsicBounds(images.get(position), 0, 0, 0);
            } else {
                textview.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
            }
            // convert 12dp to pixels for padding between the image and the text
            int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            // At a density of 2.0, 12dp becomes a 24-pixel gap between icon and text.
            textview.setCompoundDrawablePadding(dp12);

            return view;

        }

    }


    /**
     * Caches the row's title, full-row click area, play button and equalizer view, looked up by id
     * once per inflated row.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        public TextView header_title;
        public RelativeLayout relativeLayout;
        public ImageView  btn_play;
        EqualizerView equalizer;

        public Holder(View itemView) {
            super(itemView);
            header_title = itemView.findViewById(R.id.header_title);
            relativeLayout = itemView.findViewById(R.id.relativeFull);
            btn_play = itemView.findViewById(R.id.btn_play);
            equalizer =  itemView.findViewById(R.id.equalizer_view);

        }


    }

    /**
     * Stores the choice in Const first, because MainActivity's permission chain resumes from those
     * fields after the user returns from permission prompts or the settings screen. Below API 23
     * SetTone runs at once. From API 23 it runs if the app may write system settings, or if the
     * settings, storage and contacts permissions all report granted; otherwise an indefinite
     * snackbar offers OK, which starts MainActivity.GrantAllPermissions.
     */
    public void setAsDefault(final String selFile, final String selTone, final int selType, final Context context) {
        Const.selFile   = selFile;
        Const.selTone   = selTone;
        Const.selType   = selType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                new  SetTone(selFile, selTone, selType, context).execute("");
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    new  SetTone(selFile, selTone, selType, context).execute("");
                } else {

                    Snackbar.make(MainActivity.mLayout,
                            R.string.permission_msg, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MainActivity.GrantAllPermissions();
                                }
                            })
                            .setActionTextColor(Color.GREEN)
                            .show();

                }
            }

        } else {
            new  SetTone(selFile, selTone, selType, context).execute("");
        }
    }

    /**
     * Asks for media focus using an AudioFocusRequest built from music attributes on API 26 and
     * later, and the stream-based call before that; the focus-change listeners do nothing. Returns
     * true only for AUDIOFOCUS_REQUEST_GRANTED, so a delayed grant, which API 26 and later may
     * give here, also yields false.
     */
    private boolean requestAudioFocus() {
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mFocusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioManager.OnAudioFocusChangeListener() {
                                        public void onAudioFocusChange(int focusChange) {

                                        }
                                    }, new Handler())
                            .build();
            result = audioManager.requestAudioFocus(mFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else
            return false;

    }


}
