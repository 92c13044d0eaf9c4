/*
 * Shows one message's picture names as a grid. Each cell shows a waiting placeholder while
 * SetURL2ImageViewAsyncTask loads the server image into it, using the picture cache directory.
 * Tapping a cell opens a cancelable dialog with a ZoomImageView. That view shows the picture
 * decoded from its cached file, which resolveCachedPic locates. The shared bitmap field holds the
 * decoded image until the dialog is dismissed, when it is recycled.
 */
package com.example.adapter;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.asynctask.SetURL2ImageViewAsyncTask;
import com.example.hddriverassistant.MyApplication;
import com.example.hddriverassistant.R;
import com.example.view.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ShowMessagePicAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<String> picList;
	private Context mContext;
	/**
	 * Screen size is read once; the dialog image is full width by 70% of the height, for example
	 * 1080x1920 gives 1080x1344.
	 */
	private int screenWidth;
	private int screenHeight;
	private Bitmap bitmap;

	public ShowMessagePicAdapter(List<String> picList, Context mContext){
		this.picList = picList;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageIV = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_select_pic, null);
			imageIV = (ImageView) convertView.findViewById(R.id.imageIV);
			convertView.setTag(imageIV);
		}else{
			imageIV = (ImageView) convertView.getTag();
		}
		imageIV.setImageResource(R.drawable.waiting);
		//Set OnClickListener
		imageIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				/** show pic **/
				Dialog picDialog = new Dialog(mContext, R.style.CustomDialog);
				picDialog.setCancelable(true);
				ZoomImageView imageView = new ZoomImageView(mContext, null);
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				// A null file, or a file that BitmapFactory cannot decode, gives a null bitmap and
				// an empty zoom view.
				File picFile = resolveCachedPic(picList.get(position));
				bitmap = picFile == null ? null : BitmapFactory.decodeFile(picFile.getPath());
				imageView.setImageBitmap(bitmap);
				imageView.setLayoutParams(new ActionBar.LayoutParams(screenWidth, (int)(screenHeight * 0.7f)));
				picDialog.addContentView(imageView, new ActionBar.LayoutParams(screenWidth, (int)(screenHeight * 0.7f)));
				picDialog.show();
				// Recycling frees the pixels when the dialog closes, and clearing the field makes
				// the next tap decode anew.
				picDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(bitmap != null){
							bitmap.recycle();
							bitmap = null;
						}
					}});
			}});
		imageIV.setImageResource(R.drawable.waiting);
		// The tag records the URL this cell now wants, and the async task receives the same URL.
		String picPath = "http://203.0.113.45:8081/assistant/upload/pic/" + picList.get(position);
		imageIV.setTag(picPath);
		SetURL2ImageViewAsyncTask mTask = new SetURL2ImageViewAsyncTask(imageIV, MyApplication.getmPicCacheDirPath(), MyApplication.getmImageCache(), true, 100f, mContext);
		mTask.execute(picPath);
		return convertView;
	}

	/**
	 * Canonicalizes the cache directory and the joined path, which resolves ".." and links. It
	 * returns the target only if its path starts with the directory plus a separator, and returns
	 * null otherwise or on an IOException. Example: "a.jpg" resolves inside and is returned, while
	 * "../x.jpg" resolves outside and yields null. The trailing separator stops a sibling such as
	 * "pic2" from matching "pic".
	 */
	private File resolveCachedPic(String name) {
		String dir = MyApplication.getmPicCacheDirPath();
		try {
			File base = new File(dir + File.separator).getCanonicalFile();
			File target = new File(dir + File.separator + name).getCanonicalFile();
			String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
			return target.getPath().startsWith(prefix) ? target : null;
		} catch (IOException e) {
			return null;
		}
	}

}
