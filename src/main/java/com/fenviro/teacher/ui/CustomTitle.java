/*
 * Wraps an existing title bar layout, found by the rl_title id in an activity's window or a
 * fragment's view, with chained setters for its title, left and right texts and left image.
 * addIcon appends icons to a right-aligned horizontal bar created on first use, and one touch
 * listener on that bar maps the tap position to an icon index. The left image either finishes the
 * activity, once addBack has run, or calls the image-menu listener. listMenus keeps icons in
 * insertion order, which is the index used by the menu callback and getMenuItemView.
 */
package com.fenviro.teacher.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenviro.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏：通过new CustomTitle(activity)或new CustomTitle(fragment)创建，
 * 可设置标题、左右文字、返回键，并通过addIcon添加右侧图标菜单
 */
public class CustomTitle implements View.OnClickListener
{
	private View mView;
	private RelativeLayout rl_view;
	private ImageView iv_image;
	private View v_line;
	private TextView tv_title, tv_left_title, tv_right_title;
	private LinearLayout ll_menu;
	/**
	 * Set by addBack; switches the left image click from the image-menu listener to finishing the
	 * activity.
	 */
	private boolean hasBack;

	/**
	 * Same order as the children of ll_menu, so a list index equals the icon's slot in the bar.
	 */
	private List<ImageView> listMenus;

	private static final int ICON_PADDING = 10;

	private Activity activity;

	private int color = Color.WHITE;

	public CustomTitle(Activity activity)
	{
		this.activity = activity;
		mView = activity.getWindow().getDecorView().findViewById(R.id.rl_title);
		mInit(mView);
	}

	public CustomTitle(Fragment fragment)
	{
		this.activity = fragment.getActivity();
		// The fragment's view must already exist here, or getView returns null.
		mView = fragment.getView().findViewById(R.id.rl_title);
		mInit(mView);
	}

	private void mInit(View layout)
	{
		rl_view = (RelativeLayout)layout;
		iv_image = (ImageView) layout.findViewById(R.id.iv_image);
		tv_title = (TextView) layout.findViewById(R.id.tv_title);
		tv_left_title = (TextView) layout.findViewById(R.id.tv_left_title);
		tv_right_title = (TextView) layout.findViewById(R.id.tv_right_title);
		listMenus = new ArrayList<ImageView>();

		// 监听
		tv_left_title.setOnClickListener(this);
		tv_right_title.setOnClickListener(this);
		iv_image.setOnClickListener(this);
	}

	/** 返回view */
	public View getView()
	{
		return mView;
	}

	/** 返回title */
	public String getTitle()
	{
		return tv_title.getText().toString();
	}

	/** 设置title */
	public CustomTitle setTitle(String title)
	{
		tv_title.setText(title);
		return this;
	}

	public CustomTitle setTitle(int resId)
	{
		return setTitle(activity.getApplicationContext().getString(resId));
	}

	/** 返回LeftTitle */
	public String getLeftTitle()
	{
		return tv_left_title.getText().toString();
	}

	/** 设置LeftTitle */
	public CustomTitle setLeftTitle(String leftTitle)
	{
		tv_left_title.setText(leftTitle);
		return this;
	}

	/** 返回RightTitle */
	public String getRightTitle()
	{
		return tv_right_title.getText().toString();
	}

	/** 设置RightTitle */
	public CustomTitle setRightTitle(String rightTitle)
	{
		tv_right_title.setText(rightTitle);
		return this;
	}

	/** imageview左侧添加icon（int resId）设置资源icon */
	public CustomTitle setImage(int id)
	{
		if (id != 0)
		{
			iv_image.setImageResource(id);
		}
		return this;
	}

	/** 再次显示imageview */
	public CustomTitle showImage()
	{
		iv_image.setVisibility(View.VISIBLE);
		return this;
	}

	/** 设置高度 */
	public CustomTitle setHeight(float dipHeight)
	{
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		lp.height = dip2px(activity, dipHeight);
		mView.setLayoutParams(lp);
		return this;
	}

	/**
	 * 添加返回键
	 *
	 * @return
	 */
	public CustomTitle addBack()
	{
		setImage(R.drawable.ic_result);
		showImage();
		updateLeftTitle();
		hasBack = true;
		return this;
	}

	private void updateLeftTitle()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_left_title.getLayoutParams();
		params.leftMargin = 0;
		tv_left_title.setLayoutParams(params);
	}

	/**
	 * 右边添加图片（int resId）表示资源图片ID(调用一次添加一个图片向右排列)
	 *
	 * @param resId
	 */
	public CustomTitle addIcon(int resId)
	{
		return addIcon(resId, -1);
	}

	/** 不应主动调用 */
	private void initMenuBar()
	{
		// 创建LinearLayout
		ll_menu = new LinearLayout(activity);
		ll_menu.setOrientation(LinearLayout.HORIZONTAL);
		ll_menu.setVerticalGravity(Gravity.CENTER_VERTICAL);

		// Adding to rl_view first is what gives ll_menu RelativeLayout.LayoutParams; before
		// addView the next line's cast would get null.
		rl_view.addView(ll_menu);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll_menu.getLayoutParams();

		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
		ll_menu.setLayoutParams(lp);

		ll_menu.setFocusable(true);
		// Being clickable makes the view's own touch handling keep the gesture when the listener
		// returns false for ACTION_DOWN, so ACTION_UP still reaches the listener.
		ll_menu.setClickable(true);

		ll_menu.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				boolean flag = false;
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					int x = (int) event.getX();

					int width = ll_menu.getWidth();

					int count = listMenus.size();

					if (count > 0)
					{
						// Icons count as equal-width slots: a 300 px bar with 3 icons gives 100 px
						// slots, so x = 250 maps to index 2, while x = 300 gives 3 and is dropped
						// by the range check.
						int index = x / (width / count);
						if (index >= 0 && index < count)
						{
							if (onMenuItemClickListener != null)
							{
								onMenuItemClickListener.onMenuItemClick(index, listMenus.get(index));
							}
						}
					}
					// Every ACTION_UP is consumed, even when no icon or listener matched.
					flag = true;
				}
				return flag;
			}
		});
	}

	/** 表示资源图片ID(调用一次添加一个图片向右排列) */
	public CustomTitle addIcon(int resId, int padding)
	{
		return addIcon(resId, padding, null);
	}

	/**
	 * 添加带key的菜单
	 *
	 * @param resId
	 * @param key
	 *            菜单标识
	 * @return
	 */
	public CustomTitle addIcon(int resId,String key)
	{
		return addIcon(resId,-1,key);
	}

	/**
	 * 添加菜单
	 *
	 * @param resId
	 * @param padding
	 *            菜单与边界，默认10
	 * @param key
	 *            菜单标识，可为null
	 */
	public CustomTitle addIcon(int resId, int padding, String key)
	{
		if (resId != 0)
		{
			ImageView iv_menu = new ImageView(activity);
			iv_menu.setImageResource(resId);

			// The Integer position tag is replaced when a key is given, and
			// getMenuItemView(String) matches String tags only.
			iv_menu.setTag(listMenus.size());

			if (ll_menu == null)
			{
				initMenuBar();
			}

			// 保证顺序
			ll_menu.addView(iv_menu);

			// 设置属性

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_menu.getLayoutParams();
			lp.width = dip2px(activity, 50);
			// -1 selects the 10 dip default; at density 2.0 that becomes 20 px on each side.
			int mPadding = padding == -1 ? ICON_PADDING : padding;
			mPadding = dip2px(activity, mPadding);
			iv_menu.setPadding(mPadding, mPadding, mPadding, mPadding);

			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;

			iv_menu.setLayoutParams(lp);

			iv_menu.setColorFilter(color);

			if (key != null)
			{
				iv_menu.setTag(key);
			}

			listMenus.add(iv_menu);
		}
		return this;
	}

	private int dip2px(Context context, float dipValue)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to nearest: 33 dip at density 1.5 is 49.5, plus 0.5 gives 50 px.
		return (int) (dipValue * scale + 0.5f);
	}

	private OnMenuItemClickListener onMenuItemClickListener;

	public CustomTitle setOnMenuItemClickListener(OnMenuItemClickListener mOnMenuItemClickListener)
	{
		this.onMenuItemClickListener = mOnMenuItemClickListener;
		return this;
	}

	private OnLeftClickListener onLeftClickListener;

	public CustomTitle setOnLeftClickListener(OnLeftClickListener listener)
	{
		this.onLeftClickListener = listener;
		return this;
	}

	private OnRightClickListener onRightClickListener;

	public void setOnRightClickListener(OnRightClickListener rightlistener)
	{
		this.onRightClickListener = rightlistener;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.iv_image:
			// With a back button the image closes the activity and the image-menu listener is
			// never called.
			if (hasBack)
			{
				if (activity != null)
				{
					activity.finish();
				}
			} else
			{
				// 没有返回键时回调图片菜单点击
				if (onImageMenuClickListener != null)
				{
					onImageMenuClickListener.onImageMenuClick();
				}
			}

			break;
		case R.id.tv_left_title:
			if (onLeftClickListener != null)
			{
				onLeftClickListener.onLeftClick();
			}

			break;
		case R.id.tv_right_title:
			if (onRightClickListener != null)
			{
				onRightClickListener.onRightClick();
			}

			break;

		default:
			break;
		}

	}

	public View getMenuItemView(int index)
	{
		View view = null;
		// Out-of-range indexes return null rather than throwing.
		if (index >= 0 && index < listMenus.size())
		{
			view = listMenus.get(index);
		}
		return view;
	}

	/** 根据Tag查找菜单View */
	public View getMenuItemView(String key)
	{
		View view = null;
		for (ImageView imageView : listMenus)
		{
			// Icons added without a key still carry their Integer position tag and are skipped
			// here.
			if (imageView.getTag() instanceof String)
			{
				String s = (String) imageView.getTag();
				if (s != null && s.equals(key))
				{
					view = imageView;
					break;
				}
			}
		}

		return view;
	}

	/**
	 * 得到第一个菜单View
	 *
	 * @return
	 */
	public View getFirstMenuView()
	{
		// The first icon added, or null when none has been added.
		return listMenus.iterator().hasNext() ? listMenus.iterator().next() : null;
	}

	/** 左侧title事件 */
	public interface OnLeftClickListener
	{
		void onLeftClick();
	}

	/** 右侧title事件 */
	public interface OnRightClickListener
	{
		void onRightClick();
	}

	/** 图片菜单回调 */
	public interface OnMenuItemClickListener
	{
		void onMenuItemClick(int index, View view);
	}

	private OnImageMenuClickListener onImageMenuClickListener;

	public CustomTitle setOnImageMenuClickListener(OnImageMenuClickListener listener)
	{
		this.onImageMenuClickListener = listener;
		return this;
	}

	public interface OnImageMenuClickListener
	{
		void onImageMenuClick();
	}

	public void setMenuBarVisible(boolean visible)
	{
		// Requires an earlier addIcon with a nonzero resId, since that is where ll_menu is
		// created.
		ll_menu.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public CustomTitle setMenuColor(int color)
	{
		// Affects only icons added after this call, since the tint is applied inside addIcon.
		this.color = color;
		return this;
	}
}
