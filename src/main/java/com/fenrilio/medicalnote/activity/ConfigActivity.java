/*
 * Shows the disk cache size and clears the cache after the user confirms. A tap is refused with a
 * hint when the formatted size is exactly "0.0B". Otherwise a confirm dialog clears the cache and
 * shows the new size.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.diskcache.DiskCache;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.dialog.ConfirmDialogFragment;
import com.fenrilio.medicalnote.utils.IconToast;

public class ConfigActivity extends CBSActivity {
    private LinearLayout clearCacheView;
    private TextView cacheView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.this.finish();
            }
        });
        clearCacheView = (LinearLayout) findViewById(R.id.config_cache_click);
        cacheView = (TextView)findViewById(R.id.config_cache);
        // The label is set once here and updated again only after a clear.
        cacheView.setText(DiskCache.getFormattedCacheSize());
        clearCacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check compares text, so only a size formatted exactly as "0.0B" counts as
                // empty; any other text opens the dialog.
                if (DiskCache.getFormattedCacheSize().equals("0.0B")){
                    Toast.show("您刚刚清理过哦，请稍后再试");
                }else {
                    final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setTitle("提示").setContent("确定清除所有缓存").setCancel(true)
                            .setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                                @Override
                                public void onConfirm(CBSDialogFragment dialogFragment) {
                                    // The dialog closes before clearing, and the size is read
                                    // again afterward so the label shows the cache after clearing.
                                    confirmDialogFragment.dismiss();
                                    DiskCache.clearCache();
                                    cacheView.setText(DiskCache.getFormattedCacheSize());
                                    IconToast.show("缓存已清除", R.mipmap.icon_loading_success);
                                }
                            });
                    confirmDialogFragment.show(getSupportFragmentManager(), "confirm");
                }
            }
        });
    }
}
