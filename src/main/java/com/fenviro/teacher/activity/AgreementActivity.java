package com.fenviro.teacher.activity;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.ui.CustomTitle;

import java.io.InputStream;

/**
 * 服务协议页面
 */
public class AgreementActivity extends BaseActivity {

    private TextView tv_content;

    @Override
    protected int bindLayout() {
        return R.layout.activity_agreement;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setTitle("示例服务协议");
        tv_content = $(R.id.tv_content);
    }

    @Override
    protected void initData(Context mContext) {
        String content = getAgreementContent();
        if(content != null){
            // The raw resource holds HTML, so it is rendered as styled text, not shown verbatim.
            tv_content.setText(Html.fromHtml(content));
        }
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, then decodes it as UTF-8.
     * Any exception returns null, which leaves the text empty.
     */
    private String getAgreementContent(){
        String s = null;
        try (InputStream in = getResources().openRawResource(R.raw.agreement)) {
            byte[] buf = new byte[in.available()];
            in.read(buf);
            s = new String(buf,"utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    protected void viewClick(View v) {

    }
}
