/*
 * Part of the stub server (see StubServer.java): stands in for the outside hosts the app and its
 * stand-ins call, answering from the data file and from state kept in memory:
 * - apis.juhe.cn        /oil/region: a city's gas stations and prices, paged (data "stations")
 * - op.juhe.cn          /ofpay/sinopec/onlineorder, /ofpay/sinopec/ordersta: oil-card recharge
 *                       (a billing stand-in: unpaid unless StubServer.rechargePaid; data "oil_products")
 * - tingapi.ting.baidu.com /v1/restserver/ting (billboard lists, song links), /file/<song_id>.wav
 *                       (a tone made here), /pic/<song_id>.png (a cover made here) (data "songs")
 * - weizhang.zuzuche.com the three HTML pages the Jsoup threads read (data "zuzuche")
 * - api.cheshouye.com   /weizhang/query: a car's violations (data "violations", "cities")
 * - restapi.amap.com    /v3/geocode/regeo, /nearby/upload, /nearby/around (data "cities", "nearby")
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutsideServices implements Service {
	private static final int STATION_PAGE_SIZE = 3;
	// the app ends paging on a page shorter than 12 rows
	private static final int ZUZUCHE_PAGE_SIZE = 12;
	// AMap's nearby search finds users who uploaded within the last 30 minutes
	private static final long NEARBY_TIME_RANGE = 1800 * 1000L;
	private static final String TING = "http://tingapi.ting.baidu.com";

	private final StubServer server;
	// recharge orders by the merchant's order id
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private int nextSporderId = 1;
	// last uploaded position of each user: lon, lat, time
	private final Map<String, double[]> positions = new LinkedHashMap<String, double[]>();

	public OutsideServices(StubServer server) {
		this.server = server;
		// users of the data file who are about, as if they had just uploaded their positions
		JSONArray nearby = server.data.optJSONArray("nearby");
		for (int i = 0; nearby != null && i < nearby.length(); i++) {
			JSONObject user = nearby.optJSONObject(i);
			putPosition(user.optString("userid"), user.optString("location"));
		}
	}

	public synchronized Reply handle(Req r) throws Exception {
		String where = r.host + r.path;
		if (where.equals("apis.juhe.cn/oil/region")) {
			return gasStations(r);
		} else if (where.equals("op.juhe.cn/ofpay/sinopec/onlineorder")) {
			return recharge(r);
		} else if (where.equals("op.juhe.cn/ofpay/sinopec/ordersta")) {
			return orderStatus(r);
		} else if (where.equals("tingapi.ting.baidu.com/v1/restserver/ting")) {
			return ting(r);
		} else if ("tingapi.ting.baidu.com".equals(r.host) && r.path.matches("/file/[^/]+\\.wav")) {
			return songFile(r.path.substring(6, r.path.length() - 4));
		} else if ("tingapi.ting.baidu.com".equals(r.host) && r.path.matches("/pic/[^/]+\\.png")) {
			return songPic(r.path.substring(5, r.path.length() - 4));
		} else if (where.equals("weizhang.zuzuche.com/wz_renking_list.php")) {
			return zuzuchePage(r, "places", new String[] { "排名", "地点", "违章次数", "罚款金额" });
		} else if (where.equals("weizhang.zuzuche.com/wz_action_renking_list.php")) {
			return zuzuchePage(r, "actions", new String[] { "排名", "违章行为", "违章次数", "罚款金额" });
		} else if (where.equals("weizhang.zuzuche.com/weizhang_list.php")) {
			return zuzuchePage(r, "records", new String[] { "车牌", "时间", "地点 行为", "状态" });
		} else if (where.equals("api.cheshouye.com/weizhang/query")) {
			return violations(r);
		} else if (where.equals("restapi.amap.com/v3/geocode/regeo")) {
			return cityOfPoint(r);
		} else if (where.equals("restapi.amap.com/nearby/upload")) {
			putPosition(r.p("userid"), r.p("location"));
			return Reply.json(new JSONObject().put("status", "1"));
		} else if (where.equals("restapi.amap.com/nearby/around")) {
			return nearbyUsers(r);
		}
		return null;
	}

	// ---- apis.juhe.cn: gas stations ----

	private Reply gasStations(Req r) throws Exception {
		JSONArray stations = byCityName(server.data.getJSONObject("stations"), r.p("city"));
		int page = r.p("page") == null ? 1 : Integer.parseInt(r.p("page"));
		int from = (page - 1) * STATION_PAGE_SIZE;
		if (stations == null || page < 1 || from >= stations.length()) {
			return Reply.json(new JSONObject().put("resultcode", "203").put("reason", "查询不到结果")
					.put("error_code", 203));
		}
		JSONArray data = new JSONArray();
		for (int i = from; i < stations.length() && i < from + STATION_PAGE_SIZE; i++) {
			data.put(stations.get(i));
		}
		int allPage = (stations.length() + STATION_PAGE_SIZE - 1) / STATION_PAGE_SIZE;
		JSONObject pageInfo = new JSONObject().put("pnums", STATION_PAGE_SIZE).put("current", page)
				.put("allpage", allPage);
		JSONObject result = new JSONObject().put("data", data).put("pageinfo", pageInfo);
		return Reply.json(new JSONObject().put("resultcode", "200").put("reason", "Successed!")
				.put("result", result).put("error_code", 0));
	}

	// "武汉" and "武汉市" name the same city
	private static JSONArray byCityName(JSONObject perCity, String city) throws Exception {
		if (city == null) {
			return null;
		}
		String wanted = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
		for (Iterator<String> it = perCity.keys(); it.hasNext();) {
			String name = it.next();
			if (name.equals(wanted) || name.equals(wanted + "市")) {
				return perCity.getJSONArray(name);
			}
		}
		return null;
	}

	// ---- op.juhe.cn: oil-card recharge ----

	private Reply recharge(Req r) throws Exception {
		JSONObject product = server.data.getJSONObject("oil_products").optJSONObject(String.valueOf(r.p("proid")));
		int count;
		try {
			count = Integer.parseInt(r.p("cardnum"));
		} catch (NumberFormatException e) {
			count = 0;
		}
		if (product == null) {
			return juheError(208501, "不存在的商品");
		} else if (count <= 0) {
			return juheError(208502, "充值数量错误");
		} else if (r.p("orderid") == null || orders.containsKey(r.p("orderid"))) {
			return juheError(208503, "商户订单号重复");
		} else if (!server.rechargePaid) {
			return juheError(208509, "账户余额不足");
		}
		String cash = String.format(Locale.US, "%.2f", product.getDouble("price") * count);
		JSONObject order = new JSONObject();
		order.put("cardid", r.p("proid"));
		order.put("cardnum", String.valueOf(count));
		order.put("ordercash", cash);
		order.put("cardname", product.getString("name"));
		order.put("sporder_id", String.format("J%s%06d", r.p("orderid"), nextSporderId++));
		order.put("uorderid", r.p("orderid"));
		order.put("game_userid", r.p("game_userid"));
		// an order is accepted as "0" (being charged)
		order.put("game_state", "0");
		JSONObject reply = new JSONObject().put("reason", "订单提交成功，等待充值").put("result", new JSONObject(order.toString()))
				.put("error_code", 0);
		// the paid stand-in charges the card at once, unless pending: later queries see the order done
		order.put("game_state", server.rechargePending ? "0" : "1");
		orders.put(r.p("orderid"), order);
		return Reply.json(reply);
	}

	private Reply orderStatus(Req r) throws Exception {
		JSONObject order = orders.get(r.p("orderid"));
		if (order == null) {
			return juheError(208518, "订单不存在");
		}
		JSONObject result = new JSONObject().put("uordercash", order.getString("ordercash"))
				.put("sporder_id", order.getString("sporder_id")).put("game_state", order.getString("game_state"));
		return Reply.json(new JSONObject().put("reason", "查询成功").put("result", result).put("error_code", 0));
	}

	private static Reply juheError(int code, String reason) throws Exception {
		return Reply.json(new JSONObject().put("reason", reason).put("result", JSONObject.NULL).put("error_code", code));
	}

	// ---- tingapi.ting.baidu.com: music ----

	private Reply ting(Req r) throws Exception {
		String method = r.p("method");
		if ("baidu.ting.billboard.billList".equals(method)) {
			JSONArray songs = server.data.getJSONObject("songs").optJSONArray(String.valueOf(r.p("type")));
			if (songs == null) {
				return Reply.json(new JSONObject().put("error_code", 22001));
			}
			int size = r.p("size") == null ? 10 : Integer.parseInt(r.p("size"));
			int offset = r.p("offset") == null ? 0 : Integer.parseInt(r.p("offset"));
			JSONArray list = new JSONArray();
			for (int i = offset; i < songs.length() && i < offset + size; i++) {
				list.put(songInfo(songs.getJSONObject(i)));
			}
			JSONObject billboard = new JSONObject().put("billboard_type", r.p("type")).put("billboard_songnum", songs.length());
			return Reply.json(new JSONObject().put("song_list", list).put("billboard", billboard).put("error_code", 22000));
		} else if ("baidu.ting.song.play".equals(method)) {
			JSONObject song = findSong(r.p("songid"));
			if (song == null) {
				return Reply.json(new JSONObject().put("error_code", 22005));
			}
			JSONObject bitrate = new JSONObject();
			bitrate.put("file_link", TING + "/file/" + song.getString("song_id") + ".wav");
			bitrate.put("file_duration", song.getInt("file_duration"));
			bitrate.put("file_size", wav(song).length);
			bitrate.put("file_extension", "wav");
			bitrate.put("file_bitrate", 128);
			return Reply.json(new JSONObject().put("songinfo", songInfo(song)).put("bitrate", bitrate).put("error_code", 22000));
		}
		return null;
	}

	private static JSONObject songInfo(JSONObject song) throws Exception {
		JSONObject info = new JSONObject(song.toString());
		info.put("pic_big", TING + "/pic/" + song.getString("song_id") + ".png");
		info.put("pic_small", TING + "/pic/" + song.getString("song_id") + ".png");
		return info;
	}

	private JSONObject findSong(String songId) throws Exception {
		JSONObject songs = server.data.getJSONObject("songs");
		for (Iterator<String> it = songs.keys(); it.hasNext();) {
			JSONArray list = songs.getJSONArray(it.next());
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("song_id").equals(songId)) {
					return list.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private Reply songFile(String songId) throws Exception {
		JSONObject song = findSong(songId);
		return song == null ? Reply.notFound() : new Reply(200, "audio/wav", wav(song));
	}

	// a tone as long as the song's file_duration: 8 kHz, 16-bit mono PCM, pitch by song id
	private static byte[] wav(JSONObject song) throws Exception {
		int rate = 8000;
		int samples = rate * song.getInt("file_duration");
		double hz = 220 + Math.abs(song.getString("song_id").hashCode()) % 440;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeLE(out, 36 + samples * 2, 4);
		writeAscii(out, "WAVEfmt ");
		writeLE(out, 16, 4);
		writeLE(out, 1, 2);            // PCM
		writeLE(out, 1, 2);            // mono
		writeLE(out, rate, 4);
		writeLE(out, rate * 2, 4);     // bytes per second
		writeLE(out, 2, 2);            // block align
		writeLE(out, 16, 2);           // bits per sample
		writeAscii(out, "data");
		writeLE(out, samples * 2, 4);
		for (int i = 0; i < samples; i++) {
			writeLE(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	// a 32x32 PNG of one colour taken from the song id
	private Reply songPic(String songId) throws Exception {
		if (findSong(songId) == null) {
			return Reply.notFound();
		}
		int rgb = songId.hashCode() & 0xFFFFFF;
		int side = 32;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < side; y++) {
			deflater.write(0);     // filter: none
			for (int x = 0; x < side; x++) {
				deflater.write(rgb >> 16);
				deflater.write(rgb >> 8);
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeBE(header, side);
		writeBE(header, side);
		header.write(new byte[] { 8, 2, 0, 0, 0 });     // 8-bit RGB
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		writeChunk(png, "IHDR", header.toByteArray());
		writeChunk(png, "IDAT", pixels.toByteArray());
		writeChunk(png, "IEND", new byte[0]);
		return new Reply(200, "image/png", png.toByteArray());
	}

	private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeBE(png, data.length);
		png.write(typeBytes, 0, 4);
		png.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeBE(png, (int) crc.getValue());
	}

	private static void writeBE(ByteArrayOutputStream out, int value) {
		for (int i = 3; i >= 0; i--) {
			out.write(value >> (8 * i));
		}
	}

	// ---- weizhang.zuzuche.com: a city's rankings and records as HTML ----

	/**
	 * One page of a list: an inner table (head row, then one row of four cells per item) inside an
	 * outer table, then a ".page-styel" pager with a link per page and "下一页" while pages follow.
	 */
	private Reply zuzuchePage(Req r, String kind, String[] head) throws Exception {
		JSONObject city = server.data.getJSONObject("zuzuche").optJSONObject(String.valueOf(r.p("city_id")));
		JSONArray items = city == null ? new JSONArray() : city.getJSONArray(kind);
		int page = r.p("page") == null ? 1 : Integer.parseInt(r.p("page"));
		int pages = (items.length() + ZUZUCHE_PAGE_SIZE - 1) / ZUZUCHE_PAGE_SIZE;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>违章查询</title></head><body>");
		html.append("<table class=\"main\"><tr><td><table class=\"list\">");
		row(html, head[0], head[1], head[2], head[3]);
		for (int i = (page - 1) * ZUZUCHE_PAGE_SIZE; i >= 0 && i < items.length() && i < page * ZUZUCHE_PAGE_SIZE; i++) {
			JSONArray item = items.getJSONArray(i);
			String rank = String.valueOf(i + 1);
			if (kind.equals("places")) {
				// name, times, money
				row(html, rank, "<a href=\"#\">" + esc(item.getString(0)) + "</a>", esc(item.getString(1)), esc(item.getString(2)));
			} else if (kind.equals("actions")) {
				// action, times, money
				row(html, rank, esc(item.getString(0)), esc(item.getString(1)), esc(item.getString(2)));
			} else {
				// plate, time, place, action, state
				row(html, esc(item.getString(0)), esc(item.getString(1)), esc(item.getString(2)) + " " + esc(item.getString(3)),
						esc(item.getString(4)));
			}
		}
		html.append("</table></td></tr></table><div class=\"page-styel\">");
		String link = "/" + r.path.substring(1) + "?city_id=" + r.p("city_id") + "&page=";
		for (int p = 1; p <= pages; p++) {
			html.append("<a href=\"").append(link).append(p).append("\">").append(p).append("</a> ");
		}
		if (page < pages) {
			html.append("<a href=\"").append(link).append(page + 1).append("\">下一页</a>");
		}
		html.append("</div></body></html>");
		return Reply.html(html.toString());
	}

	private static void row(StringBuilder html, String a, String b, String c, String d) {
		html.append("<tr><td>").append(a).append("</td><td>").append(b).append("</td><td>").append(c)
				.append("</td><td>").append(d).append("</td></tr>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- api.cheshouye.com: a car's violations ----

	private Reply violations(Req r) throws Exception {
		String cityId = r.p("city_id");
		boolean knownCity = false;
		JSONArray cities = server.data.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).optString("cheshouye_id").equals(cityId)) {
				knownCity = true;
			}
		}
		if (!knownCity) {
			return Reply.json(new JSONObject().put("status", 5002));
		}
		JSONArray historys = new JSONArray();
		int money = 0;
		int score = 0;
		JSONArray all = server.data.getJSONArray("violations");
		for (int i = 0; i < all.length(); i++) {
			JSONObject record = all.getJSONObject(i);
			if (record.getString("chepai_no").equalsIgnoreCase(r.p("chepai_no")) && record.getString("city_id").equals(cityId)) {
				JSONObject history = new JSONObject(record.toString());
				history.remove("chepai_no");
				history.remove("city_id");
				historys.put(history);
				money += record.getInt("money");
				score += record.getInt("fen");
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("status", historys.length() == 0 ? 2000 : 2001);
		reply.put("count", historys.length());
		reply.put("total_money", money);
		reply.put("total_score", score);
		reply.put("historys", historys);
		return Reply.json(reply);
	}

	// ---- restapi.amap.com: city of a point, nearby users ----

	private Reply cityOfPoint(Req r) throws Exception {
		String[] location = r.p("location").split(",");
		double lon = Double.parseDouble(location[0]);
		double lat = Double.parseDouble(location[1]);
		JSONArray cities = server.data.getJSONArray("cities");
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			double d = distance(lon, lat, city.getDouble("lon"), city.getDouble("lat"));
			if (d < best) {
				best = d;
				nearest = city;
			}
		}
		if (nearest == null) {
			return Reply.json(new JSONObject().put("status", "0").put("info", "NO_CITY"));
		}
		return Reply.json(new JSONObject().put("status", "1").put("city", nearest.getString("name")));
	}

	// location: "<lon>,<lat>"
	private void putPosition(String userId, String location) {
		String[] lonLat = location.split(",");
		positions.put(userId, new double[] { Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1]),
				System.currentTimeMillis() });
	}

	private Reply nearbyUsers(Req r) throws Exception {
		String[] center = r.p("center").split(",");
		double lon = Double.parseDouble(center[0]);
		double lat = Double.parseDouble(center[1]);
		int radius = r.p("radius") == null ? 1000 : Integer.parseInt(r.p("radius"));
		long now = System.currentTimeMillis();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Map.Entry<String, double[]> user : positions.entrySet()) {
			double[] p = user.getValue();
			int d = (int) Math.round(distance(lon, lat, p[0], p[1]));
			if (d <= radius && now - (long) p[2] <= NEARBY_TIME_RANGE) {
				found.add(new JSONObject().put("userid", user.getKey()).put("location", p[0] + "," + p[1])
						.put("distance", d));
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("distance") - b.optInt("distance");
			}
		});
		return Reply.json(new JSONObject().put("status", "1").put("infos", new JSONArray(found)));
	}

	// haversine distance in metres
	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
