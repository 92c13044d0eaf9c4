package com.example.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.example.bean.UserCarInfoBean;

import java.util.List;

public class OtherUtils {

	/**
	 * Sum of the run distance of all cars; a value that is not a number counts 0.
	 */
	public static double countRunDistance(List<UserCarInfoBean> cars) {
		double distance = 0;
		for (UserCarInfoBean car : cars) {
			try {
				// A null runDistance throws and counts 0. Double.valueOf also accepts "NaN", which
				// would make the whole sum NaN.
				distance += Double.valueOf(car.runDistance);
			} catch (Exception e) {
				// not a number: counts 0
			}
		}
		return distance;
	}

	/**
	 * A new bitmap of the same size filled with color, with the source drawn on top (e.g. a QR
	 * code with a transparent background before it is saved).
	 */
	public static Bitmap addBackground2Bitmap(Bitmap bitmap, int color) {
		// The result is always ARGB_8888, whatever the source config, and the source bitmap is
		// left as it is.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(color);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return result;
	}
}
