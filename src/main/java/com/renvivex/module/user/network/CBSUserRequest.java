package com.renvivex.module.user.network;

import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;

/**
 * A request made as the logged-in user. When it is built, "{uid}" in the url becomes the user's id
 * and the headers USERID and TOKEN carry the user's credentials; with nobody logged in it goes out
 * unchanged. The url keeps its template, so a copy resent after another login gets the new user.
 */
public class CBSUserRequest extends CBSRequest {
    public static final String USERID = "USERID";
    public static final String TOKEN = "TOKEN";

    public CBSUserRequest(String url) {
        super(url);
    }

    public CBSUserRequest(CBSUserRequest src) {
        super(src);
    }

    @Override
    public com.squareup.okhttp.Request build() {
        User user = UserModule.getUser();
        if (user == null) {
            return super.build();
        }
        String template = url;
        url = template.replace("{uid}", String.valueOf(user.getId()));
        try {
            return super.build().newBuilder()
                    .header(USERID, String.valueOf(user.getId()))
                    .header(TOKEN, user.getToken())
                    .build();
        } finally {
            url = template;
        }
    }
}
