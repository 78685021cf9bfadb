/*
 * Shows a splash screen, then opens the login screen. When Config.installed is true it goes
 * straight to login. Otherwise, after 200 ms it starts an animated gif, and 5000 ms after that it
 * opens login. Both delayed steps go through one Handler, whose queue is cleared in onDestroy.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SplashActivity extends BaseActivity {

    ImageView iv_play;
    /**
     * Built on the main thread, so the delayed runnables run there and may touch views such as
     * iv_play.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int bindLayout() {
        // Set while the layout is being chosen, so the splash is drawn full screen from its first
        // frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_splash;
    }

    @Override
    protected void initView(View view) {
        iv_play = $(R.id.iv_play);

    }

    @Override
    protected void initData(Context mContext) {

        // Skips both the gif and the delays.
        if (Config.installed) {
            login();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Glide.with(SplashActivity.this).load(R.drawable.start_page).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_play);
                    // The 5000 ms timer starts only after the gif load is requested, so login
                    // opens about 5.2 s after initData.
                    startLogin();
                }
            },200);

        }

    }

    private void startLogin(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                login();
            }
        }, 5000);
    }

    private void login(){
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes the splash, so Back from the login screen does not return here.
        finish();
    }

    @Override
    protected void viewClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // leaving the splash (Back) drops the pending gif and hand-over to the login screen
        mHandler.removeCallbacksAndMessages(null);
    }


}
