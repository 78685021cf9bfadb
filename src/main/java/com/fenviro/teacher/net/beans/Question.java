package com.fenviro.teacher.net.beans;

/**
 * 找回密码的隐私问题
 */
public class Question {

    /**
     * 问题类型，0 表示未选择
     */
    public int type;
    public String name;

    public Question(int type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String toString() {
        // Shown as the spinner item text.
        return name;
    }
}
