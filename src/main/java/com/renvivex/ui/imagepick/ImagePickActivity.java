/*
 * Queries MediaStore for image file paths sorted by date added, shows them in a three-column grid,
 * and returns the choice as file Uris. In single mode (max 1 or less) a tap finishes at once, and
 * the check boxes and bottom bar are hidden. In multi mode, taps toggle the isSelected flag on the
 * ImageEntity objects, and refreshSubmit recounts them to update the button. The result is set to
 * cancelled first, so backing out returns RESULT_CANCELED.
 */
package com.renvivex.ui.imagepick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery of the device's pictures, newest first. With extra MAX 1 a tap picks the picture;
 * otherwise pictures are checked (at most MAX) and the submit button returns them. The result
 * extra RESULT is an ArrayList of file Uris.
 */
public class ImagePickActivity extends Activity {
    public static final String MAX = "max";
    public static final String RESULT = "result";

    /**
     * Filled once in onCreate and indexed by adapter position. Each entry's isSelected flag is the
     * only record of the selection.
     */
    private final List<ImageEntity> images = new ArrayList<>();
    private int max;
    private Button submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_imagepick_gallery);
        // Set first so that leaving with back, or without a pick, reports cancelled with no data.
        setResult(RESULT_CANCELED);
        // A missing extra means 1, which is single pick.
        max = getIntent().getIntExtra(MAX, 1);

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, which shows the no-image view.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageEntity image = new ImageEntity();
                // Column 0 is DATA, the file path, which finishWith later turns into a file Uri.
                image.path = cursor.getString(0);
                images.add(image);
            }
            cursor.close();
        }
        findViewById(R.id.cbs_imagepick_noimage).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        // The bottom bar holding the submit button is shown only when several images can be
        // picked.
        findViewById(R.id.cbs_imagepick_bottomcontainer).setVisibility(max > 1 ? View.VISIBLE : View.GONE);

        submitView = (Button) findViewById(R.id.cbs_imagepick_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected());
            }
        });
        // Called once here so the button shows 0 of max and starts disabled.
        refreshSubmit();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cbs_imagepick_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new ImageAdapter());
    }

    /**
     * Walks the whole list on each call, so the result follows gallery order, not the order of
     * taps.
     */
    private List<ImageEntity> selected() {
        List<ImageEntity> list = new ArrayList<>();
        for (ImageEntity image : images) {
            if (image.isSelected) list.add(image);
        }
        return list;
    }

    private void refreshSubmit() {
        int count = selected().size();
        // The format string gets count and max, e.g. 2 and 9 when two of nine are picked.
        submitView.setText(getString(R.string.imagepick_btn_pick_mul, count, max));
        // Disabled at zero, so the button never returns an empty result.
        submitView.setEnabled(count > 0);
    }

    private void finishWith(List<ImageEntity> picked) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ImageEntity image : picked) {
            uris.add(Uri.fromFile(new File(image.path)));
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(RESULT, uris));
        finish();
    }

    private class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final CheckBox checkView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.cbs_imagepick_image);
            checkView = (CheckBox) itemView.findViewById(R.id.cbs_imagepick_check);
            // The box only mirrors the state; making it unclickable lets taps reach the item
            // view's listener.
            checkView.setClickable(false);
            checkView.setVisibility(max > 1 ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the recycled holder back to its current image.
            ImageEntity image = images.get(getAdapterPosition());
            if (max <= 1) {
                image.isSelected = true;
                List<ImageEntity> picked = new ArrayList<>();
                picked.add(image);
                finishWith(picked);
            } else if (image.isSelected || selected().size() < max) {
                image.isSelected = !image.isSelected;
                checkView.setChecked(image.isSelected);
                refreshSubmit();
            }
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(getLayoutInflater().inflate(R.layout.cbs_imagepick_gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            ImageEntity image = images.get(position);
            // Holders are recycled, so the box is set from the entity on each bind; otherwise it
            // would show another image's state.
            holder.checkView.setChecked(image.isSelected);
            // centerCrop fills the square cell, and loading into a reused view replaces that
            // view's earlier Glide request.
            Glide.with(ImagePickActivity.this).load(new File(image.path)).centerCrop().into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
