/*
 * On each onCreate it clears and refills AppManager's two lists from the public Pictures/Photo
 * Effect folder before the grid is attached. The adapter reads those shared lists live at draw
 * time, so any change to them while the grid is up changes what is drawn. A tap passes the
 * position as the INDEX extra, which DownloadImageActivity uses as an index into the same lists.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Arrays;

/**
 * The pictures that EditActivity saved under Pictures/Photo Effect, newest first, as a grid of
 * thumbnails. It fills AppManager's imagePaths and imageUris in step, and a tap opens
 * DownloadImageActivity at that index.
 */
public class DownloadGrid extends Activity implements AdapterView.OnItemClickListener {

    AppManager manager = AppManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_grid);

        // Clearing first keeps the lists from repeating entries when the screen is created again.
        manager.imagePaths.clear();
        manager.imageUris.clear();
        // listFiles returns null when the folder is missing or unreadable, which leaves both lists
        // empty and the grid blank; the suffix test is case sensitive, so ".PNG" files are not
        // listed.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Photo Effect").listFiles(
                (dir, name) -> name.endsWith(".png") || name.endsWith(".gif"));
        if (files != null) {
            // Comparing b with a gives descending order: files modified at 300 and 100 come out as
            // 300, 100. Long.compare also avoids the overflow that casting a subtraction to int
            // could cause.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                manager.imagePaths.add(file.getPath());
                manager.imageUris.add(Uri.fromFile(file));
            }
        }

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new ThumbnailAdapter());
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equals the list index, because nothing is filtered between the lists and
        // the adapter.
        startActivity(new Intent(this, DownloadImageActivity.class).putExtra("INDEX", position));
    }

    private class ThumbnailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return manager.imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return manager.imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view gets its size and scale type set again, so each reused cell matches
            // the current width.
            ImageView image = convertView != null ? (ImageView) convertView : new ImageView(DownloadGrid.this);
            // Three cells per row: on a 720-wide screen each is 240 x 240; if screenWidth was
            // never set, the size is 0 and the cells are invisible.
            int size = manager.screenWidth / 3;
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide decodes the file off the main thread and fills the view when it is ready; a
            // recycled view receives the new request in place of its earlier one.
            Glide.with(DownloadGrid.this).load(new File(manager.imagePaths.get(position))).asBitmap().into(image);
            return image;
        }
    }
}
