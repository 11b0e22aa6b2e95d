/*
 * Uploads a bitmap as the logged-in user's home image, then writes the returned storage key to the
 * user's profile. start converts the bitmap to PNG bytes and uploads them through StoreService
 * with the user id and token. On success, a UserModuleSetInformation carrying just that key is
 * started and reports to the same moduleHandler.
 */
package com.renvivex.module.user.usermodule.setinformation;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.usermodule.ModuleBase;
import com.renvivex.module.user.usermodule.UserModuleSetInformation;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * 设置用户底图
 */
public class UserModuleSetUserHomeImage extends ModuleBase {
	private static final String TAG = UserModuleSetUserHomeImage.class.getName();

	private Bitmap bitmap = null;
	private ModuleHandler<User> moduleHandler;
	private StoreService storeService = null;

	/**
	 * Set only inside the upload success callback, to the module that saves the new home image
	 * key.
	 */
	private UserModuleSetInformation setInformation = null;

	public UserModuleSetUserHomeImage(Context context, StoreService storeService, Bitmap bitmap, ModuleHandler<User> moduleHandler) {
		super(context);
		this.storeService = storeService;
		this.bitmap = bitmap;

		this.moduleHandler = moduleHandler;
	}

	public void start() {
		// A missing login stops here: moduleHandler receives status 999 and an ErrorResponse JSON
		// carrying error number 99997, and no upload starts.
		if (UserModule.getUser() == null) {
			ErrorResponse errorResponse = new ErrorResponse();
			errorResponse.setErrorNo(99997);
			errorResponse.setErrorMsg("请先登录您的账号");
			moduleHandler.onFailure(999, new Gson().toJson(errorResponse));
			return;
		}

		User user = UserModule.getUser();

		Hashtable<String, String> params = new Hashtable<>();
		params.put("userid", user.getId() + "");
		params.put("token", user.getToken());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The PNG format is lossless and ignores the quality argument of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] buffer = baos.toByteArray();

		// The name is built from the user id plus System.currentTimeMillis, e.g. id 42 yields
		// user_homeimage_42_<millis>, so uploads made in different milliseconds do not share a
		// name.
		storeService.upload(
				"user_homeimage_" + user.getId() + "_" + System.currentTimeMillis(),
				"user",
				"homeimage",
				params,
				buffer,
				new StoreServiceHandler() {
					@Override
					public void onSuccess(String id, String key, String result) {
						// 上传成功后把存储key写入用户资料
						User user = new User();
						// Only the home image field is set on this new User; the logged-in User
						// instance is left untouched.
						user.setHomeImage(key);

						setInformation = new UserModuleSetInformation(context, user, moduleHandler);
						setInformation.start();
					}

					@Override
					public void onException(String id, String key, Exception e) {
						moduleHandler.onException(e);
					}

					@Override
					public void onProgress(String id, String key, double percent) {
						// Upload progress goes to the log only and is never forwarded to
						// moduleHandler.
						L.d(TAG, "progress: " + percent);
					}
				}
		);
	}
}
