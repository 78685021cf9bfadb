/*
 * Dialog for choosing font size, bold and italic, starting from a TextAttr. Construction inflates
 * dlg_font_picker, fills a spinner from SIZES, sets the checkboxes from attr and builds the
 * AlertDialog. The class listens to the spinner and both checkboxes and redraws the preview on
 * each change, using attr's font colour. Only the OK button reports the chosen size, bold and
 * italic. Cancelling reports nothing, and attr itself is never written.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.net.beans.FontSize;
import com.fenviro.teacher.net.message.MessageConst;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体选择对话框：字号、粗体、斜体
 */
public class FontPickerDialog implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    // 可选的字号，都在(0,120)之内
    private static final float[] SIZES = {10, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 40, 48};

    private Context context;
    private AlertDialog mDialog;
    private TextAttr attr;
    private OnFontOkListener onFontOkListener;

    private Spinner sp_font_size;
    private CheckBox cb_font_bold, cb_font_italic;
    private TextView tv_font_preview;
    /**
     * One FontSize per SIZES entry in the same order, so a spinner position indexes both arrays
     * alike.
     */
    private List<FontSize> mSizeList;

    public FontPickerDialog(Context context, TextAttr attr, OnFontOkListener listener) {
        this.context = context;
        this.attr = attr;
        this.onFontOkListener = listener;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_font_picker, null);
        sp_font_size = (Spinner) view.findViewById(R.id.sp_font_size);
        cb_font_bold = (CheckBox) view.findViewById(R.id.cb_font_bold);
        cb_font_italic = (CheckBox) view.findViewById(R.id.cb_font_italic);
        tv_font_preview = (TextView) view.findViewById(R.id.tv_font_preview);

        mSizeList = new ArrayList<>();
        // Starts at the index of MessageConst.DEFAULT_TEXT_SIZE if that value is in SIZES, and
        // otherwise stays at 0, which is size 10.
        int selection = 0;
        for (int i = 0; i < SIZES.length; i++) {
            mSizeList.add(new FontSize(SIZES[i]));
            if (SIZES[i] == MessageConst.DEFAULT_TEXT_SIZE) {
                selection = i;
            }
        }
        // 选中当前字号，不在列表中时选中默认字号
        for (int i = 0; i < SIZES.length; i++) {
            // Sizes are compared after rounding: a stored 13.6 rounds to 14 and selects 14, while
            // 15 matches no entry and keeps the default index.
            if (Math.round(SIZES[i]) == Math.round(attr.fontSize)) {
                selection = i;
                break;
            }
        }
        sp_font_size.setAdapter(new ArrayAdapter<FontSize>(context, android.R.layout.simple_spinner_dropdown_item, mSizeList));
        sp_font_size.setSelection(selection);
        // The listener is attached after the initial selection, and any selection event it gets
        // only redraws the preview.
        sp_font_size.setOnItemSelectedListener(this);

        cb_font_bold.setChecked(attr.fontBold);
        cb_font_italic.setChecked(attr.fontItalic);
        // Listeners are attached after setChecked, so the initial state fires no callbacks, and
        // updatePreview is called explicitly below instead.
        cb_font_bold.setOnCheckedChangeListener(this);
        cb_font_italic.setOnCheckedChangeListener(this);

        tv_font_preview.setTextColor(attr.fontColor);
        updatePreview();

        mDialog = new AlertDialog.Builder(context)
                .setTitle("字体")
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onFontOkListener != null) {
                            // Reads the current widget values at click time rather than values
                            // tracked in fields.
                            onFontOkListener.onFontOk(getSelectedSize(), cb_font_bold.isChecked(), cb_font_italic.isChecked());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private float getSelectedSize() {
        int pos = sp_font_size.getSelectedItemPosition();
        // Falls back to the default size when the spinner reports no selection, such as position
        // -1.
        if (pos < 0 || pos >= mSizeList.size()) {
            return MessageConst.DEFAULT_TEXT_SIZE;
        }
        return mSizeList.get(pos).size;
    }

    // 预览选中的字体
    private void updatePreview() {
        boolean bold = cb_font_bold.isChecked();
        boolean italic = cb_font_italic.isChecked();
        // Maps the two checkboxes to one of four Typeface styles; for example, only bold checked
        // gives BOLD.
        int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        tv_font_preview.setTypeface(Typeface.defaultFromStyle(style));
        // The size is applied in sp units.
        tv_font_preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSelectedSize());
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updatePreview();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updatePreview();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public interface OnFontOkListener {
        void onFontOk(float size, boolean bold, boolean italic);
    }
}
