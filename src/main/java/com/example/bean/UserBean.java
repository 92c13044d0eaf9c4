/*
 * Holds a user's account and profile as public strings, plus their cars and friends as lists.
 * Friends are UserBeans themselves, so the structure can nest. The first constructor takes all
 * nineteen fields in order, the second leaves every field null, and the copy constructor copies
 * each field.
 */
package com.example.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 用户的账号信息
 * 
 */
public class UserBean implements Serializable {

	/**
	 * Serialized users stay readable while this value and the class shape stay compatible; a new
	 * value makes older streams fail to read.
	 */
	private static final long serialVersionUID = 5378196637431128395L;

	public String uid; // uid :唯一 ,从1开始自动进行自增长
	public String mail; // 用户的邮箱,也可以作为登录账号,所以是唯一的
	public String username; // 这里的username是用户的名字,不是用户的账号,所以其实可以重复,因为登陆的主要账号是uid
	public String password; // 用户登陆的密码
	public String isShowMyPrivate; // 是否在拼车时隐藏自己名字的标记，为0则不显示，为1则显示
	public String hasAvator; // 是否已经设定过头像了,0表示没有,1表示已经设定
	public String sex; // 性别 0女1男2保密
	public String phone; // 手机号
	public String firstDrive; // 初次驾车时间,格式为yyyy--mm--dd,php后台也有对这个时间进行比较,格式为yyyy-mm-dd
	public String birthday; // 生日,格式为yyyy--mm--dd
	public String home; // 家乡
	public String company; // 所在公司
	public String regTime; // 该用户的注册时间,格式为yyyy--mm--dd hh::mm::ss
	public String isMyLocationShow; // 是否在地图上显示我的位置
	public List<UserCarInfoBean> cars; // 车辆信息,可以没有车 ,车辆拥有了才有玩的意义,因此这个需要包含比较多的信息,所以放在最后来显示
	/**
	 * Stored as a string, so compare it with "-1" or parse it before indexing; e.g. "0" selects
	 * cars.get(0).
	 */
	public String currentCarIndex; // 当前选择的车辆在cars中的索引,如果当前没有车或者当前选择的车没有加入到这里,为-1
	public String lastOnlineTime; // 该用户上次刷新过身份信息(包括心跳以及本地ip)的时间(格式为yyyy--mm--dd hh::mm::ss)
	public List<UserBean> friends; // 该用户的好友信息,也有自己的好友列表
	public String lastPosition; // 该用户最后的位置,格式为latitude:XXX#longitude:XXX,经纬度

	/**
	 * All nineteen parameters are Strings or Lists in field order, so swapped arguments of the
	 * same type still compile.
	 */
	public UserBean(String uid, String mail, String username, String password,
			String isShowMyPrivate, String hasAvator, String sex,
			String phone, String firstDrive, String birthday, String home,
			String company, String regTime, String isMyLocationShow,
			List<UserCarInfoBean> cars, String currentCarIndex,
			String lastOnlineTime, List<UserBean> friends, String lastPosition) {
		super();
		this.uid = uid;
		this.mail = mail;
		this.username = username;
		this.password = password;
		this.isShowMyPrivate = isShowMyPrivate;
		this.hasAvator = hasAvator;
		this.sex = sex;
		this.phone = phone;
		this.firstDrive = firstDrive;
		this.birthday = birthday;
		this.home = home;
		this.company = company;
		this.regTime = regTime;
		this.isMyLocationShow = isMyLocationShow;
		this.cars = cars;
		this.currentCarIndex = currentCarIndex;
		this.lastOnlineTime = lastOnlineTime;
		this.friends = friends;
		this.lastPosition = lastPosition;
	}

	public UserBean() {

	}

	/**
	 * 复制另一个用户的全部信息(列表为共享引用)
	 */
	public UserBean(UserBean userBean) {
		// The cars and friends fields end up as the same list objects, so an entry added or
		// removed through either bean is seen by both; a null argument throws NullPointerException
		// here.
		this.uid = userBean.uid;
		this.mail = userBean.mail;
		this.username = userBean.username;
		this.password = userBean.password;
		this.isShowMyPrivate = userBean.isShowMyPrivate;
		this.hasAvator = userBean.hasAvator;
		this.sex = userBean.sex;
		this.phone = userBean.phone;
		this.firstDrive = userBean.firstDrive;
		this.birthday = userBean.birthday;
		this.home = userBean.home;
		this.company = userBean.company;
		this.regTime = userBean.regTime;
		this.isMyLocationShow = userBean.isMyLocationShow;
		this.cars = userBean.cars;
		this.currentCarIndex = userBean.currentCarIndex;
		this.lastOnlineTime = userBean.lastOnlineTime;
		this.friends = userBean.friends;
		this.lastPosition = userBean.lastPosition;
	}

}
