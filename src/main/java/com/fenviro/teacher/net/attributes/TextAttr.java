package com.fenviro.teacher.net.attributes;

import android.graphics.Color;

import com.fenviro.teacher.net.message.MessageConst;

/**
 * 文字消息的字体属性
 */
public class TextAttr {

    public float fontSize = MessageConst.DEFAULT_TEXT_SIZE;
    public boolean fontBold;
    public boolean fontItalic;
    public int fontColor = Color.BLACK;

    public TextAttr() {
    }
}
