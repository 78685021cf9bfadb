/*
 * Edits screen-casting settings held as static fields on ScreenSettings. A radio group picks the
 * display level and a toggle sets smooth zoom. Each change is written straight into ScreenSettings
 * and persisted at once with saveSettings. onCreate binds the views and listeners first, then init
 * copies the current values into the controls.
 */
package com.fenviro.teacher.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.lan.screen.ScreenSettings;
import com.fenviro.teacher.net.lan.screen.ScreenUtils;
import com.fenviro.teacher.net.lan.screen.TransferScreen;
import com.fenviro.teacher.ui.CustomTitle;

public class TransferSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Tint applied to both setting icons.
     */
    private static final int COLOR_GRAY = 0xff404040;

    private RadioGroup rg_display;
    private SeekBar seek_quality;
    private TextView tv_quality;
    private ImageView iv_back;
    private ToggleButton sw_smooth_zoom;
    private ImageView iv_screen_size;
    private ImageView iv_smooth_zoom;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_setting);
        new CustomTitle(this).addBack().setTitle("投屏设置");
        rg_display = $(R.id.rg_display);
        sw_smooth_zoom = $(R.id.sw_smooth_zoom);
        iv_screen_size = $(R.id.iv_screen_size);
        iv_smooth_zoom = $(R.id.iv_smooth_zoom);
        iv_screen_size.setColorFilter(COLOR_GRAY);
        iv_smooth_zoom.setColorFilter(COLOR_GRAY);
        // Listeners are attached before init, so when init changes a control's state the listeners
        // fire and save the values just read back unchanged.
        rg_display.setOnCheckedChangeListener(this);
        sw_smooth_zoom.setOnCheckedChangeListener(this);
        init();
    }

    private void init(){
        // A value other than HIGH or NORMAL leaves no radio button checked.
        switch (ScreenSettings.screenDisplay){
            case TransferScreen.Display.HIGH:
                rg_display.check(R.id.rb_display_high);
                break;
            case TransferScreen.Display.NORMAL:
                rg_display.check(R.id.rb_display_normal);
                break;
        }
        // Fires onCheckedChanged only when this differs from the toggle's current state.
        sw_smooth_zoom.setChecked(ScreenSettings.smoothZoom);
    }

    private String getQualityText(int quality){
        return String.valueOf(ScreenUtils.qualityToCompress(quality));
    }

    /**
     * Unchecked cast: the assignment's target type decides T, so a view of the wrong type fails
     * with ClassCastException at the call site.
     */
    private <T extends View> T $(int id){
        return (T) findViewById(id);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_display_normal:
                ScreenSettings.screenDisplay = TransferScreen.Display.NORMAL;
                break;
            case R.id.rb_display_high:
                ScreenSettings.screenDisplay = TransferScreen.Display.HIGH;
                break;
        }
        // Runs even for an id matching neither case, rewriting the unchanged settings.
        ScreenSettings.saveSettings();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ScreenSettings.screenQuality = progress;
        ScreenSettings.saveSettings();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only sw_smooth_zoom is handled; any other button sent to this listener is ignored
        // without saving.
        switch (buttonView.getId()){
            case R.id.sw_smooth_zoom:
                ScreenSettings.smoothZoom = isChecked;
                ScreenSettings.saveSettings();
                break;
        }
    }


}
