/*
 * Shows the downloaded videos as a grid inside a tab. refresh reads GRID rows through RecordAction
 * into the items list, and the inner adapter draws each row with its title and a cover image
 * decoded from the app's files folder. Tapping an item asks another app to play its URL. It joins
 * the tab list through AlbumController: activate reloads the list each time the tab comes forward,
 * and the title and cover setters are ignored.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The video manager tab: the downloaded videos with their preview images and titles. Tapping one
 * opens it in a video player.
 */
public class BDRelativeLayout extends RelativeLayout implements AlbumController {
    /**
     * Shown in place of the grid when there are no rows.
     */
    private final TextView empty;
    /**
     * Shared by refresh, the click listener and the adapter; grid positions index it directly.
     */
    private final List<GridItem> items = new ArrayList<>();
    private final GridAdapter adapter = new GridAdapter();
    /**
     * Kept only for AlbumController callers; this class does not read it.
     */
    private int flag = 0;

    public BDRelativeLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_manager, this, true);
        GridView grid = findViewById(R.id.video_manager_grid);
        empty = findViewById(R.id.video_manager_empty);
        grid.setAdapter(adapter);
        // The position is valid because the adapter takes its count from this same list.
        grid.setOnItemClickListener((parent, view, position, id) -> openVideo(items.get(position)));
    }

    /**
     * Reads the downloaded videos again.
     */
    public void refresh() {
        RecordAction action = new RecordAction(getContext());
        // Read-only is enough because only listGrid runs.
        action.open(false);
        items.clear();
        items.addAll(action.listGrid());
        // The list already holds the GridItem objects built from the cursor, so closing here does
        // not affect it.
        action.close();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Needed after replacing the contents so the grid redraws with the new count.
        adapter.notifyDataSetChanged();
    }

    private void openVideo(GridItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(item.getURL()), "video/*");
        // Passes read access to the player when the URL is a content URI the app can grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            BDToast.show(getContext(), e.getMessage());
        }
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the adapter does not declare stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the grid offers one.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.grid_item, parent, false);
            GridItem item = items.get(position);
            ((TextView) view.findViewById(R.id.grid_item_title)).setText(item.getTitle());
            // The file name is resolved in getFilesDir, the folder openFileOutput writes to in
            // BrowserUnit.bitmap2File. decodeFile returns null for a missing file, which leaves
            // the image empty.
            Bitmap cover = BitmapFactory.decodeFile(new File(getContext().getFilesDir(), item.getFilename()).getPath());
            ((ImageView) view.findViewById(R.id.grid_item_cover)).setImageBitmap(cover);
            return view;
        }
    }

    @Override
    public String getAlbumTitle() {
        // A fixed resource string, since this tab has no page title.
        return getContext().getString(R.string.sm_videomanager);
    }

    @Override
    public View getAlbumView() {
        return this;
    }

    @Override
    public void setAlbumTitle(String title) {
        // The video manager keeps its own title.
    }

    @Override
    public void setAlbumCover(Bitmap favicon) {
        // The tab list shows titles only.
    }

    @Override
    public int getFlag() {
        return flag;
    }

    @Override
    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** The list is read each time the tab comes to the front. */
    @Override
    public void activate() {
        refresh();
    }

    @Override
    public void deactivate() {
    }
}
