/*
 * Uploads one file to a caller-chosen URL under a new name, along with the user's uid, password
 * and any extra form fields. It then reports only success or failure to the Handler.
 */
package com.example.thread;

import android.os.Handler;

import com.example.util.NetWorkUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传图片
 */
public class UploadPhotoThread extends Thread {
	/** 要上传的文件*/
	private File uploadFile;
	/** 上传服务器的URL*/
	private String uploadURL;
	/** 文件重命名*/
	private String newName;
	/**上传监听Handler*/
	private Handler mUploadPhotoHandler;
	/** 上传成功代码量*/
	private int uploadPhotoSuccessCode;
	/** 上传失败代码量*/
	private int uploadPhotoErrorCode;
	/** 用户身份识别码*/
	private String uid;
	/** 用户口令*/
	private String password;
	/** 其他参数*/
	private Map<String, String> otherParmas;
	
	/**
	 * All arguments are stored as given; nothing is sent until start() runs run() on the new
	 * thread.
	 */
	public UploadPhotoThread(Handler mUploadPhotoHandler,int uploadPhotoSuccessCode,int uploadPhotoErrorCode,
			String uid, String password, String uploadURL, File uploadFile, String newName, Map<String, String> otherParmas) {
		this.mUploadPhotoHandler = mUploadPhotoHandler;
		this.uploadPhotoSuccessCode = uploadPhotoSuccessCode;
		this.uploadPhotoErrorCode = uploadPhotoErrorCode;
		this.uid = uid;
		this.password = password;
		this.uploadURL = uploadURL;
		this.uploadFile = uploadFile;
		this.newName = newName;
		this.otherParmas = otherParmas;
	}

	@Override
	public void run() {
		try {
			String result = NetWorkUtils.uploadFile(uploadURL, uid, password, uploadFile, newName, otherParmas);
			JSONObject json = new JSONObject(result);
			String status =json.getString("status");
			// Neither message carries data, so the handler cannot tell which upload finished when
			// several threads share one code.
			if("success".equals(status)){
				
				mUploadPhotoHandler.sendEmptyMessage(uploadPhotoSuccessCode);
			}else{
				mUploadPhotoHandler.sendEmptyMessage(uploadPhotoErrorCode);
			}
		} catch (Exception e) {
			// Exceptions are dropped unlogged and look the same to the handler as a rejected
			// upload.
			mUploadPhotoHandler.sendEmptyMessage(uploadPhotoErrorCode);
		}
	}
	

}
