/*
 * Shows four toggles for message sound, light, notification and vibration, each starting from its
 * value in MessageSettings. Every change writes the new value into MessageSettings and then saves
 * all message settings together. Turning sound on or off also sets up or releases
 * SoundNotification.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.config.MessageSettings;
import com.fenviro.teacher.net.notifications.SoundNotification;
import com.fenviro.teacher.ui.CustomTitle;

public class MsgSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton sw_msg_sound,sw_msg_light,sw_msg_notify,sw_msg_vibrate;

    @Override
    protected int bindLayout() {
        return R.layout.activity_msg_setting;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this)
                .addBack()
                .setTitle("消息设置");

        sw_msg_sound = (ToggleButton) $(R.id.sw_msg_sound);
        sw_msg_light = (ToggleButton) $(R.id.sw_msg_light);
        sw_msg_notify = (ToggleButton) $(R.id.sw_msg_notify);
        sw_msg_vibrate = (ToggleButton) $(R.id.sw_msg_vibrate);

        // Checked states are restored before the listeners are attached, so setting them here
        // triggers no save.
        sw_msg_sound.setChecked(MessageSettings.isMessageSound);
        sw_msg_light.setChecked(MessageSettings.isMessageLight);
        sw_msg_notify.setChecked(MessageSettings.isMessageNotify);
        sw_msg_vibrate.setChecked(MessageSettings.isMessageVibrate);

        sw_msg_sound.setOnCheckedChangeListener(this);
        sw_msg_light.setOnCheckedChangeListener(this);
        sw_msg_notify.setOnCheckedChangeListener(this);
        sw_msg_vibrate.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData(Context mContext) {

    }

    @Override
    protected void viewClick(View v) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.sw_msg_sound:
                MessageSettings.isMessageSound = isChecked;
                // Sound is the only switch with an effect beyond its flag; init is given the
                // application context rather than this activity.
                if(isChecked)
                    SoundNotification.init(MyApp.getContext());
                else
                    SoundNotification.release();
                break;
            case R.id.sw_msg_light:
                MessageSettings.isMessageLight = isChecked;
                break;
            case R.id.sw_msg_notify:
                MessageSettings.isMessageNotify = isChecked;
                break;
            case R.id.sw_msg_vibrate:
                MessageSettings.isMessageVibrate = isChecked;
                break;
        }
        // Runs after every toggle, including one with an id not listed above, so each change is
        // stored on its own.
        MessageSettings.saveMessageSettings();
    }
}
