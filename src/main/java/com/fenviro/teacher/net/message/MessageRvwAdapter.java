/*
 * Binds a list of MessageRecorder entries to chat rows in a RecyclerView. For each row,
 * onBindViewHolder sets the sender name and colours from the message direction. It then shows
 * whichever of five content groups (text, file, image, audio, URL) matches the message type, and
 * adds a date header when the day changes from the previous record. playPosition, set from
 * outside, picks the audio row whose play animation runs; animation changes are posted to a
 * Handler. Taps in a row go to listeners registered through the setters, after the adapter
 * position is shifted down by one.
 */
package com.fenviro.teacher.net.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.attributes.FileAttr;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.ui.dao.OnImageClickListener;
import com.fenviro.teacher.ui.dao.OnSpeakClickListener;
import com.fenviro.teacher.ui.dao.OnUrlClickListener;
import com.fenviro.teacher.util.ConvertUtils;
import com.fenviro.teacher.util.DateTimeUtils;
import com.fenviro.teacher.util.FileUtils;
import com.fenviro.teacher.util.ImageUtils;
import com.fenviro.teacher.util.Utils;

import java.io.File;
import java.util.List;

public class MessageRvwAdapter extends RecyclerView.Adapter<MessageRvwAdapter.MyViewHolder> {

    /**
     * The caller's list reference is stored as given, not copied, so binds and clicks read
     * whatever that list holds at the time.
     */
    private List<MessageRecorder> mList;
    /**
     * When true, the first row always gets a date header, because it has no previous record to
     * compare with.
     */
    private boolean isRecorderToLast;

    /**
     * Row index whose audio animation plays; any value that matches no position (such as the
     * initial SPEAK_NO_PLAY) leaves every audio row static.
     */
    private int playPosition=MessageConst.SPEAK_NO_PLAY;
    private OnSpeakClickListener onSpeakClickListener;
    private OnUrlClickListener onUrlClickListener;
    private OnImageClickListener onImageClickListener;
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * A no-argument Handler uses the looper of the thread that builds the adapter; runnables
     * posted during binding run there after the current bind returns.
     */
    private Handler mHandler = new Handler();
    public MessageRvwAdapter(Context context, List<MessageRecorder> mList) {
        this.context=context;
        this.mList = mList;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.lv_item_message,parent,false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // A null entry leaves the holder exactly as it was.
        MessageRecorder record = mList.get(position);
        if(record!=null){
            Contact contact= ContactUtils.findContactByUserId(record.clientId);
            // A contact that can't be found is replaced by a placeholder built from the client id,
            // so contact is non-null from here on.
            if(contact==null) contact=new Contact(record.clientId);
            // System contacts hide the contact header group; all others show it.
            if(ContactUtils.isSystemContact(contact)){
                holder.vg_contact.setVisibility(ViewGroup.GONE);
            }else{
                holder.vg_contact.setVisibility(ViewGroup.VISIBLE);
            }
            // Outgoing messages show the signed-in user's name from UserUtils.user; incoming ones
            // show the contact's name in blue.
            if(record.isSendOut){
                holder.tv_name.setText(UserUtils.user.name);
                holder.tv_name.setTextColor(MessageColor.COLOR_ME_NAME);
                holder.tv_time.setTextColor(MessageColor.COLOR_ME_NAME);
            }else{
                if(contact!=null) holder.tv_name.setText(contact.name);
                else holder.tv_name.setText(record.clientId);
                holder.tv_name.setTextColor(Color.BLUE);
                holder.tv_time.setTextColor(Color.BLUE);
            }
            holder.tv_time.setText(MessageUtils.makeMessageTime(record.time));
            // Each type branch sets the visibility of all five groups, because holders are
            // recycled and may still show another type's group.
            if(record.message.type==MessageConst.TYPE_TEXT){
                holder.tv_content.setText(record.message.content);
                holder.iv_content.setImageBitmap(null);
                holder.vg_type_text.setVisibility(ViewGroup.VISIBLE);
                holder.vg_type_file.setVisibility(ViewGroup.GONE);
                holder.vg_type_image.setVisibility(ViewGroup.GONE);
                holder.vg_type_speak.setVisibility(ViewGroup.GONE);
                holder.vg_type_url.setVisibility(ViewGroup.GONE);
                // Text styling comes from the message's attr string; the size is applied in sp, so
                // it follows the user's font scale.
                TextAttr textAttr=MessageUtils.parseTextAttr(record.message.attr);
                holder.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textAttr.fontSize);
                holder.tv_content.setTextColor(textAttr.fontColor);
                holder.tv_content.setTypeface(Typeface.defaultFromStyle(UIUtils.getFontAttr(textAttr)));
            }else if(record.message.type==MessageConst.TYPE_FILE){
                holder.tv_content.setText(record.message.content);
                holder.iv_content.setImageBitmap(null);
                holder.vg_type_text.setVisibility(ViewGroup.GONE);
                holder.vg_type_file.setVisibility(ViewGroup.VISIBLE);
                holder.vg_type_image.setVisibility(ViewGroup.GONE);
                holder.vg_type_speak.setVisibility(ViewGroup.GONE);
                holder.vg_type_url.setVisibility(ViewGroup.GONE);
                ImageUtils.loadImage(holder.iv_fileicon, R.drawable.ic_file);
                FileAttr fileAttr=MessageUtils.parseFileAttr(record.message.attr);
                // For an outgoing file, the state label is hidden; the name line reads "File
                // <title>(<size>) sent" and the size line notes that the server keeps it at least
                // seven days.
                if(record.isSendOut){
                    holder.tv_filestate.setVisibility(ViewGroup.GONE);
                    holder.tv_filename.setText("文件  "+record.message.title+"("+(FileUtils.getFileLen(fileAttr.fileSize))+")  已发送");
                    holder.tv_filesize.setText("服务器将保存至少7天");
                }else{
                    holder.tv_filestate.setVisibility(ViewGroup.VISIBLE);
                    holder.tv_filename.setText(record.message.title);
                    holder.tv_filesize.setText(FileUtils.getFileLen(fileAttr.fileSize));
                    if(record.message.content.startsWith("local://")){
                        holder.tv_filestate.setText("已下载");
                        holder.tv_filestate.setTextColor(Color.BLUE);
                    }else{
                        holder.tv_filestate.setText("未下载");
                        holder.tv_filestate.setTextColor(MessageColor.COLOR_FILE_UN_DOWNLOAD);
                    }
                }
            }else if(record.message.type==MessageConst.TYPE_IMAGE){
                // The image comes from the file that MessageUtils resolves for this record and is
                // decoded to the dp target size converted to pixels for this screen.
                File f= MessageUtils.getMessageForFile(record);
                int w= Utils.dip2px(context,MessageConst.IMAGE_WIDTH_DIP);
                int h=Utils.dip2px(context, MessageConst.IMAGE_HEIGHT_DIP);
                ImageUtils.loadImageFromFile(holder.iv_content,f, w, h);
                holder.tv_content.setText("");
                holder.vg_type_text.setVisibility(ViewGroup.GONE);
                holder.vg_type_file.setVisibility(ViewGroup.GONE);
                holder.vg_type_image.setVisibility(ViewGroup.VISIBLE);
                holder.vg_type_speak.setVisibility(ViewGroup.GONE);
                holder.vg_type_url.setVisibility(ViewGroup.GONE);
            }else if(record.message.type==MessageConst.TYPE_AUDIO){
                holder.vg_type_text.setVisibility(ViewGroup.GONE);
                holder.vg_type_file.setVisibility(ViewGroup.GONE);
                holder.vg_type_image.setVisibility(ViewGroup.GONE);
                holder.vg_type_speak.setVisibility(ViewGroup.VISIBLE);
                holder.vg_type_url.setVisibility(ViewGroup.GONE);
                holder.iv_content.setImageBitmap(null);
                // The clip length is stored in param1 of the file attributes; it is converted to a
                // long before being formatted for display.
                FileAttr fileAttr=MessageUtils.parseFileAttr(record.message.attr);
                holder.tv_speak_time.setText(MessageUtils.makeSpeakLen(ConvertUtils.toLong(fileAttr.param1)));
                // Only the row equal to playPosition gets the animated drawable and a posted
                // start; every other audio row posts a stop and shows the static image. Because
                // the posts run after this method returns, they act on the drawable set here.
                if(position==playPosition){
                    holder.iv_speak_play.setImageResource(R.drawable.anim_play_speak);
                    mHandler.post(new PlayRunnable(holder.iv_speak_play,true));
                }else{
                    mHandler.post(new PlayRunnable(holder.iv_speak_play,false));
                    holder.iv_speak_play.setImageResource(R.drawable.x7);
                }
            }else if(record.message.type==MessageConst.TYPE_URL){
                holder.tv_url.setText(record.message.content);
                // paramInt of the message is what gets formatted as the link's validity text.
                holder.tv_url_time.setText(MessageUtils.makeUrlValidTime(record.message.paramInt));
                holder.iv_content.setImageBitmap(null);
                holder.vg_type_text.setVisibility(ViewGroup.GONE);
                holder.vg_type_file.setVisibility(ViewGroup.GONE);
                holder.vg_type_image.setVisibility(ViewGroup.GONE);
                holder.vg_type_speak.setVisibility(ViewGroup.GONE);
                holder.vg_type_url.setVisibility(ViewGroup.VISIBLE);
            }
            // A header appears when the previous record's date text differs from this one's. For
            // example, a record at 23:50 followed by one at 00:10 the next day shows the date
            // above the second. If the previous entry is null, no header appears.
            boolean isDate=false;
            if(position>0){
                MessageRecorder preRecord=mList.get(position-1);
                if(preRecord!=null){
                    if(!DateTimeUtils.isSameDateText(preRecord.time,record.time)){
                        isDate=true;
                    }else isDate=false;
                }
            }else {
                if(isRecorderToLast()) isDate=true;
            }
            if(isDate){
                holder.tv_date.setVisibility(ViewGroup.VISIBLE);
                holder.tv_date.setText(MessageUtils.makeDateOnly(record.time));
            }else{
                holder.tv_date.setVisibility(ViewGroup.GONE);
                holder.tv_date.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before data arrives.
        return mList==null?0:mList.size();
    }
    public boolean isRecorderToLast() {
        return isRecorderToLast;
    }

    public void setRecorderToLast(boolean recorderToLast) {
        isRecorderToLast = recorderToLast;
    }

    /**
     * Only stores the index; a row reflects it the next time it is bound.
     */
    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    /**
     * Looks up every view once when the holder is created; the listeners attached here are shared
     * by all items later bound to it and read the position only at tap time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        ViewGroup vg_contact;
        TextView tv_date;
        TextView tv_name;
        TextView tv_username;
        TextView tv_time;
        TextView tv_content;
        ImageView iv_content;
        ViewGroup vg_file;
        TextView tv_filename;
        TextView tv_filesize;
        TextView tv_filestate;
        ImageView iv_fileicon;
        ViewGroup vg_speak;
        ImageView iv_speak_time;
        TextView tv_speak_time;
        ImageView iv_speak_play;
        TextView tv_url;
        TextView tv_url_time;
        ViewGroup vg_type_text;
        ViewGroup vg_type_file;
        ViewGroup vg_type_image;
        ViewGroup vg_type_speak;
        ViewGroup vg_type_url;
        public MyViewHolder(View itemView) {
            super(itemView);
            vg_contact=(ViewGroup)itemView.findViewById(R.id.vg_contact);
            tv_date=(TextView)itemView.findViewById(R.id.tv_date);
            tv_name=(TextView)itemView.findViewById(R.id.tv_name);
            tv_username=(TextView)itemView.findViewById(R.id.tv_username);
            tv_time=(TextView)itemView.findViewById(R.id.tv_time);
            tv_content=(TextView)itemView.findViewById(R.id.tv_content);
            iv_content=(ImageView)itemView.findViewById(R.id.iv_content);
            vg_file=(ViewGroup)itemView.findViewById(R.id.vg_file);
            tv_filename=(TextView)itemView.findViewById(R.id.tv_filename);
            tv_filesize=(TextView)itemView.findViewById(R.id.tv_filesize);
            tv_filestate=(TextView)itemView.findViewById(R.id.tv_filestate);
            iv_fileicon=(ImageView)itemView.findViewById(R.id.iv_fileicon);
            vg_speak=(ViewGroup)itemView.findViewById(R.id.vg_speak);
            iv_speak_time=(ImageView)itemView.findViewById(R.id.iv_speak_time);
            tv_speak_time=(TextView)itemView.findViewById(R.id.tv_speak_time);
            iv_speak_play=(ImageView)itemView.findViewById(R.id.iv_speak_play);
            tv_url=(TextView)itemView.findViewById(R.id.tv_url);
            tv_url_time=(TextView)itemView.findViewById(R.id.tv_url_time);
            vg_type_text=(ViewGroup)itemView.findViewById(R.id.vg_type_text);
            vg_type_file=(ViewGroup)itemView.findViewById(R.id.vg_type_file);
            vg_type_image=(ViewGroup)itemView.findViewById(R.id.vg_type_image);
            vg_type_speak=(ViewGroup)itemView.findViewById(R.id.vg_type_speak);
            vg_type_url=(ViewGroup)itemView.findViewById(R.id.vg_type_url);
            iv_speak_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is reduced by one before use, and any result below zero
                    // is dropped. For example, adapter position 3 reports 2, while adapter
                    // position 0, or the NO_POSITION value -1 from an unbound holder, reports
                    // nothing.
                    int position=getAdapterPosition()-1;
                    if(position>=0&&onSpeakClickListener!=null){
                        onSpeakClickListener.onPlay(position);
                    }
                }
            });
            iv_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position=getAdapterPosition()-1;
                    if(position>=0) {
                        // The record is fetched with the same shifted index that is passed to the
                        // listener, so the file and the reported position refer to the same list
                        // entry.
                        MessageRecorder record = mList.get(position);
                        if (record != null) {
                            File f = MessageUtils.getMessageForFile(record);
                            if (onImageClickListener != null) {
                                onImageClickListener.onImageClick(position, f);
                            }
                        }
                    }
                }
            });
            tv_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position=getAdapterPosition()-1;
                    if(position>=0) {
                        MessageRecorder record = mList.get(position);
                        if (record != null) {
                            if(onUrlClickListener!=null){
                                // The URL string handed to the listener is the message content,
                                // the same text shown in tv_url.
                                onUrlClickListener.onUrlClick(record.message.content,position);
                            }
                        }
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position=getAdapterPosition()-1;
                    if(position>=0&&onItemClickListener!=null){
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    /**
     * Carries a target view and a play flag to UIUtils.playAnim, so the animation call can be
     * deferred through the Handler instead of running mid-bind.
     */
    private class PlayRunnable implements Runnable{
        ImageView iv;
        boolean isPlay;
        public PlayRunnable(ImageView iv,boolean isPlay) {
            this.iv=iv;
            this.isPlay=isPlay;
        }
        @Override
        public void run() {
            UIUtils.playAnim(iv,isPlay);
        }
    }
    /**
     * Listeners may stay null; every click handler checks before calling, so unset listeners just
     * ignore taps.
     */
    public void setOnSpeakClickListener(OnSpeakClickListener onSpeakClickListener) {
        this.onSpeakClickListener = onSpeakClickListener;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnUrlClickListener(OnUrlClickListener onUrlClickListener) {
        this.onUrlClickListener = onUrlClickListener;
    }

    /**
     * Receives the shifted list index of a tapped row, not the raw adapter position.
     */
    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
