/*
 * Lets the user pick a PC host from a list passed in through the intent's "data" extra. The chosen
 * host's ip goes back to the caller with RESULT_OK, and the screen then closes.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.Host;
import com.fenviro.teacher.net.lan.screen.PCHostLvwAdapter;
import com.fenviro.teacher.ui.CustomTitle;

import java.util.ArrayList;
import java.util.List;

public class PCHostActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * A copy of the passed list that backs the adapter; click positions index into it.
     */
    private List<Host> mHostList = new ArrayList<Host>();
    private ListView lv_servers;
    private PCHostLvwAdapter mPCHostLvwAdapter;

    @Override
    protected int bindLayout() {
        return R.layout.activity_pchost;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this)
                .addBack()
                .setTitle("请选择PC端主机");

        lv_servers = (ListView) findViewById(R.id.lv_servers);
    }

    @Override
    protected void initData(Context mContext) {
        mHostList.addAll(getHostList());
        mPCHostLvwAdapter = new PCHostLvwAdapter(this,mHostList);
        lv_servers.setAdapter(mPCHostLvwAdapter);
        lv_servers.setOnItemClickListener(this);
    }

    private List<Host> getHostList() {
        Intent intent = getIntent();
        if(intent!=null){
            // The extra is cast to a List of Host without a check.
            return (List<Host>) intent.getSerializableExtra("data");
        }
        return null;
    }

    @Override
    protected void viewClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Host host = mHostList.get(position);
        // A null entry leaves the screen open with no result set.
        if(host!=null){
            Intent intent = new Intent();
            intent.putExtra("ip",host.ip);
            setResult(RESULT_OK,intent);
            finish();
        }
    }
}
