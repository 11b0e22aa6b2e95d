package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.qrcodegen.QRCodeGenerator;
import com.renvivex.utils.F;

public class QrCodeActivity extends CBSActivity {

    protected int getContentView() {
        return R.layout.cbs_user_qrcode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(getContentView());

        findViewById(R.id.cbs_user_qrcode_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView imageView = (ImageView)findViewById(R.id.cbs_user_qrcode_code);
        // UserModule.getUser() must return a user when this screen opens, since its id is read
        // directly.
        String id = new String(F.Base64.base64Encode(String.valueOf(UserModule.getUser().getId()).getBytes()));
        QRCodeGenerator.fillQRCode("user://" + id, imageView);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Forces layouts to come from getContentView(), which onCreate passes to the superclass.
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }
}
