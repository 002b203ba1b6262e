/*
 * Fills a grid with one cell per app. getView sets the name at once, then starts a new background
 * thread that downloads the icon bitmap and posts it back to the icon view. The three lists are
 * read by the same index. getCount uses appNames, so appLinks and imageUrls must be at least as
 * long. A cell's item is its app link.
 */
package com.norvozo.claptofindmobilephone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Grid of other apps: each cell shows an app's name and its icon, loaded from its URL off the UI
 * thread. Index i of the three lists belongs to the same app.
 */
public class AppGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> appLinks;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> appNames;

    public AppGridAdapter(Context context, ArrayList<String> appLinks, ArrayList<String> imageUrls,
            ArrayList<String> appNames) {
        this.context = context;
        this.appLinks = appLinks;
        this.imageUrls = imageUrls;
        this.appNames = appNames;
    }

    @Override
    public int getCount() {
        return appNames.size();
    }

    @Override
    public Object getItem(int position) {
        return appLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell may still have an earlier icon download in flight, which the URL tag
        // below handles.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_grid_item, parent, false);
        ((TextView) view.findViewById(R.id.name)).setText(appNames.get(position));
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        final String url = imageUrls.get(position);
        // A recycled cell may be rebound before its old icon arrives; the tag tells them apart.
        icon.setTag(url);
        // Cleared so that a reused cell never shows the previous app's icon while the new one
        // loads.
        icon.setImageDrawable(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // On an IOException, loaded stays null and is still posted to the view.
                final Bitmap loaded = bitmap;
                // post runs the block on the UI thread, the only thread allowed to change the
                // view.
                icon.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is applied only while the cell is still bound to this URL. A
                        // cell rebound from URL a to URL b drops a's late result.
                        if (url.equals(icon.getTag())) {
                            icon.setImageBitmap(loaded);
                        }
                    }
                });
            }
        }).start();
        return view;
    }
}
