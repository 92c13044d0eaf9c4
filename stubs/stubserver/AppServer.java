/*
 * Part of the stub server (see StubServer.java): stands in for the app's own PHP server,
 * http://203.0.113.10:8081/assistant/ (also reached as 203.0.113.1 and 203.0.113.45, one server).
 * Answers every /assistant/*.php path the app calls, and the uploaded files under
 * /assistant/upload/, from its in-memory state (users, mail codes, friends and requests, cars,
 * messages, comments, oil cards, recharge history) and from the data file: "users" (accounts
 * present at start) and "catalogue" (the car catalogue: one object per car; brands and types are
 * read from the cars). Replies are {"status":"success"[,"data":..]} or another status word.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer implements Service {
	/** the user fields, as JsonConvert.jsonUser2UserBean reads them (plus "cars" and "friends") */
	static final String[] USER_KEYS = { "uid", "mail", "username", "password", "isshowmyprivate", "hasavator", "sex",
			"phone", "firstdrive", "birthday", "home", "company", "regtime", "ismylocationshow", "currentcarindex",
			"lastonlinetime", "lastposition" };
	/** fields update_user_info.php may change */
	static final String[] USER_INFO_KEYS = { "username", "isshowmyprivate", "currentcarindex", "sex", "phone",
			"firstdrive", "birthday" };
	/** a catalogue car, as JsonConvert.jsonCarInfo2CarInfoBean reads it */
	static final String[] CAR_KEYS = { "brand_id", "brand_name", "type_id", "type_name", "car_id", "car_name",
			"price", "level", "from_where", "year", "gearbox", "longHighWith", "bodyStructure1", "maximumSpeed",
			"officialAcceleration", "ministryOfIntegratedFuelConsumption", "vehicleQuality", "mailVolume",
			"bodyStructure2", "doorNum", "seatNum", "model", "displacement", "intakeForm", "fuelForm", "fuel",
			"fuleWay", "environmentalProtection", "drivingMethod", "frontBrakeType", "brakeType", "parkingBrakeType" };
	/** a user's car adds these (plus "cid", "uid", "addTime") */
	static final String[] USER_CAR_KEYS = { "nickName", "VehicleID", "motor_num", "regNum", "licencePlate", "cntFuel",
			"runDistance", "engineIsBroken", "gearBoxIsBroken", "lightIsBroken", "buyDate", "otherInfo" };

	static class User {
		Map<String, String> f = new LinkedHashMap<String, String>();
		List<String> friends = new ArrayList<String>();
	}

	static class Msg {
		String mid, uid, content, time;
		List<String> pics = new ArrayList<String>();
		Set<String> goods = new HashSet<String>();
	}

	private final StubServer server;
	private final Random random = new Random();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	/** pending registrations by mail: username, password, code */
	private final Map<String, String[]> regInfos = new HashMap<String, String[]>();
	/** password reset codes by mail */
	private final Map<String, String> modPassCodes = new HashMap<String, String>();
	/** friend requests: {from uid, to uid} */
	private final List<String[]> friendReqs = new ArrayList<String[]>();
	private final Map<String, Map<String, String>> cars = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Msg> msgs = new LinkedHashMap<String, Msg>();
	private final Map<String, Map<String, String>> comments = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> oilCards = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> oilHistory = new LinkedHashMap<String, Map<String, String>>();
	/** uploaded files by path, e.g. /assistant/upload/pic/x.jpg */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextUid = 1, nextCid = 1, nextMid = 1, nextComId = 1, nextCardId = 1, nextHistoryId = 1;

	public AppServer(StubServer server) {
		this.server = server;
		JSONArray seeds = server.data.optJSONArray("users");
		for (int i = 0; seeds != null && i < seeds.length(); i++) {
			JSONObject seed = seeds.optJSONObject(i);
			User u = newUser(seed.optString("mail"), seed.optString("username"), seed.optString("password"));
			for (String key : USER_KEYS) {
				if (seed.has(key) && !"uid".equals(key)) {
					u.f.put(key, seed.optString(key));
				}
			}
		}
	}

	@Override
	public synchronized Reply handle(Req r) throws Exception {
		if (r.path.startsWith("/assistant/upload/")) {
			byte[] file = files.get(r.path);
			return file == null ? null : new Reply(200, "image/jpeg", file);
		}
		if (!r.path.startsWith("/assistant/") || !r.path.endsWith(".php")) {
			return null;
		}
		String name = r.path.substring("/assistant/".length(), r.path.length() - ".php".length());
		switch (name) {
		case "add_reg_info": return addRegInfo(r);
		case "reg": return reg(r);
		case "login": return login(r);
		case "add_mod_pass_info": return addModPassInfo(r);
		case "mod_pass": return modPass(r);
		case "get_new_users": return getNewUsers(r);
		case "get_users_by_uids": return getUsersByUids(r);
		case "search_user": return searchUser(r);
		case "get": return get(r);
		case "update_user_info": return updateUserInfo(r);
		case "set_address": return setAddress(r);
		case "upload_avator": return uploadAvator(r);
		case "add_friend_req": return addFriendReq(r);
		case "get_friend_req": return getFriendReq(r);
		case "handle_friend_req": return handleFriendReq(r);
		case "update_user_rt_data": return updateUserRTData(r);
		case "update_car_rt_data": return updateCarRTData(r);
		case "leave_message": return leaveMessage(r);
		case "upload_pic": return uploadPic(r);
		case "get_message": return getMessage(r);
		case "forward_message": return forwardMessage(r);
		case "good_operation": return goodOperation(r);
		case "del_message": return delMessage(r);
		case "add_comment": return addComment(r);
		case "get_comment": return getComment(r);
		case "get_msg_with_unread_com": return getMsgWithUnreadCom(r);
		case "add_custom_car": return addCustomCar(r);
		case "update_user_car_info": return updateUserCarInfo(r);
		case "del_user_car": return delUserCar(r);
		case "get_car_brands": return getCarBrands();
		case "get_car_data": return getCarData(r);
		case "add_oil_card": return addOilCard(r);
		case "get_oil_cards": return getOilCards(r);
		case "del_oil_card": return delOilCard(r);
		case "add_oil_order_history": return addOilOrderHistory(r);
		case "get_oil_order_history": return getOilOrderHistory(r);
		case "del_oil_order_history": return delOilOrderHistory(r);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- replies

	private static Reply ok() throws Exception {
		return Reply.json(new JSONObject().put("status", "success"));
	}

	private static Reply ok(Object data) throws Exception {
		return Reply.json(new JSONObject().put("status", "success").put("data", data));
	}

	private static Reply status(String word) throws Exception {
		return Reply.json(new JSONObject().put("status", word));
	}

	private static Reply error() throws Exception {
		return status("error");
	}

	// ---------------------------------------------------------------- helpers

	private String now() {
		return sdf.format(new Date());
	}

	private String newCode() {
		return String.valueOf(10000 + random.nextInt(90000));
	}

	private User newUser(String mail, String username, String password) {
		User u = new User();
		String uid = String.valueOf(nextUid++);
		String now = now();
		String[] values = { uid, mail, username, password, "1", "0", "2", "", "", "", "", "", now, "1", "-1", now, "" };
		for (int i = 0; i < USER_KEYS.length; i++) {
			u.f.put(USER_KEYS[i], values[i]);
		}
		users.put(uid, u);
		return u;
	}

	private User userByMail(String mail) {
		for (User u : users.values()) {
			if (u.f.get("mail").equalsIgnoreCase(mail)) {
				return u;
			}
		}
		return null;
	}

	/** the user named by the uid parameter, when the password parameter is theirs */
	private User auth(Req r, String uidKey) {
		User u = r.p(uidKey) == null ? null : users.get(r.p(uidKey));
		return u != null && u.f.get("password").equals(r.p("password")) ? u : null;
	}

	private static String param(Req r, String key) {
		return r.p(key) == null ? "" : r.p(key);
	}

	private static int intParam(Req r, String key, int def) {
		try {
			return Integer.parseInt(r.p(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static <T> List<T> page(List<T> list, Req r) {
		int begin = Math.max(0, intParam(r, "begin", 0));
		int end = Math.min(list.size(), begin + Math.max(0, intParam(r, "number", list.size())));
		return begin >= end ? new ArrayList<T>() : list.subList(begin, end);
	}

	/** a user as JsonConvert.jsonUser2UserBean reads it; friends go one level deep (their own friends empty) */
	private JSONObject userJson(User u, boolean withFriends) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : USER_KEYS) {
			json.put(key, u.f.get(key));
		}
		JSONArray jsonCars = new JSONArray();
		for (Map<String, String> car : cars.values()) {
			if (car.get("uid").equals(u.f.get("uid"))) {
				jsonCars.put(new JSONObject(car));
			}
		}
		json.put("cars", jsonCars);
		JSONArray jsonFriends = new JSONArray();
		if (withFriends) {
			for (String fid : u.friends) {
				jsonFriends.put(userJson(users.get(fid), false));
			}
		}
		json.put("friends", jsonFriends);
		return json;
	}

	private JSONArray usersJson(List<User> list) throws Exception {
		JSONArray array = new JSONArray();
		for (User u : list) {
			array.put(userJson(u, true));
		}
		return array;
	}

	/** a message as JsonConvert.jsonMessage2MessageBean reads it: "pic" is "0" or [{"path":..}] */
	private JSONObject msgJson(Msg m) throws Exception {
		JSONObject json = new JSONObject();
		json.put("mid", m.mid).put("uid", m.uid).put("content", m.content).put("good", String.valueOf(m.goods.size()))
				.put("time", m.time);
		if (m.pics.isEmpty()) {
			json.put("pic", "0");
		} else {
			JSONArray pics = new JSONArray();
			for (String path : m.pics) {
				pics.put(new JSONObject().put("path", path));
			}
			json.put("pic", pics);
		}
		json.put("user", userJson(users.get(m.uid), true));
		return json;
	}

	private JSONArray msgsJson(List<Msg> list) throws Exception {
		JSONArray array = new JSONArray();
		for (Msg m : list) {
			array.put(msgJson(m));
		}
		return array;
	}

	/** messages, newest first */
	private List<Msg> newestMsgs() {
		List<Msg> list = new ArrayList<Msg>(msgs.values());
		Collections.reverse(list);
		return list;
	}

	private JSONObject commentJson(Map<String, String> c) throws Exception {
		JSONObject json = new JSONObject(c);
		json.put("sender_name", users.get(c.get("sender")).f.get("username"));
		json.put("receiver_name", users.get(c.get("receiver")).f.get("username"));
		return json;
	}

	private Map<String, String> ownCar(User u, String cid) {
		Map<String, String> car = cid == null ? null : cars.get(cid);
		return car != null && car.get("uid").equals(u.f.get("uid")) ? car : null;
	}

	// ---------------------------------------------------------------- accounts

	/** add_reg_info.php?mail&username&password: mails a code; "exists" when the mail is registered */
	private Reply addRegInfo(Req r) throws Exception {
		String mail = param(r, "mail").trim();
		if ("".equals(mail) || "".equals(param(r, "username")) || "".equals(param(r, "password"))) {
			return error();
		}
		if (userByMail(mail) != null) {
			return status("exists");
		}
		String code = newCode();
		regInfos.put(mail.toLowerCase(), new String[] { r.p("username"), r.p("password"), code });
		server.sendMail(mail, "Registration code: " + code);
		return ok();
	}

	/** reg.php?mail&code: creates the account of the pending registration; data = the new user */
	private Reply reg(Req r) throws Exception {
		String mail = param(r, "mail").trim();
		String[] info = regInfos.get(mail.toLowerCase());
		if (info == null || !info[2].equals(param(r, "code").trim()) || userByMail(mail) != null) {
			return error();
		}
		regInfos.remove(mail.toLowerCase());
		return ok(userJson(newUser(mail, info[0], info[1]), true));
	}

	/** login.php?mail&password: "exists" when the mail is not registered, "error" for a wrong password */
	private Reply login(Req r) throws Exception {
		User u = userByMail(param(r, "mail").trim());
		if (u == null) {
			return status("exists");
		}
		if (!u.f.get("password").equals(r.p("password"))) {
			return error();
		}
		return ok(userJson(u, true));
	}

	/** add_mod_pass_info.php?mail: mails a reset code; "exists" when the mail is not registered */
	private Reply addModPassInfo(Req r) throws Exception {
		String mail = param(r, "mail").trim();
		if (userByMail(mail) == null) {
			return status("exists");
		}
		String code = newCode();
		modPassCodes.put(mail.toLowerCase(), code);
		server.sendMail(mail, "Password reset code: " + code);
		return ok();
	}

	/** mod_pass.php?mail&code&password */
	private Reply modPass(Req r) throws Exception {
		String mail = param(r, "mail").trim();
		User u = userByMail(mail);
		String code = modPassCodes.get(mail.toLowerCase());
		if (u == null || code == null || !code.equals(param(r, "code").trim()) || "".equals(param(r, "password"))) {
			return error();
		}
		modPassCodes.remove(mail.toLowerCase());
		u.f.put("password", r.p("password"));
		return ok();
	}

	// ---------------------------------------------------------------- users

	/** get_new_users.php?begin&number: newest users first */
	private Reply getNewUsers(Req r) throws Exception {
		List<User> list = new ArrayList<User>(users.values());
		Collections.reverse(list);
		return ok(usersJson(page(list, r)));
	}

	/** get_users_by_uids.php?uids=1,2,3: in the order asked, unknown uids left out */
	private Reply getUsersByUids(Req r) throws Exception {
		List<User> list = new ArrayList<User>();
		for (String uid : param(r, "uids").split(",")) {
			User u = users.get(uid.trim());
			if (u != null && !list.contains(u)) {
				list.add(u);
			}
		}
		return ok(usersJson(list));
	}

	/** search_user.php?keyword: users whose name or mail holds the keyword, or whose uid it is */
	private Reply searchUser(Req r) throws Exception {
		String keyword = param(r, "keyword").trim().toLowerCase();
		List<User> list = new ArrayList<User>();
		if (!"".equals(keyword)) {
			for (User u : users.values()) {
				if (u.f.get("username").toLowerCase().contains(keyword) || u.f.get("mail").toLowerCase().contains(keyword)
						|| u.f.get("uid").equals(keyword)) {
					list.add(u);
				}
			}
		}
		return ok(usersJson(list));
	}

	/** get.php?type=user&uid or type=car&cid */
	private Reply get(Req r) throws Exception {
		if ("user".equals(r.p("type")) && users.containsKey(param(r, "uid"))) {
			return ok(userJson(users.get(r.p("uid")), true));
		}
		if ("car".equals(r.p("type")) && cars.containsKey(param(r, "cid"))) {
			return ok(new JSONObject(cars.get(r.p("cid"))));
		}
		return error();
	}

	/** update_user_info.php?uid&password&username&isshowmyprivate&currentcarindex&sex&phone&firstdrive&birthday */
	private Reply updateUserInfo(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		for (String key : USER_INFO_KEYS) {
			if (r.p(key) != null) {
				u.f.put(key, r.p(key));
			}
		}
		return ok(userJson(u, true));
	}

	/** set_address.php?uid&password&address&col=home|company */
	private Reply setAddress(Req r) throws Exception {
		User u = auth(r, "uid");
		String col = r.p("col");
		if (u == null || !("home".equals(col) || "company".equals(col))) {
			return error();
		}
		u.f.put(col, param(r, "address"));
		return ok();
	}

	/**
	 * upload_avator.php, multipart: uid, password, hasavator (the new avatar number; one more than the
	 * stored one when not sent), file "file" (named <uid>_<hasavator>.jpg). The picture is served at
	 * upload/avator/<uid>_<hasavator>.jpg; data = the new hasavator.
	 */
	private Reply uploadAvator(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null || r.files.get("file") == null) {
			return error();
		}
		String n = String.valueOf(intParam(r, "hasavator", Integer.parseInt(u.f.get("hasavator")) + 1));
		files.put("/assistant/upload/avator/" + u.f.get("uid") + "_" + n + ".jpg", r.files.get("file"));
		u.f.put("hasavator", n);
		return ok(n);
	}

	// ---------------------------------------------------------------- friends and real-time data

	private boolean hasFriendReq(String from, String to) {
		for (String[] req : friendReqs) {
			if (req[0].equals(from) && req[1].equals(to)) {
				return true;
			}
		}
		return false;
	}

	/** add_friend_req.php?uid1&password&uid2: uid1 asks uid2; "exists" when friends or asked already */
	private Reply addFriendReq(Req r) throws Exception {
		User u = auth(r, "uid1");
		User other = users.get(param(r, "uid2"));
		if (u == null || other == null || other == u) {
			return error();
		}
		String uid1 = u.f.get("uid"), uid2 = other.f.get("uid");
		if (u.friends.contains(uid2) || hasFriendReq(uid1, uid2)) {
			return status("exists");
		}
		friendReqs.add(new String[] { uid1, uid2 });
		return ok();
	}

	/** get_friend_req.php?uid&password: data = the users asking uid */
	private Reply getFriendReq(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		List<User> list = new ArrayList<User>();
		for (String[] req : friendReqs) {
			if (req[1].equals(u.f.get("uid"))) {
				list.add(users.get(req[0]));
			}
		}
		return ok(usersJson(list));
	}

	/** handle_friend_req.php?uid1&password&uid2&isallow=1|0: uid1 answers the request of uid2 */
	private Reply handleFriendReq(Req r) throws Exception {
		User u = auth(r, "uid1");
		String uid2 = param(r, "uid2");
		if (u == null || !hasFriendReq(uid2, u.f.get("uid"))) {
			return error();
		}
		String uid1 = u.f.get("uid");
		for (int i = friendReqs.size() - 1; i >= 0; i--) {
			String[] req = friendReqs.get(i);
			if ((req[0].equals(uid2) && req[1].equals(uid1)) || (req[0].equals(uid1) && req[1].equals(uid2))) {
				friendReqs.remove(i);
			}
		}
		if ("1".equals(r.p("isallow")) && !u.friends.contains(uid2)) {
			u.friends.add(uid2);
			users.get(uid2).friends.add(uid1);
		}
		return ok();
	}

	/** strips the SQL quotes the app puts around values ('...') */
	private static String unquote(String v) {
		return v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v;
	}

	/**
	 * update_user_rt_data.php?uid&password&values={"lastposition":"'..'","lastonlinetime":"'..'","ismylocationshow":"1"}:
	 * data = the user's friends
	 */
	private Reply updateUserRTData(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		JSONObject values = new JSONObject(param(r, "values"));
		for (String key : new String[] { "lastposition", "lastonlinetime", "ismylocationshow" }) {
			if (values.has(key)) {
				u.f.put(key, unquote(values.getString(key)));
			}
		}
		JSONArray friends = new JSONArray();
		for (String fid : u.friends) {
			friends.put(userJson(users.get(fid), false));
		}
		return ok(friends);
	}

	/** update_car_rt_data.php?uid&password&cid&values={"runDistance":"..","cntFuel":".."} */
	private Reply updateCarRTData(Req r) throws Exception {
		User u = auth(r, "uid");
		Map<String, String> car = u == null ? null : ownCar(u, r.p("cid"));
		if (car == null) {
			return error();
		}
		JSONObject values = new JSONObject(param(r, "values"));
		for (String key : new String[] { "runDistance", "cntFuel" }) {
			if (values.has(key)) {
				car.put(key, unquote(values.getString(key)));
			}
		}
		return ok();
	}

	// ---------------------------------------------------------------- messages and comments

	/** leave_message.php?content&uid&password&pic: data = the new mid */
	private Reply leaveMessage(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		Msg m = new Msg();
		m.mid = String.valueOf(nextMid++);
		m.uid = u.f.get("uid");
		m.content = param(r, "content");
		m.time = now();
		msgs.put(m.mid, m);
		return ok(m.mid);
	}

	/** upload_pic.php, multipart: uid, password, mid (and the message's other fields), file "file" named <file name> */
	private Reply uploadPic(Req r) throws Exception {
		User u = auth(r, "uid");
		Msg m = msgs.get(param(r, "mid"));
		String fileName = r.fileNames.get("file");
		if (u == null || m == null || !m.uid.equals(u.f.get("uid")) || fileName == null) {
			return error();
		}
		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		files.put("/assistant/upload/pic/" + fileName, r.files.get("file"));
		m.pics.add(fileName);
		return ok(fileName);
	}

	/** get_message.php?begin&number[&uid=1,2,3]: newest first, of those users (all users without uid) */
	private Reply getMessage(Req r) throws Exception {
		Set<String> uids = new HashSet<String>();
		for (String uid : param(r, "uid").split(",")) {
			if (!"".equals(uid.trim())) {
				uids.add(uid.trim());
			}
		}
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : newestMsgs()) {
			if (r.p("uid") == null || uids.contains(m.uid)) {
				list.add(m);
			}
		}
		return ok(msgsJson(page(list, r)));
	}

	/** forward_message.php?mid&uid&password: a copy (content, pictures) by uid; data = the new mid */
	private Reply forwardMessage(Req r) throws Exception {
		User u = auth(r, "uid");
		Msg src = msgs.get(param(r, "mid"));
		if (u == null || src == null) {
			return error();
		}
		Msg m = new Msg();
		m.mid = String.valueOf(nextMid++);
		m.uid = u.f.get("uid");
		m.content = src.content;
		m.time = now();
		m.pics.addAll(src.pics);
		msgs.put(m.mid, m);
		return ok(m.mid);
	}

	/** good_operation.php?sender&password&receiver&mid: toggles sender's good; data = "inc" or "dec" */
	private Reply goodOperation(Req r) throws Exception {
		User u = auth(r, "sender");
		Msg m = msgs.get(param(r, "mid"));
		if (u == null || m == null) {
			return error();
		}
		String uid = u.f.get("uid");
		if (m.goods.remove(uid)) {
			return ok("dec");
		}
		m.goods.add(uid);
		return ok("inc");
	}

	/** del_message.php?mid&uid&password: the owner deletes a message and its comments */
	private Reply delMessage(Req r) throws Exception {
		User u = auth(r, "uid");
		Msg m = msgs.get(param(r, "mid"));
		if (u == null || m == null || !m.uid.equals(u.f.get("uid"))) {
			return error();
		}
		msgs.remove(m.mid);
		for (Iterator<Map<String, String>> it = comments.values().iterator(); it.hasNext();) {
			if (it.next().get("mid").equals(m.mid)) {
				it.remove();
			}
		}
		return ok();
	}

	/** add_comment.php?mid&sender_uid&password&receiver_uid&content: data = the new cid */
	private Reply addComment(Req r) throws Exception {
		User u = auth(r, "sender_uid");
		User receiver = users.get(param(r, "receiver_uid"));
		if (u == null || receiver == null || !msgs.containsKey(param(r, "mid"))) {
			return error();
		}
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put("cid", String.valueOf(nextComId++));
		c.put("mid", r.p("mid"));
		c.put("sender", u.f.get("uid"));
		c.put("receiver", receiver.f.get("uid"));
		c.put("content", param(r, "content"));
		c.put("time", now());
		c.put("is_read", u == receiver ? "1" : "0");
		comments.put(c.get("cid"), c);
		return ok(c.get("cid"));
	}

	/** get_comment.php?uid&mid: the message's comments, oldest first; those to uid become read */
	private Reply getComment(Req r) throws Exception {
		if (!msgs.containsKey(param(r, "mid"))) {
			return error();
		}
		JSONArray array = new JSONArray();
		for (Map<String, String> c : comments.values()) {
			if (c.get("mid").equals(r.p("mid"))) {
				array.put(commentJson(c));
				if (c.get("receiver").equals(r.p("uid"))) {
					c.put("is_read", "1");
				}
			}
		}
		return ok(array);
	}

	/** get_msg_with_unread_com.php?uid&password: messages with comments to uid not read yet, newest first */
	private Reply getMsgWithUnreadCom(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		Set<String> mids = new HashSet<String>();
		for (Map<String, String> c : comments.values()) {
			if (c.get("receiver").equals(u.f.get("uid")) && "0".equals(c.get("is_read"))) {
				mids.add(c.get("mid"));
			}
		}
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : newestMsgs()) {
			if (mids.contains(m.mid)) {
				list.add(m);
			}
		}
		return ok(msgsJson(list));
	}

	// ---------------------------------------------------------------- cars

	/** add_custom_car.php?uid&password&<car fields>: data = the new car (cid, addTime set) */
	private Reply addCustomCar(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		Map<String, String> car = new LinkedHashMap<String, String>();
		for (String key : CAR_KEYS) {
			car.put(key, param(r, key));
		}
		car.put("cid", String.valueOf(nextCid++));
		car.put("uid", u.f.get("uid"));
		for (String key : USER_CAR_KEYS) {
			car.put(key, param(r, key));
		}
		car.put("addTime", now());
		cars.put(car.get("cid"), car);
		return ok(new JSONObject(car));
	}

	/** update_user_car_info.php?cid&uid&password&<car fields>: changes the fields sent; data = the car */
	private Reply updateUserCarInfo(Req r) throws Exception {
		User u = auth(r, "uid");
		Map<String, String> car = u == null ? null : ownCar(u, r.p("cid"));
		if (car == null) {
			return error();
		}
		for (String key : CAR_KEYS) {
			if (r.p(key) != null) {
				car.put(key, r.p(key));
			}
		}
		for (String key : USER_CAR_KEYS) {
			if (r.p(key) != null) {
				car.put(key, r.p(key));
			}
		}
		return ok(new JSONObject(car));
	}

	/** del_user_car.php?uid&password&cid */
	private Reply delUserCar(Req r) throws Exception {
		User u = auth(r, "uid");
		Map<String, String> car = u == null ? null : ownCar(u, r.p("cid"));
		if (car == null) {
			return error();
		}
		cars.remove(car.get("cid"));
		if (car.get("cid").equals(u.f.get("currentcarindex"))) {
			u.f.put("currentcarindex", "-1");
		}
		return ok();
	}

	private List<JSONObject> catalogue() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = server.data.optJSONArray("catalogue");
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}

	/** a copy of the catalogue car with only the given keys */
	private static JSONObject pick(JSONObject car, String[] keys) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : keys) {
			json.put(key, car.optString(key));
		}
		return json;
	}

	/** get_car_brands.php: data = [{brand_id, brand_name}] */
	private Reply getCarBrands() throws Exception {
		JSONArray array = new JSONArray();
		Set<String> seen = new HashSet<String>();
		for (JSONObject car : catalogue()) {
			if (seen.add(car.optString("brand_id"))) {
				array.put(pick(car, new String[] { "brand_id", "brand_name" }));
			}
		}
		return ok(array);
	}

	/**
	 * get_car_data.php?type=types&id=<brand_id>: data = [{brand_id, brand_name, type_id, type_name}];
	 * type=cars&id=<type_id>: data = the catalogue cars of that type
	 */
	private Reply getCarData(Req r) throws Exception {
		String id = param(r, "id");
		JSONArray array = new JSONArray();
		Set<String> seen = new HashSet<String>();
		if ("types".equals(r.p("type"))) {
			for (JSONObject car : catalogue()) {
				if (car.optString("brand_id").equals(id) && seen.add(car.optString("type_id"))) {
					array.put(pick(car, new String[] { "brand_id", "brand_name", "type_id", "type_name" }));
				}
			}
		} else if ("cars".equals(r.p("type"))) {
			for (JSONObject car : catalogue()) {
				if (car.optString("type_id").equals(id)) {
					array.put(pick(car, CAR_KEYS));
				}
			}
		} else {
			return error();
		}
		return ok(array);
	}

	// ---------------------------------------------------------------- oil cards and recharge history

	/** add_oil_card.php?uid&password&number&phone: data = the new card id */
	private Reply addOilCard(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null || "".equals(param(r, "number"))) {
			return error();
		}
		Map<String, String> card = new LinkedHashMap<String, String>();
		card.put("id", String.valueOf(nextCardId++));
		card.put("uid", u.f.get("uid"));
		card.put("number", r.p("number"));
		card.put("phone", param(r, "phone"));
		oilCards.put(card.get("id"), card);
		return ok(card.get("id"));
	}

	/** get_oil_cards.php?uid&password: data = [{id, number, phone}], in the order added */
	private Reply getOilCards(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		JSONArray array = new JSONArray();
		for (Map<String, String> card : oilCards.values()) {
			if (card.get("uid").equals(u.f.get("uid"))) {
				array.put(new JSONObject(card));
			}
		}
		return ok(array);
	}

	/** del_oil_card.php?uid&password&id */
	private Reply delOilCard(Req r) throws Exception {
		User u = auth(r, "uid");
		Map<String, String> card = oilCards.get(param(r, "id"));
		if (u == null || card == null || !card.get("uid").equals(u.f.get("uid"))) {
			return error();
		}
		oilCards.remove(card.get("id"));
		return ok();
	}

	/** add_oil_order_history.php?uid&password&orderID: data = the new record id */
	private Reply addOilOrderHistory(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null || "".equals(param(r, "orderID"))) {
			return error();
		}
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("id", String.valueOf(nextHistoryId++));
		h.put("uid", u.f.get("uid"));
		h.put("orderid", r.p("orderID"));
		h.put("time", now());
		oilHistory.put(h.get("id"), h);
		return ok(h.get("id"));
	}

	/** get_oil_order_history.php?uid&password: data = [{id, uid, orderid, time}], newest first */
	private Reply getOilOrderHistory(Req r) throws Exception {
		User u = auth(r, "uid");
		if (u == null) {
			return error();
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(oilHistory.values());
		Collections.reverse(list);
		JSONArray array = new JSONArray();
		for (Map<String, String> h : list) {
			if (h.get("uid").equals(u.f.get("uid"))) {
				array.put(new JSONObject(h));
			}
		}
		return ok(array);
	}

	/** del_oil_order_history.php?uid&password&id */
	private Reply delOilOrderHistory(Req r) throws Exception {
		User u = auth(r, "uid");
		Map<String, String> h = oilHistory.get(param(r, "id"));
		if (u == null || h == null || !h.get("uid").equals(u.f.get("uid"))) {
			return error();
		}
		oilHistory.remove(h.get("id"));
		return ok();
	}
}
