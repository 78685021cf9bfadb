/*
 * Binds a list of Host objects to list rows built from the lv_item_pchost layout, showing each
 * host's ip and userId in two text views. Rows are reused: a newly inflated row stores a
 * ViewHolder as its tag, and a recycled row reads it back, so findViewById runs only once per
 * inflated row. The list is held by reference, so callers that change it must notify the adapter
 * themselves.
 */
package com.fenviro.teacher.net.lan.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.Host;

import java.util.List;

/**
 * PC端主机列表，每行显示主机的IP和用户ID
 */
public class PCHostLvwAdapter extends BaseAdapter {

    private Context context;
    private List<Host> mList;

    public PCHostLvwAdapter(Context context, List<Host> list) {
        this.context = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing instead of failing.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_pchost, parent, false);
            holder = new ViewHolder();
            holder.tv_ip = (TextView) convertView.findViewById(R.id.tv_ip);
            holder.tv_user_id = (TextView) convertView.findViewById(R.id.tv_user_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Host host = mList.get(position);
        // A null entry clears both text views, so a recycled row does not keep the previous host's
        // ip and user id.
        if (host != null) {
            holder.tv_ip.setText(host.ip);
            holder.tv_user_id.setText(host.userId);
        } else {
            holder.tv_ip.setText("");
            holder.tv_user_id.setText("");
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_ip;
        TextView tv_user_id;
    }
}
