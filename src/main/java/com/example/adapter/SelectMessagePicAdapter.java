package com.example.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.hddriverassistant.R;

import java.io.InputStream;
import java.util.List;

/**
 * Thumbnails of the pictures picked for a new message.
 */
public class SelectMessagePicAdapter extends BaseAdapter {

	private List<Uri> picList;
	private Context mContext;
	private LayoutInflater mInflater;
	// Longest side, in pixels, a thumbnail is decoded to at least
	private int thumbSize;

	public SelectMessagePicAdapter(List<Uri> picList, Context mContext) {
		this.picList = picList;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		// 100 dp in pixels: density 2.0 gives 200, density 3.0 gives 300.
		this.thumbSize = (int) (100 * mContext.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		return picList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageIV;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_select_pic, null);
			imageIV = (ImageView) convertView.findViewById(R.id.imageIV);
			// The tag is the ImageView itself, so a recycled row needs no findViewById.
			convertView.setTag(imageIV);
		} else {
			imageIV = (ImageView) convertView.getTag();
		}
		Bitmap bitmap = decodeUri(picList.get(position));
		if (bitmap == null) {
			imageIV.setImageResource(R.drawable.waiting);
		} else {
			imageIV.setImageBitmap(bitmap);
		}
		return convertView;
	}

	private Bitmap decodeUri(Uri uri) {
		ContentResolver cr = mContext.getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Doubles while both halved sides stay at or above thumbSize. For 4000x3000 and 200,
			// sample 8 decodes to 500x375, because 16 would give 250x187. A failed bounds read
			// leaves the sizes negative, so sample stays 1.
			while (opts.outWidth / (sample * 2) >= thumbSize && opts.outHeight / (sample * 2) >= thumbSize) {
				sample *= 2;
			}
			// A new Options and a second stream, because the first one was consumed by the bounds
			// pass and closed.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = cr.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			// Any failure gives null, and getView then shows the waiting drawable.
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
