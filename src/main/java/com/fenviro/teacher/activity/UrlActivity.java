/*
 * Lists the access URLs the user has authorised and lets them be revoked. initData builds the
 * adapter over mAccessUrlList and requests the list through UserManager, with this activity as the
 * callback. Each successful response is parsed in the callback and swapped into the adapter on the
 * main thread through a Handler. Tapping a row asks for confirmation, deletes the entry by
 * messageId and reloads on success. The title's plus icon opens a popup whose refresh item
 * reloads, and onDestroy cancels both pending calls.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.AccessUrl;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.urls.UrlLvwAdapter;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.ShowUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class UrlActivity extends BaseActivity implements Callback, AdapterView.OnItemClickListener, CustomTitle.OnMenuItemClickListener {


    /**
     * Holds only the latest list query so onDestroy can cancel it; each refresh replaces the
     * reference.
     */
    private NetCall queryUrlCall;

    /**
     * Holds the latest delete request for cancellation in onDestroy; each new delete replaces it.
     */
    private NetCall deleteUrlCall;

    private ListView lv_urls;

    private UserManager manager;

    private UrlLvwAdapter mUrlLvwAdapter;

    /**
     * Replaced wholesale by each successful response rather than edited; onItemClick indexes it,
     * so it must stay the same list the adapter shows.
     */
    private List<AccessUrl> mAccessUrlList = new ArrayList<AccessUrl>();

    private Handler mHandler = new Handler();

    @Override
    protected int bindLayout() {
        return R.layout.activity_url;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setLeftTitle("已授权访问的网址").addIcon(R.drawable.plus_white).setOnMenuItemClickListener(this);
        lv_urls = $(R.id.lv_urls);
    }

    @Override
    protected void initData(Context mContext) {
        manager = new UserManager(this);
        mUrlLvwAdapter = new UrlLvwAdapter(this, mAccessUrlList);
        lv_urls.setAdapter(mUrlLvwAdapter);
        lv_urls.setOnItemClickListener(this);
        refreshUrl();
    }

    /**
     * The null check covers calls made before initData has created the adapter.
     */
    private void refreshList(){
        if (mUrlLvwAdapter != null) {
            mUrlLvwAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns at once; the data arrives later in onResponse or onFailure.
     */
    private void updateUrlList() {
        queryUrlCall = manager.queryAccessUrl(this);
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object data) {
        if(response.isSuccessful()) {
            // Parsed before posting, so only the finished list is handed to the main thread.
            final List<AccessUrl> list = JsonParse.parseAccessUrl(response);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The field and the adapter are given the same list so that row positions in
                    // onItemClick index the displayed items.
                    mAccessUrlList = list;
                    mUrlLvwAdapter.setList(mAccessUrlList);
                    refreshList();
                }
            });
        } else {
            // Failures only log, and the list keeps showing its previous contents.
            Dbg.print("updateUrlList onResponse fail");
        }
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        Dbg.print("updateUrlList onFailure");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both outstanding requests are asked to cancel when the screen closes.
        cancelHttp();
    }

    private void cancelHttp(){
        if (queryUrlCall != null){
            queryUrlCall.cancel();
        }
        if (deleteUrlCall != null){
            deleteUrlCall.cancel();
        }
    }

    private void showUrlMenu(View view){
        PopupMenu mPopupMenu = new PopupMenu(this, view);
        mPopupMenu.inflate(R.menu.menu_url);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menuitem_refresh:
                        refreshUrl();
                        break;
                }
                // Returning false reports the click as unhandled to PopupMenu; the refresh has
                // already been started.
                return false;
            }
        });
        mPopupMenu.show();
    }

    private void refreshUrl(){
        updateUrlList();
        // Only redraws what is already held; the new data appears later when onResponse posts it.
        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mAccessUrlList directly; null entries open no dialog.
        AccessUrl accessUrl = mAccessUrlList.get(position);
        if (accessUrl != null) {
            showDeleteUrlDlg(accessUrl);
        }
    }

    private void showDeleteUrlDlg(final AccessUrl accessUrl) {
        new AlertDialog.Builder(this).setMessage("是否撤销并删除对该网址的访问？").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccessUrl(accessUrl);
            }

        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    private void deleteAccessUrl(AccessUrl accessUrl) {
        // The server entry is identified only by messageId.
        deleteUrlCall = manager.deleteAccessUrl(accessUrl.messageId, new Callback() {
            @Override
            public void onResponse(String url, Call call, Response response, Object data) {
                final int code = JsonParse.parseResult(response);
                // Any other code, like a network failure in onFailure, ends in the same failure
                // message.
                if (code == UrlConst.STATUS_SUCCESS) {
                    mHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            // On success the whole list is queried again rather than the row
                            // removed locally.
                            refreshUrl();
                        }
                    });
                } else {
                    deleteUrlFailure();
                }
            }

            @Override
            public void onFailure(String url, Call call, IOException e) {
                deleteUrlFailure();
            }
        });
    }

    private void deleteUrlFailure(){
        // Posted so the message box shows on the main thread whichever thread the callback ran on.
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                ShowUtils.msgBox("删除失败");
            }
        });
    }

    @Override
    public void onMenuItemClick(int position, View itemView) {
        switch (position){
            // Index 0 is the plus icon added in initView, the only title item this screen adds.
            case 0:
                showUrlMenu(itemView);
                break;
        }
    }
}
