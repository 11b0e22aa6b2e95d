/*
 * Uploads a bitmap as the logged-in user's avatar, then stores the returned storage key in the
 * user's profile. start encodes the bitmap to PNG and sends it through StoreService.upload with
 * the user id and token. The upload's success callback starts a UserModuleSetInformation that
 * reports to the same moduleHandler.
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
 * 设置用户头像
 */
public class UserModuleSetUserAvatar extends ModuleBase {
	private static final String TAG = UserModuleSetUserAvatar.class.getName();

	private Bitmap bitmap = null;
	private ModuleHandler<User> moduleHandler;
	private StoreService storeService = null;

	/**
	 * Holds the profile-update module created after a successful upload; it stays null until then.
	 */
	private UserModuleSetInformation setInformation = null;

	public UserModuleSetUserAvatar(Context context, StoreService storeService, Bitmap bitmap, ModuleHandler<User> moduleHandler) {
		super(context);
		this.storeService = storeService;
		this.bitmap = bitmap;

		this.moduleHandler = moduleHandler;
	}

	public void start() {
		// With no logged-in user nothing is uploaded: the handler gets status 999 and a JSON
		// ErrorResponse with error number 99997.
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
		// PNG is lossless, so the quality value 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] buffer = baos.toByteArray();

		// The object name joins the user id and the current millis, e.g. id 42 gives
		// user_avatar_42_<millis>, so uploads in different milliseconds get distinct names.
		storeService.upload(
				"user_avatar_" + user.getId() + "_" + System.currentTimeMillis(),
				"user",
				"avatar",
				params,
				buffer,
				new StoreServiceHandler() {
					@Override
					public void onSuccess(String id, String key, String result) {
						// 上传成功后把存储key写入用户资料
						User user = new User();
						// A fresh User carrying only the new avatar key is sent, not the logged-in
						// User object.
						user.setAvatar(key);

						setInformation = new UserModuleSetInformation(context, user, moduleHandler);
						setInformation.start();
					}

					@Override
					public void onException(String id, String key, Exception e) {
						moduleHandler.onException(e);
					}

					@Override
					public void onProgress(String id, String key, double percent) {
						// Progress is only logged; moduleHandler gets no progress callback.
						L.d(TAG, "progress: " + percent);
					}
				}
		);
	}
}
