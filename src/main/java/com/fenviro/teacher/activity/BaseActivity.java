package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.xutils.x;

/**
 * Activity基类
 */

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected final String TAG = getClass().getSimpleName();
    private View mContentView = null;
    protected Bundle mBundle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutRes = bindLayout();
        // A layout of 0 skips inflation, injection, initView and initData. mBundle also stays null
        // in that case.
        if (layoutRes != 0) {

            mBundle = getIntent().getExtras();

            mContentView = LayoutInflater.from(this).inflate(layoutRes, null);
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(mContentView);
            // Injection runs after the content view is set, so annotated fields can find their
            // views, and before initView uses them.
            x.view().inject(this);
            initView(mContentView);
            initData(this);
        }
    }

    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 绑定布局资源
     *
     * @return returns 0 表示不执行后面的流程, 否则正常执行
     */
    protected abstract int bindLayout();

    /**
     * 初始化基本的View
     */
    protected abstract void initView(View mContentView);

    /**
     * 初始化数据
     *
     * @param mContext 当前Activity对象
     */
    protected abstract void initData(Context mContext);

    /**
     * 查找View
     */
    protected <T extends View> T $(int resId) {
        // The cast is unchecked, so assigning the result to the wrong view type throws
        // ClassCastException at the call site.
        return (T) super.findViewById(resId);
    }

    @Override
    public void onClick(View view) {
        viewClick(view);
    }

    /**
     * 处理点击事件
     */
    protected abstract void viewClick(View v);

    protected void go(Class clazz) {
        Intent it = new Intent(this, clazz);
        startActivity(it);
    }

    protected void go(Class clazz, int requestCode) {
        Intent it = new Intent(this, clazz);
        startActivityForResult(it, requestCode);
    }

    protected void go(Class clazz, Bundle data) {
        Intent it = new Intent(this, clazz);
        // The bundle is stored under the key "data", which is the key getData reads. getData
        // returns null when it is absent.
        it.putExtra("data", data);
        startActivity(it);
    }

    protected Bundle getData() {
        Bundle bundle = null;
        Intent it = getIntent();
        if (it != null) {
            bundle = it.getBundleExtra("data");
        }
        return bundle;
    }
}
