/*
 * Binds a list of UClassInfo entries to RecyclerView rows, each showing the grade name joined to
 * the class name and a student count. The viewMode given to the constructor, or later to
 * setViewMode, chooses the layout each time a holder is created: 1 gives a grid item and any other
 * value gives a list item. Each holder wires click and long-click handlers that subtract one from
 * the adapter position before passing it to the listeners, so the first row never reaches a
 * listener. The position field is only stored and returned for callers.
 */
package com.fenviro.teacher.net.contacts.classes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.UClassInfo;
import com.fenviro.teacher.ui.dao.OnItemClickListener;
import com.fenviro.teacher.ui.dao.OnItemLongClickListener;

import java.util.List;

public class ClassRvwAdapter extends RecyclerView.Adapter<ClassRvwAdapter.MyViewHolder> {

    /**
     * The constructor always replaces this initial 1. The value 1 selects the grid layout and any
     * other value selects the list layout.
     */
    private int viewMode = 1;
    private Context context;
    /**
     * The caller's list is kept by reference, so changes made to it appear on the next bind once
     * the adapter is notified. A null list gives zero items.
     */
    private List<UClassInfo> mList;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * This value is only set and read through setPosition and getPosition. The click handlers use
     * their own local position, not this field.
     */
    private int position;

    public ClassRvwAdapter(Context context, List<UClassInfo> list, int viewMode) {
        this.context = context;
        this.mList = list;
        this.viewMode = viewMode;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_icon;
        private TextView tv_class_name;
        private TextView tv_student_count;

        public MyViewHolder(final View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_class_name = (TextView) itemView.findViewById(R.id.tv_class_name);
            tv_student_count = (TextView) itemView.findViewById(R.id.tv_student_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() returns -1 for a detached holder, and after subtracting
                    // one the >= 0 check rejects it, along with adapter position 0. For example,
                    // adapter position 3 reaches the listener as 2.
                    int position = getAdapterPosition() - 1;
                    if (position >= 0 && onItemClickListener != null) {
                        onItemClickListener.onItemClick(ClassRvwAdapter.this, itemView,
                                position);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition() - 1;
                    if (position >= 0 && onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(ClassRvwAdapter.this, itemView,
                                position);
                    }
                    // Returning true consumes the long press even when no listener is set, so no
                    // ordinary click fires after it.
                    return true;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout is read from the field at creation time, so holders that already exist keep
        // their layout. Because getItemViewType returns the same viewMode, RecyclerView keeps
        // separate holder pools for each mode.
        if (viewMode == 1) {
            // With attachToRoot set to false, the parent still supplies the layout params while
            // RecyclerView attaches the view itself.
            view = LayoutInflater.from(context).inflate(R.layout.rvw_item_class_grid, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.rvw_item_class_list, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // For a null entry nothing is set, and the recycled holder keeps the texts it last showed.
        UClassInfo info = mList.get(position);

        if (info != null) {
            // The two names are joined with no separator, and uGrade and uClass must be non-null.
            // For example, a grade name of "G3" and a class name of "C2" display as "G3C2".
            holder.tv_class_name.setText(info.uGrade.gradeName + info.uClass.className);

            // The count is appended after the label, so a studentCount of 35 shows as "学生: 35".
            holder.tv_student_count.setText("学生: " + info.studentCount);
        }
    }

    @Override
    public int getItemCount() {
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
        // Every position reports the same type, which is the current viewMode.
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        // This changes only what onCreateViewHolder and getItemViewType see. It triggers no
        // refresh, so rows already on screen change only after the adapter is notified.
        this.viewMode = viewMode;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
