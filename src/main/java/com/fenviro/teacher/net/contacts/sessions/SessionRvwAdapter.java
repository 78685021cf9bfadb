/*
 * Shows stored Session rows in a RecyclerView, each with a name, a last-message preview and time,
 * a message-count badge and an avatar. onBindViewHolder looks everything up at bind time.
 * ContactUtils supplies the name and a sex-based avatar, falling back to the session's stored name
 * and the default avatar, and MessageDB.getContactLastMessage supplies the latest record and the
 * count. A viewMode of 1 selects the grid layout and any other value selects the list layout.
 * Clicks report the adapter position unchanged.
 */
package com.fenviro.teacher.net.contacts.sessions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.ui.dao.OnItemClickListener;
import com.fenviro.teacher.ui.dao.OnItemLongClickListener;
import com.fenviro.teacher.util.ImageUtils;
import com.fenviro.teacher.util.TxUtils;

import java.util.List;

public class SessionRvwAdapter extends RecyclerView.Adapter<SessionRvwAdapter.MyViewHolder> {

    /**
     * The constructor always sets this value. 1 means grid and anything else means list.
     */
    private int viewMode;
    private Context context;
    /**
     * The list is kept by reference, and a null list gives zero items.
     */
    private List<Session> mList;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * This value is only stored and returned for callers. The click handlers use their own local
     * position.
     */
    private int position;

    public SessionRvwAdapter(Context context, List<Session> list, int viewMode) {
        this.context = context;
        this.mList = list;
        this.viewMode = viewMode;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_icon;
        private TextView tv_name;
        private TextView tv_msg;
        private TextView tv_msg_count;
        private TextView tv_time;

        public MyViewHolder(final View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_msg = (TextView) itemView.findViewById(R.id.tv_msg);
            tv_msg_count = (TextView) itemView.findViewById(R.id.tv_msg_count);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION (-1) from a detached holder is rejected. Position 0 is passed
                    // through as it is.
                    int position = getAdapterPosition();
                    if (position >= 0 && onItemClickListener != null) {
                        onItemClickListener.onItemClick(SessionRvwAdapter.this, itemView,
                                position);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position >= 0 && onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(SessionRvwAdapter.this, itemView,
                                position);
                    }
                    // Returning true consumes the long press even without a listener, so no click
                    // follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout is chosen when the holder is created, so existing holders keep theirs after
        // setViewMode is called.
        if (viewMode == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.rvw_item_session_grid, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.rvw_item_session_list, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // For a null entry nothing is set, and the recycled row keeps its previous content.
        Session mSession = mList.get(position);

        if (mSession != null) {
            // 通过id找到对应用户信息
            Contact contact = ContactUtils.findContactByUserId(mSession.userId);

            // When no contact is found, name stays empty, and TxUtils.hasValue then chooses
            // between it and the stored session name.
            String name = "";

            // 名字显示
            if (contact != null) {
                // 如果存在用户信息则显示真实用户信息
                name = contact.name;
            }
            // 如果本地用户信息没有则显示对应会话名称
            holder.tv_name.setText(TxUtils.hasValue(name) ? name : mSession.name);

            // 聊天记录显示
            SessionMessage sm = MessageDB.getContactLastMessage(mSession.userId);

            // 如果有这个会话用户有最后一条信息
            if (sm.recorder != null) {
                // 最后一条会话信息显示
                holder.tv_msg.setText(MessageUtils.makeMessageContent(sm.recorder.message, 255));

                // 最后一条会话时间显示
                holder.tv_time.setText(MessageUtils.makeSessionMessageTime(sm.recorder.time));
            } else {
                // a recycled row keeps no text of the session it showed before
                holder.tv_msg.setText("");
                holder.tv_time.setText("");
            }

            // 未读信息显示
            if (sm.msgCount > 0) {
                // sm is never null-checked, so getContactLastMessage must return an object even
                // when the user has no messages. The count is shown only when it is above zero.
                holder.tv_msg_count.setText(MessageUtils.makeMessageCount(sm.msgCount));
                holder.tv_msg_count.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space in the row, so the layout does not shift. It
                // also hides a count left over from a recycled row.
                holder.tv_msg_count.setVisibility(View.INVISIBLE);
            }

            // 头像显示
            if (contact != null) {
                // 存在用户信息则显示本地头像
                ImageUtils.loadImage(holder.iv_icon, ContactUtils.getHeadBySex(contact.sex, true));
            } else {
                // 否则显示默认性别头像
                ImageUtils.loadImage(holder.iv_icon, ContactUtils.getHeadBySex(0, true));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the current viewMode, so RecyclerView pools holders separately
        // for each mode.
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        // This only affects later holder creation and type lookups. Rows on screen change only
        // after the adapter is notified.
        this.viewMode = viewMode;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
