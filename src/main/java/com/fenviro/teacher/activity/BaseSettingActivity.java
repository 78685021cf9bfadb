package com.fenviro.teacher.activity;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.ui.QuickWindow;

/**
 * 基础功能设置
 */

public class BaseSettingActivity extends BaseActivity implements View.OnClickListener, ToggleButton.OnCheckedChangeListener {

    private ToggleButton sw_hide_navigation;
    private ToggleButton sw_show_lock_window;
    private ToggleButton sw_show_battery;

    @Override
    protected int bindLayout() {
        return R.layout.activity_base_setting;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setTitle("界面设置");

        sw_hide_navigation = $(R.id.sw_hide_navigation);
        sw_show_lock_window = $(R.id.sw_show_lock_window);
        sw_show_battery = $(R.id.sw_show_battery);
    }

    @Override
    protected void initData(Context mContext) {
        sw_hide_navigation.setChecked(Config.isHideNavigation);
        sw_show_lock_window.setChecked(Config.isShowLockWindow);
        sw_show_battery.setChecked(Config.isShowBattery);

        // Listeners are attached only after the initial setChecked calls, so loading saved values
        // writes nothing and leaves the window alone.
        sw_hide_navigation.setOnCheckedChangeListener(this);
        sw_show_lock_window.setOnCheckedChangeListener(this);
        sw_show_battery.setOnCheckedChangeListener(this);
    }

    @Override
    protected void viewClick(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch change rereads and saves all three flags, so one handler serves every switch.
        Config.isHideNavigation = sw_hide_navigation.isChecked();
        Config.isShowLockWindow = sw_show_lock_window.isChecked();
        Config.isShowBattery = sw_show_battery.isChecked();

        Config.putBoolean("isHideNavigation", Config.isHideNavigation);
        Config.putBoolean("isShowLockWindow", Config.isShowLockWindow);
        Config.putBoolean("isShowBattery", Config.isShowBattery);

        // Runs on every change, including changes to the other two switches. The application
        // context keeps the window independent of this page.
        if(Config.isShowLockWindow){
            //显示
            QuickWindow.show(MyApp.getContext());
        }else{
            //取消(隐藏)悬浮窗
            QuickWindow.cancel();
        }
    }
}
