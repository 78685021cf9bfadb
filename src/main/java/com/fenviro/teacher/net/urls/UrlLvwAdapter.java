/*
 * Binds a list of AccessUrl entries to rows from lv_item_url. Each row shows the url, its time
 * formatted by MessageUtils.makeMessageTime, and its validTime formatted by
 * MessageUtils.makeUrlValidTime. Rows are recycled through a ViewHolder kept in the row's tag.
 * setList swaps the backing list by reference but does not call notifyDataSetChanged, so the
 * caller must do that for the list view to redraw.
 */
package com.fenviro.teacher.net.urls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.AccessUrl;
import com.fenviro.teacher.net.message.MessageUtils;

import java.util.List;

/**
 * 已授权访问的网址列表，每行显示网址、发送时间和限制时间
 */
public class UrlLvwAdapter extends BaseAdapter {

    private Context context;
    private List<AccessUrl> mList;

    public UrlLvwAdapter(Context context, List<AccessUrl> list) {
        this.context = context;
        this.mList = list;
    }

    /**
     * Only replaces the reference, and null is allowed because getCount treats a null list as zero
     * rows.
     */
    public void setList(List<AccessUrl> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_url, parent, false);
            holder = new ViewHolder();
            holder.tv_url = (TextView) convertView.findViewById(R.id.tv_url);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_url_time = (TextView) convertView.findViewById(R.id.tv_url_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AccessUrl accessUrl = mList.get(position);
        // Clearing all three fields for a null entry stops a recycled row from showing the
        // previous entry's url and times.
        if (accessUrl != null) {
            holder.tv_url.setText(accessUrl.url);
            holder.tv_time.setText(MessageUtils.makeMessageTime(accessUrl.time));
            holder.tv_url_time.setText(MessageUtils.makeUrlValidTime(accessUrl.validTime));
        } else {
            holder.tv_url.setText("");
            holder.tv_time.setText("");
            holder.tv_url_time.setText("");
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_url;
        TextView tv_time;
        TextView tv_url_time;
    }
}
