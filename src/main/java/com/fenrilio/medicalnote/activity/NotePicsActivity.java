/*
 * Decodes the pictures from the intent's JSON with the shared Gson and backs a ViewPager with them
 * through an inner adapter. It keeps a "current/total" label in step with the selected page. The
 * list field is read by both the adapter and the label, so it is filled before the adapter is
 * attached. Each page is a plain ImageView that Glide loads, and it is removed again when the
 * pager drops it.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.MedicineAndPic;
import com.fenrilio.medicalnote.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.utils.F;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a note's pictures. Extras: "pics", the JSON list of MedicineAndPic of one row, and
 * "position", the picture shown first. A picture not yet uploaded shows from its device path.
 */
public class NotePicsActivity extends CBSActivity {

    /**
     * Starts empty, so a missing "pics" extra gives a pager with no pages and a blank label.
     */
    private List<MedicineAndPic> pics = new ArrayList<>();
    private TextView indexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_pics);
        String json = getIntent().getStringExtra("pics");
        if (json != null) {
            pics = F.getGson().fromJson(json, new TypeToken<List<MedicineAndPic>>() {
            }.getType());
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        indexView = (TextView) findViewById(R.id.note_pics_index);
        ViewPager pager = (ViewPager) findViewById(R.id.note_pics_pager);
        pager.setAdapter(new PicsAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        // Passing false jumps without animation. The pager clamps the requested item into range,
        // so showIndex reads back getCurrentItem() rather than the extra. For example, position 5
        // with 3 pictures lands on the last page and shows 3/3.
        pager.setCurrentItem(position, false);
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int position) {
        // Positions are 0-based, so the first of four pictures reads 1/4.
        indexView.setText(pics.isEmpty() ? "" : (position + 1) + "/" + pics.size());
    }

    private class PicsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so comparing identity
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MedicineAndPic pic = pics.get(position);
            ImageView imageView = new ImageView(NotePicsActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A picture still on the device, or one with no uploaded Picture, loads from its local
            // path. Any other picture loads from its Picture's url passed through
            // QiniuPath.getQiniuPath.
            String path = pic.isLocal() || pic.getPicture() == null ? pic.getLocalPath() : QiniuPath.getQiniuPath(pic.getPicture().getUrl());
            Glide.with(NotePicsActivity.this).load(path).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is that same ImageView, so it is removed directly.
            container.removeView((View) object);
        }
    }
}
