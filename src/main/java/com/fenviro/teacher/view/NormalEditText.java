/*
 * EditText subclass with only the constructor layouts inflate with, so layouts can declare it; it
 * adds no behavior.
 */
package com.fenviro.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 普通输入框，在布局中使用
 */
public class NormalEditText extends EditText {

    public NormalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
