/*
 * Loads a bitmap for an image URL in the background and shows it in an ImageView. It looks first
 * in the shared LruCache, keyed by the URL's last path segment, then for a file of that name under
 * cacheDir, and only then downloads the image and saves it to that file as JPEG. When scaling is
 * on, a fresh download is decoded again from the saved file at a reduced sample size.
 * onPostExecute touches the view only while its tag still equals this task's URL.
 */
package com.example.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.example.hddriverassistant.R;
import com.example.util.OtherConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * AsyncTask,自定义模式的网络图片加载， 可实现图片的缓存功能。 加载的图片路径应该是准确路径，否则将由于异常的产生导致Bitamp==null
 * 
 */
public class SetURL2ImageViewAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView imageView;

	/**
	 * Set from params[0] in doInBackground and read in onPostExecute, so execute must receive the
	 * URL first.
	 */
	private String url;
	// 设置图片缩放等级，这个是认为设定的dp值
	private boolean isScale = false;
	private float dpSize = 1.0f;
	private Context mContext;
	
	// 该变量保存的是图片的内存缓存区
	private LruCache<String, Bitmap> cache;
	// 该变量保存的是指定的图片缓存文件夹
	private String cacheDir;

	public SetURL2ImageViewAsyncTask(ImageView imageView,
			String cacheDir, LruCache<String, Bitmap> cache) {
		this.imageView = imageView;
		this.cacheDir = cacheDir;
		this.cache = cache;
	}

	public SetURL2ImageViewAsyncTask(ImageView imageView, String cacheDir,
			LruCache<String, Bitmap> cache, boolean isScale, float dpSize,
			Context context) {
		this.imageView = imageView;
		this.cacheDir = cacheDir;
		this.cache = cache;
		this.isScale = isScale;
		this.dpSize = dpSize;
		mContext = context;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		url = params[0];
		// For a URL ending in "/img/a.jpg", both the memory key and the file name are "a.jpg", so
		// two URLs with the same last segment share one entry.
		String[] parts = url.split("/");
		// 获取最后一段作为文件名
		String fileName = parts[parts.length - 1];
		// 如果内存中有,那么就从内存中取出
		if (cache != null && cache.get(fileName.replace("/", "_")) != null) {
			bitmap = cache.get(fileName.replace("/", "_"));
		} else {
			try {
				// 首先检查缓存区中有没有
				File file = new File(cacheDir + fileName);
				// 如果缓存区中有(这个之前调用cache会把图片保存进缓存区)，那么就直接从缓存区中取
				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} else {
					// 如果缓存区中没有, 那么就需要从网络上下载, 并把图片保存在内存缓存和外存缓存中
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					// 对图片设置缩放
					if (isScale) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// 这里设置为true可以让返回值Bitmap为空，但是却能测算出bitmap的高宽等信息
						opt.inJustDecodeBounds = true;
						// Integer division of the pixel height by the target height in pixels,
						// e.g. 600 px over 150 px gives 4, a quarter of each side.
						opt.inSampleSize = bitmap.getHeight()
								/ OtherConvert.dp2px(mContext, dpSize);
						opt.inJustDecodeBounds = false;
						bitmap.recycle();
						bitmap = BitmapFactory.decodeFile(
								file.getAbsolutePath(), opt);
					}
				}
				// 加入内存缓存中, 如果内存缓存的容量不够，它会先淘汰最久未使用的图片,再加入的
				if (cache != null) {
					cache.put(fileName.replace("/", "_"), bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// 图片显示完成后要保证时候显示正确的,因为listview重用机制
		if (url.equals(imageView.getTag()) && result != null) {
			imageView.setImageBitmap(result);
		} else if (url.equals(imageView.getTag())) {
			// 如果是头像那么默认的图片显示头像
			if(url.contains("avator")) {
				imageView.setImageResource(R.drawable.head_default);
			} else {
				imageView.setImageResource(R.drawable.waiting);
			}
		}
	}
}
