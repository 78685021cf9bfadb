/*
 * Parcelable holder for a host's name and IP and for a user's name and id, so it can be passed
 * between Android components; all four fields start as empty strings.
 */
package com.fenviro.teacher.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主机数据
 *
 */
public class BaseHost implements Parcelable {
    /**
     * 主机名称
     */
	public String name = "";
    /**
     * 主机IP
     */
	public String ip = "";
    /**
     * 用户名称
     */
	public String userName = "";
    /**
     * 用户Id
     */
	public String userId = "";

    /**
     * 实例化对象
     */
	public BaseHost() {

	}

    /**
     * 实例化对象
     *
     * @param userId
     * @param userName
     * @param name
     */
	public BaseHost(String userId, String userName, String name) {
		// This constructor leaves ip as an empty string.
		this.userId = userId;
		this.userName = userName;
		this.name = name;
	}

	/**
	 * Fields are read in the same order writeToParcel writes them: name, ip, userName, userId.
	 * Changing one order without the other swaps values between fields.
	 */
	protected BaseHost(Parcel in) {
		name = in.readString();
		ip = in.readString();
		userName = in.readString();
		userId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(ip);
		dest.writeString(userName);
		dest.writeString(userId);
	}

	public static final Creator<BaseHost> CREATOR = new Creator<BaseHost>() {
		@Override
		public BaseHost createFromParcel(Parcel in) {
			return new BaseHost(in);
		}

		@Override
		public BaseHost[] newArray(int size) {
			return new BaseHost[size];
		}
	};
}
