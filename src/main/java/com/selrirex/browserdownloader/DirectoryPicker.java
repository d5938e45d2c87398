/*
 * Lets the user browse folders and return one. A list shows the subfolders of the current folder:
 * a tap moves into one, the ".." row moves up, and the choose button finishes with the current
 * path in the result intent. All navigation goes through show, which updates the current field,
 * the path label and the adapter together. It starts in the saved video directory when that is a
 * folder, otherwise in the writable folder from VideoDownloaderUtils.
 */
package com.selrirex.browserdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.Activity.BDBaseActivity;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the video folder: starts in the current one, goes up with ".." and into a folder by
 * tapping it, and returns the shown folder as the extra "chosenDir".
 */
public class DirectoryPicker extends BDBaseActivity {
    private static final String PARENT = "..";

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_picker);
        pathView = findViewById(R.id.directory_path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.directory_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            // show adds ".." only when a parent exists, so getParentFile is not null when that row
            // is tapped.
            show(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
        });
        findViewById(R.id.directory_choose).setOnClickListener(v -> {
            // Returns whatever folder is displayed, even when the user never navigated.
            setResult(RESULT_OK, new Intent().putExtra("chosenDir", current.getPath()));
            finish();
        });

        String start = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sp_videodirectory), "");
        File folder = new File(start);
        // An empty or missing preference gives new File(""), which is not a directory, so the
        // fallback folder is used.
        show(folder.isDirectory() ? folder : new File(VideoDownloaderUtils.getWritableFolder(this)));
    }

    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getPath());
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and then only ".." is listed.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Files and hidden folders are left out.
                if (child.isDirectory() && !child.isHidden()) names.add(child.getName());
            }
        }
        Collections.sort(names);
        // Inserted after sorting so it stays on top, e.g. [b, a] becomes ["..", a, b]. A root
        // folder gets no ".." row.
        if (folder.getParentFile() != null) names.add(0, PARENT);
        adapter.clear();
        adapter.addAll(names);
    }
}
