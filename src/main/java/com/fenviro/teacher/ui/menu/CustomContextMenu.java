/*
 * Builds a popup menu from CustomMenuItem entries and reports which entry was tapped. Each
 * showNormal or show call inflates a fresh content view from the current item list and creates a
 * new PopupWindow. Items, icon visibility and tint changed between calls therefore take effect on
 * the next show. The view passed to the latest show call is stored and handed back with the click,
 * together with the item's index in add order. Clicking dismisses the popup before the listener
 * runs.
 */
package com.fenviro.teacher.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出菜单：showNormal(anchor) 显示在标题栏图标下方，show(itemView) 显示在列表项上；
 * 点击菜单项后关闭菜单并回调 OnContextMenuClickListener
 */
public class CustomContextMenu {

    // 图标默认内边距（dp）
    private static final int ICON_PADDING = 4;

    private Context mContext;
    private PopupWindow mPopupWindow;
    /**
     * Add order defines the position passed to the listener.
     */
    private List<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
    /**
     * When false, icons are GONE and take no space in the rows.
     */
    private boolean isMenuIconVisible;
    // 图标着色，0 表示不着色
    private int mMenuIconColor;
    // 菜单所在的视图（标题栏图标或列表项）
    private View mItemView;

    private OnContextMenuClickListener onContextMenuClickListener;

    public CustomContextMenu(Context context) {
        this.mContext = context;
    }

    public void addMenuItem(CustomMenuItem menuItem) {
        mMenuItems.add(menuItem);
    }

    public void setMenuIconVisible(boolean visible) {
        this.isMenuIconVisible = visible;
    }

    public void setMenuIconColor(int color) {
        this.mMenuIconColor = color;
    }

    /**
     * 根据标识查找菜单项，没有则返回null
     */
    public CustomMenuItem findMenuItemByKey(String key) {
        for (CustomMenuItem menuItem : mMenuItems) {
            // Returns the first match in add order. Items with a null key never match, and a null
            // key argument matches nothing.
            if (menuItem.getKey() != null && menuItem.getKey().equals(key)) {
                return menuItem;
            }
        }
        return null;
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        this.onContextMenuClickListener = listener;
    }

    /**
     * 显示在标题栏图标下方，右边与图标对齐
     */
    public void showNormal(View anchor) {
        // Stored because each row's click listener reads mItemView only when the row is tapped.
        mItemView = anchor;
        View contentView = createContentView();
        mPopupWindow = createPopupWindow(contentView);
        // Gravity.END lines the popup's right edge up with the anchor's right edge, directly below
        // it.
        mPopupWindow.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    /**
     * 显示在列表项的中间
     */
    public void show(View itemView) {
        mItemView = itemView;
        View contentView = createContentView();
        // Measured with UNSPECIFIED so the menu's natural size is known before the PopupWindow
        // exists and the offsets can centre it.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A 1080x200 px item and a 400x300 px menu give xoff = 340 and yoff = -250. Because
        // showAsDropDown starts at the item's bottom-left corner, this puts the menu's centre on
        // the item's centre; integer division may shift it by one pixel.
        int xoff = (itemView.getWidth() - contentView.getMeasuredWidth()) / 2;
        int yoff = -(itemView.getHeight() + contentView.getMeasuredHeight()) / 2;
        mPopupWindow = createPopupWindow(contentView);
        mPopupWindow.showAsDropDown(itemView, xoff, yoff);
    }

    private PopupWindow createPopupWindow(View contentView) {
        // The last argument makes the popup focusable so it receives key events such as Back.
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for touches outside the menu to close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the transparent background, lets a touch outside the menu dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(Utils.dip2px(mContext, 6));
        return popupWindow;
    }

    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.layout_context_menu, null);
        LinearLayout ll_context_menu = (LinearLayout) contentView.findViewById(R.id.ll_context_menu);

        for (int i = 0; i < mMenuItems.size(); i++) {
            // Final copies so each row's click listener keeps its own index and item.
            final int position = i;
            final CustomMenuItem menuItem = mMenuItems.get(i);
            View view = inflater.inflate(R.layout.item_context_menu, ll_context_menu, false);
            ImageView iv_menu_icon = (ImageView) view.findViewById(R.id.iv_menu_icon);
            TextView tv_menu_title = (TextView) view.findViewById(R.id.tv_menu_title);

            tv_menu_title.setText(menuItem.getTitle());

            // Three cases: icons turned off hides the icon view; icons on but no icon resource (0)
            // keeps an empty slot; otherwise the icon is drawn with padding and optional tint.
            if (!isMenuIconVisible) {
                iv_menu_icon.setVisibility(View.GONE);
            } else if (menuItem.getIcon() == 0) {
                // Keeps the titles lined up with the items that have an icon.
                iv_menu_icon.setVisibility(View.INVISIBLE);
            } else {
                iv_menu_icon.setImageResource(menuItem.getIcon());
                // An iconPadding of -1 selects ICON_PADDING (4); any other value, including 0, is
                // used as given.
                int padding = Utils.dip2px(mContext, menuItem.getIconPadding() == -1 ? ICON_PADDING : menuItem.getIconPadding());
                iv_menu_icon.setPadding(padding, padding, padding, padding);
                // A colour of 0 means no tint, so a fully transparent colour cannot be used as a
                // tint.
                if (mMenuIconColor != 0) {
                    iv_menu_icon.setColorFilter(mMenuIconColor);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback means a listener that calls show again gets
                    // its new popup without it being closed right afterwards.
                    dismiss();
                    if (onContextMenuClickListener != null) {
                        onContextMenuClickListener.onContextMenuClick(mItemView, position, menuItem);
                    }
                }
            });
            ll_context_menu.addView(view);
        }
        return contentView;
    }

    private void dismiss() {
        // Does nothing when no popup has been created yet or it has already closed.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * 菜单点击回调
     */
    public interface OnContextMenuClickListener {
        /**
         * @param itemView 菜单所在的视图（标题栏图标或列表项）
         * @param position 菜单项序号（添加顺序）
         * @param menuItem 菜单项
         */
        void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem);
    }
}
