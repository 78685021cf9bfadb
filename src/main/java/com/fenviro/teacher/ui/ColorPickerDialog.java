/*
 * Builds a dialog with a grid of colour swatches, where tapping one closes the dialog and reports
 * that colour to the listener. The whole view and the AlertDialog are built once in the
 * constructor, so show can be called again on the same instance. Each swatch is a plain View whose
 * GradientDrawable is filled with its colour and outlined, and a thicker outline marks the one
 * equal to initialColor. If initialColor matches no entry in COLORS, no swatch gets the thick
 * outline.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.Utils;

/**
 * 字体颜色选择对话框。点击一个颜色块即选中并关闭
 */
public class ColorPickerDialog {

    // 可选的颜色，每行4个
    private static final int[] COLORS = {
            0xFF000000, 0xFF404040, 0xFF808080, 0xFF804000,
            0xFFFF0000, 0xFFFF8000, 0xFFC0A000, 0xFF408000,
            0xFF008000, 0xFF00A0A0, 0xFF0000FF, 0xFF000080,
            0xFF8000FF, 0xFFFF00FF, 0xFFFF0080, 0xFF800000
    };
    /**
     * Swatches per row, so the 16 colours form 4 rows.
     */
    private static final int COLUMNS = 4;

    private Context context;
    private AlertDialog mDialog;
    private int initialColor;
    private String title;
    private OnColorChangedListener onColorChangedListener;

    public ColorPickerDialog(Context context, int initialColor, String title, OnColorChangedListener listener) {
        this.context = context;
        this.initialColor = initialColor;
        this.title = title;
        this.onColorChangedListener = listener;
        init();
    }

    private void init() {
        int padding = Utils.dip2px(context, 16);
        int size = Utils.dip2px(context, 40);
        int margin = Utils.dip2px(context, 6);

        LinearLayout vg_colors = new LinearLayout(context);
        vg_colors.setOrientation(LinearLayout.VERTICAL);
        vg_colors.setPadding(padding, padding, padding, padding);

        // A new row starts at indices 0, 4, 8 and 12, and because index 0 always opens a row, row
        // is never null when a swatch is added.
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                vg_colors.addView(row);
            }
            // Copied into a final local so each click listener reports its own swatch's colour.
            final int color = COLORS[i];
            View v_color = new View(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            // 当前颜色加粗边框
            if (color == initialColor) {
                drawable.setStroke(Utils.dip2px(context, 3), 0xFF04BEFE);
            } else {
                drawable.setStroke(1, 0xFFB0B0B0);
            }
            v_color.setBackgroundDrawable(drawable);
            v_color.setTag(color);
            v_color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes first and the listener gets the colour afterwards.
                    // Cancelling through the negative button closes it with no callback at all.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (onColorChangedListener != null) {
                        onColorChangedListener.colorChanged(color);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(v_color, params);
        }

        // A null or empty title falls back to the built-in title.
        mDialog = new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(title) ? "选择字体颜色" : title)
                .setView(vg_colors)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
}
