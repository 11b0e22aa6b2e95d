/*
 * Shows the signed-in user's profile screen: avatar, nickname and a balance fetched from the
 * server, plus rows that open other screens. onCreateView inflates the layout, keeps the widgets
 * in fields and wires each row's click handler, and it must run before showUser or getBalance
 * touch those fields. onResume and onHiddenChanged both refresh the avatar, nickname and balance,
 * but only while UserModule reports a user, since showUser reads that user directly. getBalance
 * sends one request per refresh and writes the decoded balance into balanceView when the reply
 * arrives.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.S;
import com.umeng.fb.FeedbackAgent;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.TopupUser;
import com.fenrilio.medicalnote.utils.QiniuPath;

public class MeFragment extends CBSFragment {

    private ImageView avatarView;
    private TextView nicknameView;
    private View view;
    private TextView balanceView;
    /**
     * Format string for the balance request: String.format in getBalance fills only the %s with
     * the server host and leaves {uid} in the path as written.
     */
    private String url = "%s/user/api/v1/topupusers/{uid}";
    private FeedbackAgent agent;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_me, container, false);
        avatarView = (ImageView) view.findViewById(R.id.main_me_avatar);
        nicknameView = (TextView) view.findViewById(R.id.main_me_nickname);
        balanceView = (TextView) view.findViewById(R.id.main_me_tv_balance);
        // Opens the user information screen. A success result from it is treated as the signal to
        // log out, and that cast assumes the host is MainActivity, so a success result under any
        // other host throws ClassCastException.
        view.findViewById(R.id.main_me_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModuleUI.setUserInformation(getCBSActivity(), new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        ((MainActivity) getActivity()).logout();
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {
                        // NOOP
                    }
                });
            }
        });
        // The balance, messages and collection rows each start their own screen with no extras.
        view.findViewById(R.id.main_me_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), TopupActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.main_me_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), MeNotificationActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.main_me_collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), MyCollectionActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.main_me_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });
        // The about and disclaimer rows both reuse WebviewActivity, passing a title extra and a
        // url extra built from the current server host plus a fixed static page path.
        view.findViewById(R.id.main_me_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("title", "关于好医记");
                intent.putExtra("url", Global.getServerHost() + "/storage/api/v1/public/binary/html/extra/about.htm");
                getCBSActivity().startActivity(intent);
            }
        });
        ((TextView) view.findViewById(R.id.main_me_version)).setText("当前版本: " + S.getVersionName(getActivity()));

        // One feedback agent is made each time the view is created, and the feedback row's
        // listener reuses it.
        agent = new FeedbackAgent(getActivity());
        view.findViewById(R.id.main_me_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agent.startFeedbackActivity();
            }
        });

        view.findViewById(R.id.main_me_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("title", "免责协议");
                intent.putExtra("url", Global.getServerHost() + "/storage/api/v1/public/binary/html/extra/disclaimer.htm");
                getCBSActivity().startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Refreshes on every resume, so returning from a screen opened here, such as
        // TopupActivity, reloads the profile and balance. With no user nothing is loaded and the
        // widgets keep their last values.
        super.onResume();
        if (UserModule.getUser() != null) {
            showUser();
            getBalance();
        }
    }

    private void getBalance() {
        // The request is a CBSUserUIRequest tied to the activity, and its JSON body is decoded
        // into a TopupUser. On success the balance number is shown followed by a unit word.
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(TopupUser.class));
        request.setResponseHandler(new SimpleResponseHandler<TopupUser>() {
            @Override
            public void onSuccess(TopupUser entity) {
                balanceView.setText(entity.getBalance() + " 羽毛");
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取用户余额失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                // Runs the base handler first, then shows the same failure toast as onFailure.
                super.onException(request, e);
                Toast.show("获取用户余额失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Showing a hidden fragment calls onHiddenChanged(false) rather than onResume, so the refresh
     * is repeated here. The view check keeps showUser from writing to widgets before onCreateView
     * has assigned them.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && view != null && UserModule.getUser() != null) {
            showUser();
            getBalance();
        }
    }

    /**
     * Assumes UserModule.getUser() is non-null, which both callers check. QiniuPath turns the
     * avatar key into a URL, which is loaded with a circular crop and replaced by the default
     * avatar drawable if loading fails.
     */
    private void showUser() {
        CBSGlide.with(this).load(QiniuPath.getQiniuPath(UserModule.getUser().getAvatar()))
                .error(R.drawable.cbs_user_defaultavatar).transform(new GlideCircleTransform(getContext())).into(avatarView);
        nicknameView.setText(UserModule.getUser().getNickName());
    }
}
