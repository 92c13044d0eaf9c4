/*
 * Turns JSON objects into the app's bean objects, with one static converter per bean type, and
 * turns a string map back into JSON text. Each converter reads fixed keys with getString or
 * getJSONArray, so any missing key aborts the whole conversion with a JSONException instead of
 * producing a partial bean. Converters nest: the message converter calls the user converter, which
 * calls the user-car converter for each car and calls itself for each friend. The class holds no
 * fields, so its methods can be called in any order.
 */
package com.example.util;

import com.amap.api.maps.model.LatLng;
import com.example.bean.CarBrandBean;
import com.example.bean.CarInfoBean;
import com.example.bean.CarTypeBean;
import com.example.bean.CommentBean;
import com.example.bean.DisobeyRecordBean;
import com.example.bean.DisobeyRecordItem;
import com.example.bean.GasStationBean;
import com.example.bean.MessageBean;
import com.example.bean.MusicSongBean;
import com.example.bean.MyOilCardBean;
import com.example.bean.MyOilChargeOrderHistoryBean;
import com.example.bean.OilCardOrderQueryBean;
import com.example.bean.OilCardStateBean;
import com.example.bean.UserBean;
import com.example.bean.UserCarInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConvert {
    public static CarInfoBean jsonCarInfo2CarInfoBean(JSONObject jsonCarInfo)
            throws JSONException {
        // Values are passed by position in the constructor's parameter order, and every field is
        // read as a string, including numeric-looking ones such as price and year, so no numeric
        // parsing happens here.
        return new CarInfoBean(
                jsonCarInfo.getString("brand_id"),
                jsonCarInfo.getString("brand_name"),
                jsonCarInfo.getString("type_id"),
                jsonCarInfo.getString("type_name"),
                jsonCarInfo.getString("car_id"),
                jsonCarInfo.getString("car_name"), jsonCarInfo.getString("price"),
                jsonCarInfo.getString("level"),
                jsonCarInfo.getString("from_where"),
                jsonCarInfo.getString("year"),
                jsonCarInfo.getString("gearbox"),
                jsonCarInfo.getString("longHighWith"),
                jsonCarInfo.getString("bodyStructure1"),
                jsonCarInfo.getString("maximumSpeed"),
                jsonCarInfo.getString("officialAcceleration"),
                jsonCarInfo.getString("ministryOfIntegratedFuelConsumption"),
                jsonCarInfo.getString("vehicleQuality"),
                jsonCarInfo.getString("mailVolume"),
                jsonCarInfo.getString("bodyStructure2"),
                jsonCarInfo.getString("doorNum"),
                jsonCarInfo.getString("seatNum"),
                jsonCarInfo.getString("model"),
                jsonCarInfo.getString("displacement"),
                jsonCarInfo.getString("intakeForm"),
                jsonCarInfo.getString("fuelForm"),
                jsonCarInfo.getString("fuel"),
                jsonCarInfo.getString("fuleWay"),
                jsonCarInfo.getString("environmentalProtection"),
                jsonCarInfo.getString("drivingMethod"),
                jsonCarInfo.getString("frontBrakeType"),
                jsonCarInfo.getString("brakeType"),
                jsonCarInfo.getString("parkingBrakeType"));
    }

    public static UserCarInfoBean jsonUserCarInfo2UserCarInfoBean(
            JSONObject jsonUserCarInfo) throws JSONException {
        // Starts with the same 32 keys, in the same order, as jsonCarInfo2CarInfoBean, then adds
        // the user-specific keys from cid to addTime. Keeping this order aligned with the
        // constructor matters because every argument is a String, so a swapped pair would still
        // compile.
        return new UserCarInfoBean(
                jsonUserCarInfo.getString("brand_id"),
                jsonUserCarInfo.getString("brand_name"),
                jsonUserCarInfo.getString("type_id"),
                jsonUserCarInfo.getString("type_name"),
                jsonUserCarInfo.getString("car_id"),
                jsonUserCarInfo.getString("car_name"),
                jsonUserCarInfo.getString("price"),
                jsonUserCarInfo.getString("level"),
                jsonUserCarInfo.getString("from_where"),
                jsonUserCarInfo.getString("year"),
                jsonUserCarInfo.getString("gearbox"),
                jsonUserCarInfo.getString("longHighWith"),
                jsonUserCarInfo.getString("bodyStructure1"),
                jsonUserCarInfo.getString("maximumSpeed"),
                jsonUserCarInfo.getString("officialAcceleration"),
                jsonUserCarInfo.getString("ministryOfIntegratedFuelConsumption"),
                jsonUserCarInfo.getString("vehicleQuality"),
                jsonUserCarInfo.getString("mailVolume"),
                jsonUserCarInfo.getString("bodyStructure2"),
                jsonUserCarInfo.getString("doorNum"),
                jsonUserCarInfo.getString("seatNum"),
                jsonUserCarInfo.getString("model"),
                jsonUserCarInfo.getString("displacement"),
                jsonUserCarInfo.getString("intakeForm"),
                jsonUserCarInfo.getString("fuelForm"),
                jsonUserCarInfo.getString("fuel"),
                jsonUserCarInfo.getString("fuleWay"),
                jsonUserCarInfo.getString("environmentalProtection"),
                jsonUserCarInfo.getString("drivingMethod"),
                jsonUserCarInfo.getString("frontBrakeType"),
                jsonUserCarInfo.getString("brakeType"),
                jsonUserCarInfo.getString("parkingBrakeType"),
                jsonUserCarInfo.getString("cid"),
                jsonUserCarInfo.getString("nickName"),
                jsonUserCarInfo.getString("uid"),
                jsonUserCarInfo.getString("VehicleID"),
                jsonUserCarInfo.getString("motor_num"),
                jsonUserCarInfo.getString("regNum"),
                jsonUserCarInfo.getString("licencePlate"),
                jsonUserCarInfo.getString("cntFuel"),
                jsonUserCarInfo.getString("runDistance"),
                jsonUserCarInfo.getString("engineIsBroken"),
                jsonUserCarInfo.getString("gearBoxIsBroken"),
                jsonUserCarInfo.getString("lightIsBroken"),
                jsonUserCarInfo.getString("buyDate"),
                jsonUserCarInfo.getString("otherInfo"),
                jsonUserCarInfo.getString("addTime")
        );
    }

    public static CarBrandBean jsonCarBrand2CarBrandBean(
            JSONObject jsonCarBrand) throws JSONException {
        // Only the two brand keys are read; any other keys in the object are ignored.
        return new CarBrandBean(
                jsonCarBrand.getString("brand_id"),
                jsonCarBrand.getString("brand_name"));
    }

    public static CarTypeBean jsonCarType2CarTypeBean(JSONObject jsonCarType)
            throws JSONException {
        // Each type object must also carry its brand's id and name, since all four keys are
        // required.
        return new CarTypeBean(
                jsonCarType.getString("brand_id"),
                jsonCarType.getString("brand_name"),
                jsonCarType.getString("type_id"),
                jsonCarType.getString("type_name"));
    }

    public static GasStationBean jsonGasStation2GasStationBean(
            JSONObject jsonGasStation) throws JSONException {
        // the price fields hold bare objects, wrapped here so they parse as arrays
        JSONArray jsonGastPriceList = new JSONArray("[" + jsonGasStation.getString("gastprice") + "]");
        // Example: a price string of {"92":"7.1"} becomes [{"92":"7.1"}], an array of one object;
        // a string holding two comma-separated objects becomes an array of two.
        JSONArray jsonPriceList = new JSONArray("[" + jsonGasStation.getString("price") + "]");

        Map<String, String> gastPriceList = new HashMap<String, String>();
        Map<String, String> priceList = new HashMap<String, String>();

        // Flattens every object in the array into one map; if two objects share a key, the later
        // object's value overwrites the earlier one.
        for (int i = 0; i < jsonGastPriceList.length(); ++i) {
            JSONObject gastPrice = jsonGastPriceList.getJSONObject(i);
            for (Iterator<String> keyIt = gastPrice.keys(); keyIt.hasNext(); ) {
                String key = keyIt.next();
                gastPriceList.put(key, gastPrice.getString(key));
            }
        }

        // Same flattening as the loop above, applied to the price field.
        for (int i = 0; i < jsonPriceList.length(); ++i) {
            JSONObject price = jsonPriceList.getJSONObject(i);
            for (Iterator<String> keyIt = price.keys(); keyIt.hasNext(); ) {
                String key = keyIt.next();
                priceList.put(key, price.getString(key));
            }
        }

        // Latitude and longitude are read as strings and parsed with Double.valueOf, so a
        // non-numeric value throws NumberFormatException rather than JSONException.
        return new GasStationBean(jsonGasStation.getString("id"),
                jsonGasStation.getString("name"),
                jsonGasStation.getString("area"),
                jsonGasStation.getString("areaname"),
                jsonGasStation.getString("address"),
                jsonGasStation.getString("brandname"),
                jsonGasStation.getString("type"),
                jsonGasStation.getString("discount"),
                gastPriceList,
                priceList,
                jsonGasStation.getString("fwlsmc"),
                new LatLng(Double.valueOf(jsonGasStation.getString("lat")),
                        Double.valueOf(jsonGasStation.getString("lon"))));
    }

    public static DisobeyRecordBean jsonDisobeyRecord2DisobeyRecordBean(
            JSONObject jsonDisobeyRecord) throws JSONException {
        List<DisobeyRecordItem> lists = new ArrayList<DisobeyRecordItem>();
        // The lists key must hold an array; an empty array yields a bean with an empty item list.
        JSONArray jsonLists = jsonDisobeyRecord.getJSONArray("lists");
        for (int i = 0; i < jsonLists.length(); ++i) {
            JSONObject jsonItem = jsonLists.getJSONObject(i);
            // Each item takes seven string fields in constructor order, and items keep the array's
            // order.
            DisobeyRecordItem item = new DisobeyRecordItem(jsonItem.getString("date"), jsonItem.getString("area"), jsonItem.getString("act"), jsonItem.getString("code"), jsonItem.getString("fen"), jsonItem.getString("money"), jsonItem.getString("handled"));
            lists.add(item);
        }
        return new DisobeyRecordBean(jsonDisobeyRecord.getString("province"), jsonDisobeyRecord.getString("city"), jsonDisobeyRecord.getString("hphm"), lists);
    }
    
    public static UserBean jsonUser2UserBean(JSONObject jsonUser) throws JSONException {
        // Both arrays must be present even when empty, because getJSONArray throws on a missing
        // key.
        JSONArray jsonCars = jsonUser.getJSONArray("cars");
        JSONArray jsonFriends = jsonUser.getJSONArray("friends");
        List<UserCarInfoBean> cars = new ArrayList<UserCarInfoBean>();
        List<UserBean> friends = new ArrayList<UserBean>();
        for (int i = 0; i < jsonCars.length(); ++i) {
            JSONObject jsonCar = jsonCars.getJSONObject(i);
            UserCarInfoBean userCarInfoBean = JsonConvert.jsonUserCarInfo2UserCarInfoBean(jsonCar);
            cars.add(userCarInfoBean);
        }
        for (int i = 0; i < jsonFriends.length(); ++i) {
            JSONObject jsonFriend = jsonFriends.getJSONObject(i);
            // Friends are parsed by this same method, so each friend object needs its own cars and
            // friends arrays and the full set of user keys. The recursion goes as deep as friends
            // are nested in the JSON and ends where a friends array is empty.
            UserBean userBean = JsonConvert.jsonUser2UserBean(jsonFriend);
            friends.add(userBean);
        }
        // The scalar fields are read only after both lists are built, so an error in any car or
        // friend aborts the conversion before they are checked.
        return new UserBean(jsonUser.getString("uid"),
                    jsonUser.getString("mail"),
                    jsonUser.getString("username"),
                    jsonUser.getString("password"),
                    jsonUser.getString("isshowmyprivate"),
                    jsonUser.getString("hasavator"),
                    jsonUser.getString("sex"),
                    jsonUser.getString("phone"),
                    jsonUser.getString("firstdrive"),
                    jsonUser.getString("birthday"),
                    jsonUser.getString("home"),
                    jsonUser.getString("company"),
                    jsonUser.getString("regtime"),
                    jsonUser.getString("ismylocationshow"),
                    cars,
                    jsonUser.getString("currentcarindex"),
                    jsonUser.getString("lastonlinetime"),
                    friends,
                    jsonUser.getString("lastposition"));
    }

    /**
     * Every value is written as a quoted JSON string, whatever it holds. Keys and values are
     * quoted and escaped as JSON strings. An empty map gives "{}". Entry order is the map's
     * iteration order.
     */
    public static String map2JSON(Map<String, String> map) {
        // Builds the text by repeated string concatenation: each pair is appended with a trailing
        // comma. Example: a map holding a→1 gives {"a":"1", before trimming and {"a":"1"} after.
        String jsonString = "{";
        for (Iterator<?> it = map.entrySet().iterator(); it.hasNext(); ) {
            // The unchecked cast holds because the iterator comes from a Map<String, String>.
            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            jsonString += JSONObject.quote(key) + ":" + JSONObject.quote(value) + ",";
        }

        // drop the trailing comma
        if (jsonString.endsWith(",")) {
            jsonString = jsonString.substring(0, jsonString.length() - 1);
        }
        jsonString = jsonString + "}";
        return jsonString;
    }
    
    public static MessageBean jsonMessage2MessageBean(JSONObject jsonMessage) throws Exception {
        List<String> picList = new ArrayList<String>();
        // A pic value equal to the string "0" marks a message without pictures. Any other value is
        // read again as an array of objects, and their path strings are collected in array order.
        String pic = jsonMessage.getString("pic");
        if (!"0".equals(pic)) {
            JSONArray jsonPics = jsonMessage.getJSONArray("pic");
            for (int i = 0; i < jsonPics.length(); ++i) {
                    picList.add(jsonPics.getJSONObject(i).getString("path"));
            }
        }
        // The picture flag passed to the bean is recomputed from the collected list rather than
        // copied: it is "0" when no paths were collected, which includes a non-"0" pic that is an
        // empty array, and "1" otherwise. The nested user object goes through jsonUser2UserBean,
        // with all of that method's key requirements.
        return new MessageBean(
            jsonMessage.getString("mid"),
            jsonMessage.getString("uid"),
            jsonMessage.getString("content"),
            jsonMessage.getString("good"),
            picList.size() == 0 ? "0" : "1",
            jsonMessage.getString("time"),
            JsonConvert.jsonUser2UserBean(jsonMessage.getJSONObject("user")),
            picList
        );
    }
    
    public static CommentBean jsonComment2CommentBean(JSONObject jsonComment) throws Exception {
        // All nine fields, including is_read, are passed through as strings without
        // interpretation.
        return new CommentBean(
            jsonComment.getString("cid"),
            jsonComment.getString("mid"),
            jsonComment.getString("sender"),
            jsonComment.getString("receiver"),
            jsonComment.getString("sender_name"),
            jsonComment.getString("receiver_name"),
            jsonComment.getString("content"),
            jsonComment.getString("time"),
            jsonComment.getString("is_read")
        );
    }

    public static MyOilCardBean jsonOilCard2MyOilCardBean(
        JSONObject jsonOilCard) throws Exception {
        return new MyOilCardBean(jsonOilCard.getString("id"),
                jsonOilCard.getString("number"),jsonOilCard.getString("phone"));
    }
    
    public static OilCardStateBean jsonOilCardState2OilCardStateBean(
            JSONObject jsonOilCard) throws Exception {
        
        // Maps the state code to a display label: "0", "1" and "9" each get their own label, and
        // any other code keeps the default assigned just below. Example: a code of "5" matches no
        // branch and yields the default label.
        String tmp = jsonOilCard.getString("game_state");
        String state = "未知";
        if ("0".equals(tmp)) {
        	state = "充值中";
        } else if ("1".equals(tmp)) {
        	state = "成功";
        } else if ("9".equals(tmp)) {
        	state = "撤销";
        }
        
        // The bean receives the label in place of the raw code, so the code itself is not kept.
        return new OilCardStateBean(jsonOilCard.getString("cardnum"),jsonOilCard.getString("ordercash"),
        		jsonOilCard.getString("cardname"),jsonOilCard.getString("sporder_id"),jsonOilCard.getString("game_userid"),state,jsonOilCard.getString("uorderid"));
    }
    
    /**
     * This query uses a different label table from jsonOilCardState2OilCardStateBean. Here "9"
     * maps to another label than it does there, so the two methods are not interchangeable.
     */
    public static OilCardOrderQueryBean jsonOilCardQuery2OilCardQueryBean(JSONObject jsonOilCardQuery) throws Exception {
    	
        // Same default-then-override pattern as the state converter, with the three codes checked
        // in a different order; because the codes are distinct strings, the order of the checks
        // does not change the result.
        String tmp = jsonOilCardQuery.getString("game_state");
        String state = "未知";
        if ("1".equals(tmp)) {
        	state = "成功";
        } else if ("9".equals(tmp)) {
        	state = "失败";
        } else if ("0".equals(tmp)) {
        	state = "充值中";
        }
        
        // Only three values reach the bean: uordercash, sporder_id and the translated label.
        return new OilCardOrderQueryBean(jsonOilCardQuery.getString("uordercash"),jsonOilCardQuery.getString("sporder_id"),state);
    }
    
    public static MyOilChargeOrderHistoryBean jsonMyOilChargeOrderHistory2MyOilChargeOrderHistoryBean(
            JSONObject jsonOilChargeOrderHistory) throws Exception {
        return new MyOilChargeOrderHistoryBean(jsonOilChargeOrderHistory.getString("id"),
        		jsonOilChargeOrderHistory.getString("uid"),jsonOilChargeOrderHistory.getString("orderid"),jsonOilChargeOrderHistory.getString("time"));
    }

    
    public static MusicSongBean jsonMusicSong2MusicSongBean(JSONObject jsonSong) throws Exception {
        // The fourth constructor argument is always null and the last is always the string "-1".
        // Neither comes from the JSON, so only five keys are read.
        return new MusicSongBean(jsonSong.getString("song_id"),
                jsonSong.getString("title"),
                jsonSong.getString("author"),
                null,
                jsonSong.getString("pic_big"),
                jsonSong.getString("album_title"),
                "-1");
    }
}
