/*
 * File picker used to choose a firmware file, with the result handed back to the caller through
 * setResult. mFiles and mNames are parallel lists: the adapter shows mNames while a click uses the
 * same position in mFiles, so show always rebuilds both together. mDir is the folder on screen and
 * mRoot the top, and neither the list nor the back key leads above mRoot.
 */
package com.ixvonor.wdluo.redwoods.OTAMesh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonor.wdluo.redwoods.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the external storage, where the app keeps downloaded firmware: a folder opens, a file ends
 * the screen with RESULT_OK and its absolute path in the extra "path". Back at the top cancels.
 */
public class FileSelectActivity extends Activity {

    private File mRoot;
    private File mDir;
    private TextView tvDir;
    private final List<File> mFiles = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        setTitle(R.string.file_select_title);

        tvDir = (TextView) findViewById(R.id.tv_file_select_dir);
        ListView listView = (ListView) findViewById(R.id.lv_file_select);
        // The adapter wraps mNames itself, so show refreshes it by refilling that list and calling
        // notifyDataSetChanged.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(mFiles.get(position));
            }
        });

        mRoot = Environment.getExternalStorageDirectory();
        show(mRoot);
    }

    /**
     * Folders first, each group by name; ".." leads back up below the top.
     */
    private void show(File dir) {
        mDir = dir;
        tvDir.setText(dir.getAbsolutePath());
        mFiles.clear();
        mNames.clear();
        // The top has no ".." row, so the list cannot lead out of the storage root.
        if (!dir.equals(mRoot)) {
            mFiles.add(dir.getParentFile());
            mNames.add("..");
        }
        File[] files = dir.listFiles();
        // listFiles returns null for a folder it cannot read. Only ".." is then shown.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        // Example: "c", "A.bin" and "b" (with b and c as folders) sort to "b/",
                        // "c/", "A.bin". Names are compared without case.
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                mFiles.add(file);
                mNames.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            // The absolute path goes back in the "path" extra and the screen closes.
            setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time. Only at the top does it leave the screen, with no
        // result set.
        if (mDir != null && !mDir.equals(mRoot)) {
            show(mDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
