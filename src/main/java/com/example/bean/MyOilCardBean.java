package com.example.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户的一张加油卡
 */
public class MyOilCardBean implements Parcelable {

	public String id; // 加油卡记录id
	public String number; // 加油卡卡号
	public String phone; // 加油卡绑定的手机号

	public MyOilCardBean(String id, String number, String phone) {
		super();
		this.id = id;
		this.number = number;
		this.phone = phone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order id, number, phone must match the reads in createFromParcel.
		dest.writeString(id);
		dest.writeString(number);
		dest.writeString(phone);
	}

	public static final Parcelable.Creator<MyOilCardBean> CREATOR = new Parcelable.Creator<MyOilCardBean>() {

		@Override
		public MyOilCardBean createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the three reads land in id, number,
			// phone.
			return new MyOilCardBean(source.readString(), source.readString(), source.readString());
		}

		@Override
		public MyOilCardBean[] newArray(int size) {
			return new MyOilCardBean[size];
		}
	};
}
