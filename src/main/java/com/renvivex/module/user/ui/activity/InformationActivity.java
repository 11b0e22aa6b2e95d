/*
 * Shows and edits the signed-in user's profile (nickname, real name, sex, birthday, avatar and
 * home image) and links to the QR code, user-name, password and gesture-password screens. onCreate
 * routes every clickable row to the single onClick, fills the views from UserModule.getUser(), and
 * finishes with RESULT_CANCELED and a "message" extra when there is no user. Each edit collects a
 * value through a dialog or a capture screen and sends a partial User or a bitmap to UserModule.
 * On success it updates the matching view from the returned entity. The layout is chosen only
 * through getContentView, because setContentView is blocked.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.capture.CaptureModule;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.sensitivewords.SensitiveWords;

import org.apache.commons.lang3.StringUtils;

public class InformationActivity extends CBSActivity implements View.OnClickListener {
    private final static String TAG = InformationActivity.class.getName();

    private TextView nickNameView;
    private TextView realNameView;
    private TextView sexView;
    private TextView birthdayView;
    private ImageView avatarView;
    private ImageView homeView;

    /**
     * Layout hook for subclasses. A replacement layout must keep every id that onCreate looks up,
     * or findViewById returns null and the setText and setOnClickListener calls fail.
     */
    protected int getContentView() {
        return R.layout.cbs_user_information;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result defaults to cancel. This class sets RESULT_CANCELED and never sets RESULT_OK,
        // so a caller sees cancel however the screen closes.
        setResult(RESULT_CANCELED);

        // Calls super directly because this class's own setContentView override throws.
        super.setContentView(getContentView());

        nickNameView = (TextView) findViewById(R.id.cbs_user_information_nickname);
        realNameView = (TextView) findViewById(R.id.cbs_user_information_realname);
        sexView = (TextView) findViewById(R.id.cbs_user_information_sex);
        birthdayView = (TextView) findViewById(R.id.cbs_user_information_birthday);
        avatarView = (ImageView) findViewById(R.id.cbs_user_information_avatar);
        homeView = (ImageView) findViewById(R.id.cbs_user_information_homeimage);

        // Every row uses the activity itself as its listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.cbs_user_information_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_nicknameclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_realnameclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_sexclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_birthdayclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_avatarclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_homeimageclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_qrcodeclick).setOnClickListener(this);

        findViewById(R.id.cbs_user_information_modifyusernameclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_modifypasswordclick).setOnClickListener(this);
        findViewById(R.id.cbs_user_information_modifygesturepasswordclick).setOnClickListener(this);

        // With no user, the activity sets the cancel result with a reason and finishes. The else
        // branch keeps the null user from being read, because finish() does not stop the rest of
        // onCreate.
        User user = UserModule.getUser();
        if (user == null) {
            Intent intent = new Intent();
            intent.putExtra("message", "用户尚未注册");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            nickNameView.setText(user.getNickName());
            realNameView.setText(user.getRealName());
            // Sex 0 shows 女 and any other value shows 男, so 1, 2 and -1 all show as 男.
            sexView.setText(user.getSex() == 0 ? "女" : "男");
            birthdayView.setText(user.getBirthday());

            String avatarUrl = user.getAvatar();
            String homeImageUrl = user.getHomeImage();
            // An optional translator turns the stored avatar and home-image values into loadable
            // paths. Without it, the raw values are loaded as they are.
            if (UserKit.getUISetting().getImagePathTranslator() != null) {
                avatarUrl = UserKit.getUISetting().getImagePathTranslator().avatarPath(avatarUrl);
                homeImageUrl = UserKit.getUISetting().getImagePathTranslator().homeImagePath(homeImageUrl);
            }

            // The avatar falls back to the default-avatar drawable on a load error and goes
            // through GlideCircleTransform. The home image has neither an error image nor a
            // transform.
            CBSGlide.with(this).load(avatarUrl).error(R.drawable.cbs_user_defaultavatar).transform(new GlideCircleTransform(this)).into(avatarView);
            CBSGlide.with(this).load(homeImageUrl).into(homeView);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Throws on every call, including calls from subclasses, so the layout can only come from
        // getContentView.
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each branch matches one of the rows registered in
        // onCreate, and an unknown id does nothing.
        if (v.getId() == R.id.cbs_user_information_back) {
            finish();
        } else if (v.getId() == R.id.cbs_user_information_avatarclick) {
            // The capture size comes from the avatar width and height in the UI settings. On
            // success, the result intent's data URI points at the captured image.
            CaptureModule.capture(this, UserKit.getUISetting().getAvatarWidth(),
                    UserKit.getUISetting().getAvatarHeight(),
                    new CBSSimpleActivityResultHandler() {
                        @Override
                        public void onSuccess(int resultCode, Intent data) {
                            Uri uri = data.getData();
                            // The preview is loaded from the URI before the upload starts, so the
                            // view already shows the new image even if setUserAvatar then fails.
                            Glide.with(InformationActivity.this).load(uri).transform(new GlideCircleTransform(InformationActivity.this)).into(avatarView);
                            // The file at the URI's path is decoded into a Bitmap and sent to
                            // setUserAvatar. Only a toast reports the outcome, and failures are
                            // also logged with their code and message.
                            UserModule.setUserAvatar(BitmapFactory.decodeFile(uri.getPath()), new ModuleHandler<User>() {
                                @Override
                                public void onSuccess(User entity) {
                                    Toast.show("设置成功");
                                }

                                @Override
                                public void onFailure(int statusCode, String errorMessage) {
                                    Toast.show("设置失败");
                                    L.e(TAG, String.format("code: %d\tmessage: %s", statusCode, errorMessage));
                                }

                                @Override
                                public void onException(Exception exception) {
                                    Toast.show("设置失败");
                                    L.e(TAG, "", exception);
                                }
                            });
                        }

                        @Override
                        public void onCancel(int resultCode, Intent data) {
                        }
                    });
        } else if (v.getId() == R.id.cbs_user_information_homeimageclick) {
            // Same flow as the avatar branch, but it uses the home width and height, applies no
            // transform, and only shows a toast on failure, with nothing logged.
            CaptureModule.capture(this, UserKit.getUISetting().getHomeWidth(),
                    UserKit.getUISetting().getHomeHeight(),
                    new CBSSimpleActivityResultHandler() {
                        @Override
                        public void onSuccess(int resultCode, Intent data) {
                            Uri uri = data.getData();
                            Glide.with(InformationActivity.this).load(uri).into(homeView);
                            UserModule.setUserHomeImage(BitmapFactory.decodeFile(uri.getPath()), new ModuleHandler<User>() {
                                @Override
                                public void onSuccess(User entity) {
                                    Toast.show("设置成功");
                                }

                                @Override
                                public void onFailure(int statusCode, String errorMessage) {
                                    Toast.show("设置失败");
                                }

                                @Override
                                public void onException(Exception exception) {
                                    Toast.show("设置失败");
                                }
                            });
                        }

                        @Override
                        public void onCancel(int resultCode, Intent data) {

                        }
                    });
        } else if (v.getId() == R.id.cbs_user_information_nicknameclick) {
            try {
                // The dialog class comes from UI settings and is built by reflection. It needs an
                // accessible no-argument constructor; UISetting takes only subtypes of
                // InformationInputDialogFragment for it. Construction failures are only logged,
                // and no dialog appears.
                InformationInputDialogFragment nicknameDialog = UserKit.getUISetting().getInformationInputDialogFragmentClass().newInstance()
                        .setTitle("设置昵称")
                        .setContent(UserModule.getUser() == null ? "" : UserModule.getUser().getNickName())
                        .setOnConfirmListener(new InformationInputDialogFragment.OnConfirmListener() {
                            @Override
                            public void onConfirm(CBSDialogFragment dialogFragment, String content) {
                                // Checks run in order: sensitive word, then length, then
                                // non-empty. The dialog stays open when any check fails, because
                                // dismiss is called only after all of them pass.
                                String word = SensitiveWords.verify(content);
                                if (!StringUtils.isEmpty(word)) {
                                    Toast.show("内容包含敏感词: " + word);
                                    return;
                                }
                                // length() counts UTF-16 code units. Example: a name of ten
                                // Chinese characters passes, and one of eleven shows this toast.
                                if (content.length() > 10) {
                                    Toast.show("长度不得超过10个字符");
                                    return;
                                }
                                // An empty string passes the two checks above but is silently
                                // ignored here, with no toast, and the dialog stays open.
                                if (content != null && !content.equals("")) {
                                    dialogFragment.dismiss();
                                    // Only the nickname is set on a new User, so
                                    // setUserInformation receives an object with just that one
                                    // field filled.
                                    User user = new User().setNickName(content);
                                    UserModule.setUserInformation(user, new ModuleHandler<User>() {
                                        @Override
                                        public void onSuccess(User entity) {
                                            Toast.show("设置成功");
                                            // The view is refreshed from the returned entity, not
                                            // from the text that was typed.
                                            nickNameView.setText(entity.getNickName());
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errorMessage) {
                                            Toast.show("设置失败");
                                        }

                                        @Override
                                        public void onException(Exception exception) {
                                            Toast.show("设置失败");
                                        }
                                    });
                                }
                            }
                        });
                // Every dialog in this activity is shown on the support fragment manager with the
                // tag "confirm".
                nicknameDialog.show(getSupportFragmentManager(), "confirm");
            } catch (InstantiationException e) {
                L.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                L.e(TAG, "", e);
            }
        } else if (v.getId() == R.id.cbs_user_information_realnameclick) {
            try {
                // Uses the same configured input dialog class as the nickname, but only the
                // non-empty check applies. There is no sensitive-word check and no length limit
                // here.
                InformationInputDialogFragment realNameDialog = UserKit.getUISetting().getInformationInputDialogFragmentClass().newInstance()
                        .setTitle("设置姓名")
                        .setContent(UserModule.getUser() == null ? "" : UserModule.getUser().getRealName())
                        .setOnConfirmListener(new InformationInputDialogFragment.OnConfirmListener() {
                            @Override
                            public void onConfirm(CBSDialogFragment dialogFragment, String content) {
                                if (content != null && !content.equals("")) {
                                    dialogFragment.dismiss();
                                    User user = new User().setRealName(content);
                                    UserModule.setUserInformation(user, new ModuleHandler<User>() {
                                        @Override
                                        public void onSuccess(User entity) {
                                            Toast.show("设置成功");
                                            realNameView.setText(entity.getRealName());
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errorMessage) {
                                            Toast.show("设置失败");
                                        }

                                        @Override
                                        public void onException(Exception exception) {
                                            Toast.show("设置失败");
                                        }
                                    });
                                }
                            }
                        });
                realNameDialog.show(getSupportFragmentManager(), "confirm");
            } catch (InstantiationException e) {
                L.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                L.e(TAG, "", e);
            }
        } else if (v.getId() == R.id.cbs_user_information_sexclick) {
            try {
                // With no current user, the dialog is preset to 0, which this screen shows as 女.
                InformationSexDialogFragment sexDialog = UserKit.getUISetting().getInformationSexDialogFragmentClass().newInstance()
                        .setTitle("设置性别")
                        .setSex(UserModule.getUser() == null ? 0 : UserModule.getUser().getSex())
                        .setOnConfirmListener(new InformationSexDialogFragment.OnConfirmListener() {
                            @Override
                            public void onConfirm(CBSDialogFragment dialogFragment, int sexType) {
                                // A sexType of -1 or less is ignored and the dialog stays open.
                                // Any other value is sent.
                                if (sexType > -1) {
                                    dialogFragment.dismiss();
                                    User user = new User();
                                    user.setSex(sexType);
                                    UserModule.setUserInformation(user, new ModuleHandler<User>() {
                                        @Override
                                        public void onSuccess(User entity) {
                                            Toast.show("设置成功");
                                            // Uses the same 0-to-女 mapping as onCreate.
                                            sexView.setText(entity.getSex() == 0 ? "女" : "男");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errorMessage) {
                                            Toast.show("设置失败");
                                        }

                                        @Override
                                        public void onException(Exception exception) {
                                            Toast.show("设置失败");
                                        }
                                    });
                                }
                            }
                        });
                sexDialog.show(getSupportFragmentManager(), "confirm");
            } catch (InstantiationException e) {
                L.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                L.e(TAG, "", e);
            }
        } else if (v.getId() == R.id.cbs_user_information_birthdayclick) {
            try {
                // The preset string goes to setBirthday, which keeps its default date when the
                // string is empty or not in year-month-day form.
                InformationBirthdayDialogFragment birthdayDialog = UserKit.getUISetting().getInformationBirthdayDialogFragmentClass().newInstance()
                        .setTitle("设置生日")
                        .setBirthday(UserModule.getUser() == null ? "" : UserModule.getUser().getBirthday())
                        .setOnConfirmListener(new InformationBirthdayDialogFragment.OnConfirmListener() {
                            @Override
                            public void onConfirm(CBSDialogFragment dialogFragment, String birthday) {
                                // The base birthday dialog passes a formatted yyyy-MM-dd string,
                                // which is never empty. This check matters only for a configured
                                // subclass that passes something else.
                                if (birthday != null && !birthday.equals("")) {
                                    dialogFragment.dismiss();
                                    User user = new User().setBirthday(birthday);
                                    UserModule.setUserInformation(user, new ModuleHandler<User>() {
                                        @Override
                                        public void onSuccess(User entity) {
                                            Toast.show("设置成功");
                                            birthdayView.setText(entity.getBirthday());
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errorMessage) {
                                            Toast.show("设置失败");
                                        }

                                        @Override
                                        public void onException(Exception exception) {
                                            Toast.show("设置失败");
                                        }
                                    });
                                }
                            }
                        });
                birthdayDialog.show(getSupportFragmentManager(), "confirm");
            } catch (InstantiationException e) {
                L.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                L.e(TAG, "", e);
            }
        } else if (v.getId() == R.id.cbs_user_information_qrcodeclick) {
            // The QR code and gesture-password targets are activity classes from the UI settings,
            // and both are started without asking for a result.
            Intent intent = new Intent(this, UserKit.getUISetting().getQrCodeActivityClass());
            startActivity(intent);
        } else if (v.getId() == R.id.cbs_user_information_modifyusernameclick) {
            // The user-name and password flows report through result handlers. Success only shows
            // a toast, and no view on this screen changes.
            UserKit.modifyUserName(this, new CBSSimpleActivityResultHandler() {
                @Override
                public void onSuccess(int resultCode, Intent data) {
                    Toast.show("修改成功");
                }

                @Override
                public void onCancel(int resultCode, Intent data) {

                }
            });
        } else if (v.getId() == R.id.cbs_user_information_modifypasswordclick) {
            UserKit.modifyPassword(this, new CBSSimpleActivityResultHandler() {
                @Override
                public void onSuccess(int resultCode, Intent data) {
                    Toast.show("修改成功");
                }

                @Override
                public void onCancel(int resultCode, Intent data) {

                }
            });
        } else if (v.getId() == R.id.cbs_user_information_modifygesturepasswordclick) {
            Intent intent = new Intent(this, UserKit.getUISetting().getGesturePasswordActivityClass());
            startActivity(intent);
        }
    }
}
