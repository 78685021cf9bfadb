/*
 * Binds a list of Student objects to RecyclerView cells, inflating the grid or the list layout
 * according to viewMode. A second setting, mode, decides the decoration: in seat mode the cell at
 * selectedId gets a highlight, in select mode each student's isSelected flag drives a highlight
 * and a check icon, and in normal mode decorations are cleared and unread counts show. Placeholder
 * students with isNull set are drawn as blank cells, visible in the seat grid and GONE in the
 * list. Clicks report getAdapterPosition() minus one to the listeners and, in select mode, toggle
 * that index.
 */
package com.fenviro.teacher.net.contacts.students;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.util.ImageUtils;

import java.util.List;

public class StudentRvwAdapter extends RecyclerView.Adapter<StudentRvwAdapter.MyViewHolder> {
	private static final int	COLOR_LEAVE		= 0xFF808080;
	private static final int	COLOR_NORMAL	= 0x00000000;
	private static final int	COLOR_SELECTED	= 0xFFB2E3FF;
	private static final int	COLOR_ONLINE	= 0xFF000000;
	private static final int	SPACE_TIME		= 200;
	public static final int		MODE_NORMAL		= 0;
	public static final int		MODE_SEAT		= 1;
	public static final int		MODE_SELECT		= 2;
	public static final int		NO_SELECTED		= -1;

	private Context				context;
	private List<Student>				mList;
	private OnItemClickListener	onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private int					mode		= MODE_NORMAL;
	private int					selectedId  = NO_SELECTED;
	private int 				viewMode    = MODE_SEAT;
	private int position;

	public StudentRvwAdapter(Context context, List<Student> list, int viewMode) {
		this.context = context;
		mList = list;
		this.viewMode = viewMode;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if(viewMode == MODE_SEAT) {
			view = LayoutInflater.from(context).inflate(R.layout.rvw_item_student_grid, parent, false);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.rvw_item_student_list, parent, false);
		}
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

        Student mStudent = mList.get(position);
        if (!mStudent.isNull) {
            if (mode == MODE_SEAT) {
                // selectedId is compared with the bind position as is, with no minus-one offset;
                // it changes only through setSelectedItemId, which does not refresh by itself.
                if (selectedId == position) {
                    holder.ll_content.setBackgroundResource(R.drawable.shape_bg_sel_seat);
                } else {
                    // COLOR_NORMAL is 0, and a resource id of 0 removes the background instead of
                    // painting a color.
                    holder.ll_content.setBackgroundResource(COLOR_NORMAL);
                }
                holder.iv_host_mode.setVisibility(View.VISIBLE);
                holder.iv_host_mode.setImageResource(R.drawable.ic_seat_small);
            } else if (mode == MODE_SELECT) {
                if (mStudent.isSelected) {
                    holder.ll_content.setBackgroundResource(R.drawable.shape_bg_sel);
                } else {
                    holder.ll_content.setBackgroundResource(COLOR_NORMAL);
                }
                holder.iv_host_mode.setVisibility(View.VISIBLE);
                holder.iv_host_mode.setImageResource((mStudent.isSelected) ? R.drawable.btn_check_on : R.drawable.btn_check_off);
            } else if (mode == MODE_NORMAL) {
                // ll_host is reset only here and in the placeholder branch; seat and select modes
                // leave it as previously set.
                holder.ll_host.setBackgroundResource(COLOR_NORMAL);
                holder.iv_host_mode.setVisibility(View.GONE);
                holder.iv_host_mode.setImageResource(0);
                holder.ll_content.setBackgroundResource(COLOR_NORMAL);
            }
            holder.itemView.setVisibility(View.VISIBLE);
        } else {
            holder.ll_host.setBackgroundResource(COLOR_NORMAL);
            holder.iv_host_mode.setVisibility(View.GONE);
            holder.iv_host_mode.setImageResource(0);
            holder.ll_content.setBackgroundResource(COLOR_NORMAL);

            // An empty seat keeps a visible blank cell in the grid, while the list layout hides
            // it.
            if (viewMode == MODE_SEAT) {
                holder.itemView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setVisibility(View.GONE);
            }
        }

        if (!mStudent.isNull) {
            holder.tv_host_name.setText(mStudent.name);

            holder.ll_content.setVisibility(View.VISIBLE);
            // Either LAN or WAN presence counts as online; offline students get gray text
            // (COLOR_LEAVE).
            boolean isOnline = (mStudent.isLanOnline || mStudent.isWanOnline);
            int textColor = isOnline ? COLOR_ONLINE : COLOR_LEAVE;

            // A screenshot is shown only for LAN-online students when Config.isShowScreen is on;
            // until a bitmap arrives the online placeholder shape is used, and WAN-only students
            // fall through to the avatar.
            if (Config.isShowScreen && mStudent.isLanOnline) {
                if (mStudent.mScreenBitmap != null) {
                    ImageUtils.loadImage(holder.iv_host_img, mStudent.mScreenBitmap);
                } else {
                    ImageUtils.loadImage(holder.iv_host_img, R.drawable.shape_bg_client_online);
                }
            } else {
                if (isOnline) {
                    ImageUtils.loadImage(holder.iv_host_img, ContactUtils.getHeadBySex(mStudent.sex, true));
                } else {
                    ImageUtils.loadImage(holder.iv_host_img, ContactUtils.getHeadBySex(mStudent.sex, false));
                }
            }

            //如果显示电量，但不在线，并且电量不大于0，就不显示电量信息
            if (Config.isShowBattery) {
                // Example: an offline student reporting 50 still shows 50 in gray, while an online
                // student with the default Integer.MIN_VALUE still has the row shown and that
                // value passed to ContactUtils.
                if (!isOnline && mStudent.battery <= 0) {
                    holder.vg_battery.setVisibility(View.GONE);
                } else {
                    holder.tv_battery.setText(ContactUtils.makeBatteryInfo(mStudent.battery));
                    holder.tv_battery.setTextColor(textColor);
                    ImageUtils.loadImage(holder.iv_battery, ContactUtils.getBatteryIcon(mStudent.battery));
                    holder.iv_battery.setColorFilter(ContactUtils.getBatteryColor(mStudent.battery, isOnline));
                    holder.vg_battery.setVisibility(View.VISIBLE);
                }
            } else {
                // Text is cleared as well as hidden so a recycled holder keeps no stale level.
                holder.tv_battery.setText("");
                holder.vg_battery.setVisibility(View.GONE);
            }

            if (mStudent.isSyncPC) {
                holder.iv_host_sync.setVisibility(View.VISIBLE);
            } else {
                holder.iv_host_sync.setVisibility(View.GONE);
            }

            // 0 hides the icon while keeping its space (INVISIBLE); 1 shows the normal lock and
            // any other value the red one.
            if (mStudent.lockState != 0) {
                holder.iv_host_lock.setVisibility(View.VISIBLE);
                if (mStudent.lockState == 1) {
                    holder.iv_host_lock.setImageResource(R.drawable.lock_small);
                } else {
                    holder.iv_host_lock.setImageResource(R.drawable.lock_small_red);
                }
            } else {
                holder.iv_host_lock.setVisibility(View.INVISIBLE);
            }

            // The unread badge appears only in normal mode, so select and seat modes hide it even
            // with pending messages.
            if (mStudent.msgCount > 0 && mode == MODE_NORMAL) {
                holder.tv_msg_count.setVisibility(View.VISIBLE);
                holder.tv_msg_count.setText(MessageUtils.makeMessageCount(mStudent));
            } else {
                holder.tv_msg_count.setVisibility(View.INVISIBLE);
                holder.tv_msg_count.setText("");
            }
        } else {
            // INVISIBLE keeps ll_content's space in the layout, unlike GONE.
            holder.vg_battery.setVisibility(View.GONE);
            holder.tv_host_name.setText("");
            holder.ll_content.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public int getItemCount() {
		// A null list shows as empty.
		return mList == null ? 0 : mList.size();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		this.onItemClickListener = l;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		this.onItemLongClickListener = l;
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		private ViewGroup ll_host;
		private ViewGroup ll_content;
		private ImageView iv_host_img;
		private ImageView iv_host_lock;
		private ImageView iv_host_mode;
		private ImageView iv_host_sync;
		private ImageView iv_host_internet;
		private TextView tv_host_name;
		private TextView tv_msg_count;

		private ViewGroup vg_battery;
		private ImageView iv_battery;
		private TextView tv_battery;

		public MyViewHolder(View itemView) {
			super(itemView);
			ll_host = (ViewGroup) itemView.findViewById(R.id.ll_host);
			// The cast requires ll_content to be a LinearLayout in both item layouts, or
			// construction throws ClassCastException.
			ll_content = (LinearLayout) itemView.findViewById(R.id.ll_content);
			iv_host_img = (ImageView)itemView.findViewById(R.id.iv_host_img);
			iv_host_lock = (ImageView)itemView.findViewById(R.id.iv_host_lock);
			iv_host_mode = (ImageView)itemView.findViewById(R.id.iv_host_mode);
			iv_host_sync = (ImageView)itemView.findViewById(R.id.iv_host_sync);
			tv_host_name = (TextView) itemView.findViewById(R.id.tv_host_name);
			tv_msg_count = (TextView) itemView.findViewById(R.id.tv_msg_count);
			iv_battery = (ImageView) itemView.findViewById(R.id.iv_battery);
			tv_battery = (TextView) itemView.findViewById(R.id.tv_battery);
			vg_battery = (ViewGroup) itemView.findViewById(R.id.vg_battery);
            // The starting image depends on Config.isShowScreen at inflation time;
            // onBindViewHolder replaces it for real students.
            if (Config.isShowScreen) {
                ImageUtils.loadImage(iv_host_img, R.drawable.shape_bg_gray);
            } else {
                ImageUtils.loadImage(iv_host_img, R.drawable.host_leave);
            }

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// getAdapterPosition() is shifted down by one before use: tapping adapter
					// position 2 toggles and reports index 1, while adapter position 0 gives -1
					// and NO_POSITION (-1) gives -2, both rejected by the check below.
					final int position = getAdapterPosition() - 1;
					if (position >= 0) {
						if (mode == MODE_SELECT) {
							setSelected(position);
						}
						if (onItemClickListener != null) {
							onItemClickListener.onItemClick(itemView, position);
						}
					}
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final int position = getAdapterPosition() - 1;
					// The long press is consumed only when it is reported; otherwise false lets
					// the default handling run.
					if (position >= 0 && onItemLongClickListener != null) {
						onItemLongClickListener.onItemLongClick(position);
						return true;
					}
					return false;
				}
			});
		}
	}


	public void cancelSelected() {
		cancelSelected(false);
	}
	/**
	 * isNoNotify true clears every isSelected flag without redrawing, for callers that refresh
	 * later themselves.
	 */
	public void cancelSelected(boolean isNoNotify){
		for(Student student : mList) {
			student.isSelected = false;
		}
		if(!isNoNotify) { 
			notifyDataSetChanged();
		}
	}

	public void setSelected(int position) {
		Student mStudent = mList.get(position);
		// Placeholders cannot be selected; each accepted toggle redraws the whole list.
		if (mStudent != null && !mStudent.isNull) {
			mStudent.isSelected = !mStudent.isSelected;
            notifyDataSetChanged();
		}
	}


	public void setMode(int mode) {
		this.mode = mode;

		// Switching to normal mode clears all selection flags, and cancelSelected already
		// refreshes; other modes only redraw. selectedId is kept in every case.
		if (mode == MODE_NORMAL) {
			cancelSelected();
		} else {
			notifyDataSetChanged();
		}
	}
	public int getMode() {
		return this.mode;
	}

	public int getSelectedItemId() {
		return this.selectedId;
	}
	
	public void setSelectedItemId(int selectedId) {
		this.selectedId = selectedId;
	}

	public void cancelSelectedItem(){
		setSelectedItemId(NO_SELECTED);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(int position);
	}

	@Override
	public int getItemViewType(int position) {
		// Every item reports the current viewMode as its type, so after setViewMode and a refresh,
		// holders inflated for the other layout are not reused for the new type.
		return viewMode;
	}

	/**
	 * No refresh here; callers must notify for the new layout to appear.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * Stores the caller's list reference without refreshing; changes to it are seen on the next
	 * bind.
	 */
	public void setList(List<Student> mList) {
		this.mList = mList;
	}

	public List<Student> getList() {
		return mList;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
