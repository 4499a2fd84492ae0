/*
 * Dialog that plays the single audio file at path. setPath must come before the dialog is shown,
 * because onCreate passes path to player(), which prepares a MediaPlayer. Once prepared, the
 * player sets the seek bar's range to the duration, fills in the name and total time, and starts.
 * A self-rescheduling runnable moves the seek bar each second while playback runs. The button
 * pauses and resumes, releasing the seek bar seeks, and reaching the end or leaving the window
 * stops the player.
 */
package com.lorletro.mysoundrecorder;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletro.fdzpq.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MyDialog extends Dialog {
    public ImageView playerBtn;
    public TextView player_name, player_time_all, player_time;
    public boolean isPlay = false;
    public MediaPlayer mPlayer;
    public String path = "";
    public SeekBar seekBar_player;
    public Handler mHandler = new Handler();
    public Context context;

    public MyDialog(Context context) {
        super(context);
        this.context = context;
    }

    public MyDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Returns this so the call can be chained before show().
     */
    public MyDialog setPath(String path) {
        this.path = path;
        return this;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        playerBtn = (ImageView) findViewById(R.id.playerBtn);
        player_name = (TextView) findViewById(R.id.player_name);
        player_time_all = (TextView) findViewById(R.id.player_time_all);
        player_time = (TextView) findViewById(R.id.player_time);
        seekBar_player = (SeekBar) findViewById(R.id.seekBar_player);
        // The views above must be bound before player() runs, because its prepared listener writes
        // to them.
        player(path);

        /** 播放按钮 */
        playerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                // Pausing does not cancel the runnable; its next run sees isPlaying() false and
                // stops rescheduling itself.
                if (mPlayer.isPlaying()) {
                    playerBtn.setBackgroundResource(R.drawable.ic_player_s);
                    mPlayer.pause();

                } else {
                    playerBtn.setBackgroundResource(R.drawable.ic_player_p);
                    mPlayer.start();
                    // Resuming restarts the progress chain, which ended when playback paused.
                    mHandler.postDelayed(progressBarRunnable, 1);
                }

            }

        });
        // 拖拽
        seekBar_player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer == null) {
                    return;
                }
                // The seek bar's max is the duration in milliseconds, so its progress is a
                // playback position to seek to.
                mPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Example: progress 75000 ms formats as "01:15".
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                // The progress is a span of milliseconds, so it is formatted in UTC, not the
                // device's zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // 定义日期并赋值
                Date dDate = new Date(seekBar.getProgress());
                String reTime = dateFormat.format(dDate);
                player_time.setText("" + reTime);
            }
        });
    }
    public void mydismiss(){
        dismiss();
    }
    @Override
    public void onDetachedFromWindow() {
        // The player is released; nulling it also stops the progress runnable from rescheduling.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        mPlayer = null;
        Log.e("", "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * 实时进度条更新实现
     * */
    private Runnable progressBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the player is null or not playing; the button or onPrepared must
            // post the runnable again to restart it.
            if (mPlayer != null && mPlayer.isPlaying()) {
                seekBar_player.setProgress(mPlayer.getCurrentPosition());
                // Posting again with a 1000 ms delay refreshes the progress about once a second.
                mHandler.postDelayed(progressBarRunnable, 1000);
            }
        }
    };

    private void player(final String path) {
        mPlayer = new MediaPlayer();
        try {
            Log.e("", "path = " + path);
            // Every exception in the catch list below, from this call through prepare(), ends in
            // the same release-and-null path.
            mPlayer.setDataSource(path);
            /** 播放完成 */
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.e("", "setOnCompletionListener!!!");
                    // Dismissing the dialog leads to onDetachedFromWindow, which then releases
                    // this stopped player.
                    mPlayer.stop();
                    mydismiss();

                }
            });
            /** 准备播放 */
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Setting the max in milliseconds lets getCurrentPosition() and seekTo() use
                    // progress values directly.
                    seekBar_player.setMax(mPlayer.getDuration());
                    mHandler.postDelayed(progressBarRunnable, 1);
                    // The name is the file name without its five-character ".3gpp" suffix.
                    String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                    // The duration is a span of milliseconds, so it is formatted in UTC.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // 定义日期并赋值
                    Date dDate = new Date(mPlayer.getDuration());
                    String reTime = dateFormat.format(dDate);
                    player_time_all.setText(""+reTime);

                    // Example: "/sdcard/rec/memo.3gpp" shows as "memo".
                    player_name.setText(""+ name);
                    mPlayer.start();
                }
            });
            mPlayer.prepare();
        } catch (IllegalArgumentException e) {
            // Every failure releases the player and leaves mPlayer null, which the click, seek and
            // detach handlers check for.
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        } catch (SecurityException e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
}
