/*
 * Static helpers for unit and format conversion: distance between two coordinates, an MD5 hex
 * digest, age from a date string, conversion between dp and px, copying content URIs into files
 * with image downscaling, Chinese text for elapsed time, durations and distances, and finding a
 * car's index in a list. The methods share no state except EARTH_RADIUS, which point2Distance
 * reads, and each can be called on its own.
 */
package com.example.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.example.bean.UserCarInfoBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OtherConvert {

    /**
     * Radius in kilometres, so point2Distance returns kilometres.
     */
    static final double EARTH_RADIUS = 6378.137;

    static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Takes latitudes and longitudes in degrees and returns the distance in kilometres, rounded to
     * four decimal places, so 1.234567 becomes 1.2346.
     */
    static double point2Distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);

        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // The haversine formula: a and b are the latitude and longitude differences in radians,
        // and s is the central angle between the two points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

        s *= EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000.0;

        return s;
    }

    public static String byte2Md5(byte[] md5Byte) {
        // Stays null and is returned as null if MessageDigest throws.
        String s = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'}; // 用来将字节转换成 16 进制表示的字符
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(md5Byte);
            byte[] md5 = md.digest(); // MD5 的计算结果是一个 128 位的长整数，用字节表示就是 16 个字节
            char str[] = new char[32]; // 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节转换成 16 进制字符的转换
                byte byte0 = md5[i]; // 取第 i 个字节
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换, >>> 为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            s = new String(str); // 换后的结果转换为字符串

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Parses yyyy-MM-dd and returns "" if parsing fails. Days are counted inclusively and divided
     * by 365 with truncation, so leap days are ignored: a date 730 days ago gives 731 / 365 = 2.
     */
    public static String date2Age(String dates) {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        Date date = null;
        try {
            date = myFormatter.parse(dates);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        long nowMillis = now.getTime();
        long dateMillis = date.getTime();
        long days = (nowMillis - dateMillis) / (1000 * 3600 * 24) + 1;

        long age = days / 365;
        return String.valueOf(age);
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative results to the nearest integer: 100 px at
     * density 2.0 gives 50.5, which becomes 50. dp2px rounds the same way, so 10 dp at density 1.5
     * gives 15.5, which becomes 15.
     */
    public static int px2dp(Context mContext, float px) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        float dp = px / scale + 0.5f;
        return (int) dp;
    }

    public static int dp2px(Context mContext, float dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        float px = dp * scale + 0.5f;
        return (int) px;
    }

    /**
     * Creates the file if needed, copies the URI's content into it, and returns false if any step
     * throws. For images, the content is decoded, downscaled and re-encoded as JPEG at quality 95
     * before writing; other content is copied byte for byte.
     */
    public static boolean contentUri2File(Uri mCurrentPhotoUri, File mCurrentPhotoFile, Context mContext, boolean isImg) {
        boolean state = true;
        InputStream is = null;
        ByteArrayOutputStream byteout = null;
        Bitmap bitmap = null;
        FileOutputStream outs = null;
        try {
            if (!mCurrentPhotoFile.exists()) {
                mCurrentPhotoFile.createNewFile();
            }
            is = mContext.getContentResolver().openInputStream(mCurrentPhotoUri);
            if (isImg) {
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                double rate = 1.0;//压缩图片
                final float frameWidth = 720;
                final float frameHeight = 1280;

                // Chooses one factor so the image fits inside 720x1280 and keeps its aspect ratio.
                // For 1440x2000, the width ratio 2.0 beats the height ratio 1.5625, so rate is 0.5
                // and the result is 720x1000. For 1000x1000, only the width is too large, so rate
                // is 0.72 and the result is 720x720.
                if (bitmap.getWidth() > frameWidth || bitmap.getHeight() > frameHeight) {
                    if (bitmap.getWidth() > frameWidth && bitmap.getHeight() > frameHeight) {
                        if (bitmap.getWidth() / frameWidth > bitmap.getHeight() / frameHeight) {
                            rate = frameWidth / bitmap.getWidth();
                        } else {
                            rate = frameHeight / bitmap.getHeight();
                        }
                    } else if (bitmap.getHeight() > frameHeight) {
                        rate = frameHeight / bitmap.getHeight();
                    } else if (bitmap.getWidth() > frameWidth) {
                        rate = frameWidth / bitmap.getWidth();
                    }

                    final Bitmap bitmapTmp = ThumbnailUtils.extractThumbnail(bitmap, (int) (bitmap.getWidth() * rate), (int) (bitmap.getHeight() * rate));
                    bitmap.recycle();
                    bitmap = bitmapTmp;
                }

                byteout = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, byteout);
                bitmap.recycle();
                bitmap = null;
                is = new ByteArrayInputStream(byteout.toByteArray());
                byteout.close();
                byteout = null;
            } else {
                // The stream opened before the branch is closed and opened again, so the copy
                // starts from the beginning of the content.
                is.close();
                is = mContext.getContentResolver().openInputStream(mCurrentPhotoUri);
            }
            outs = new FileOutputStream(mCurrentPhotoFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                outs.write(buffer, 0, len);
            }

            outs.flush();
            is.close();
            outs.close();
        } catch (Exception e) {
            state = false;
            e.printStackTrace();
        } finally {
            // Closes any streams still open when an exception skipped the normal closes.
            try {
                if (is != null) {
                    is.close();
                }

                if (byteout != null) {
                    byteout.close();
                }

                if (outs != null) {
                    outs.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return state;
    }

    /**
     * 返回的字符串为 秒前、分钟前、小时前
     * 将日期类型转 String
     * @param start  起始时间
     * @param endDate  需要判定的时间  不传为当前时间
     */
    public static String countTime(Date start, Date endDate) throws Exception {
        String countTime = null;
        if (endDate == null) {
            endDate = new Date(System.currentTimeMillis());
        }
        // Differences under a minute, an hour or a day become truncated seconds, minutes or hours:
        // 90 000 ms gives "1分钟前". A difference of a day or more leaves the result null.
        if (endDate.getTime() - start.getTime() < 1000 * 60) {
            countTime = ((endDate.getTime() - start.getTime()) / 1000) + "秒前";
        } else if (endDate.getTime() - start.getTime() < 1000 * 60 * 60) {
            countTime = ((endDate.getTime() - start.getTime()) / (1000 * 60)) + "分钟前";
        } else if (endDate.getTime() - start.getTime() < 1000 * 60 * 60 * 24) {
            countTime = ((endDate.getTime() - start.getTime()) / (1000 * 60 * 60)) + "小时前";
        }
        return countTime;
    }

    /**
     * Splits the seconds into hours, minutes and seconds. For example, 3725 gives "1小时2分5秒", 3605
     * gives "1小时0分5秒", 125 gives "2分5秒" and 45 gives "45秒".
     */
    public static String formatSecond(int second) {
        String showtime = "";
        int mh = -1;
        int mm = -1;

        if (second >= 3600) {
            mh = second / 3600;
            second = second - mh * 3600;
        }

        if (second >= 60) {
            mm = second / 60;
            second = second - mm * 60;
        }

        if (mh != -1) {//大于1小时
            if (mm == -1) {
                showtime = mh + "小时0分";
            } else {
                showtime = mh + "小时" + mm + "分";
            }

            // Reset so the minutes-only branch below cannot add the minutes a second time.
            mm = -1;
        }

        if ("".equals(showtime) && mm != -1) {
            showtime += mm + "分";
        }

        if ("0".equals(showtime)) {
            showtime = "刚刚";
        }

        showtime += second + "秒";
        return showtime;
    }

    /**
     * Kilometres appear only above 1000 m: 2500 gives "2千米500米", while exactly 1000 stays "1000米".
     */
    public static String formatMeter(int meter) {
        String showMeter = "";
        int km = -1;

        if (meter > 1000) {
            km = meter / 1000;
            meter = meter - km * 1000;
        }

        if (km != -1) {
            showMeter = km + "千米";
        }

        showMeter += meter + "米";
        return showMeter;
    }

    /**
     * Returns, as a String, the index of the first car whose cid equals the argument, or "-1" when
     * no car matches.
     */
    public static String cid2Position(String cid, List<UserCarInfoBean> carList) {
        //pos当前显示车辆的位置
        String pos = "-1";
        for (int i = 0; i < carList.size(); i++) {
            if (carList.get(i).cid.equals(cid)) {
                pos = String.valueOf(i);
                break;
            }
        }
        return pos;
    }
}
