/*
 * Shows a ListView of file names backed by the files field through an inline BaseAdapter. The
 * files list starts empty, so after filling it notifyDataSetChanged must be called on adapter for
 * rows to appear.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.util.ArrayList;
import java.util.List;

public class ExportedFilesActivity extends AppCompatActivity {

    LayoutInflater inflater;
    ListView fileListView;
    List<ValueHolder> files = new ArrayList<ValueHolder>();
    BaseAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exported_files);

        inflater = LayoutInflater.from(this);

        fileListView=findViewById(R.id.listView);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int i) {
                return files.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Item ids are positions, so they change whenever the list changes.
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                Log.v("MyListViewBase", "getView " + i + " " + view);
                ValueHolder value = files.get(i);
                final FileViewHolder cache;
                // A new row inflates list_file_item and stores a FileViewHolder as its tag; a
                // recycled row takes the holder from its tag and gets its text and listener set
                // again for the current item.
                if (view == null) {
                    view=inflater.inflate(R.layout.list_file_item,null);
                    cache=new FileViewHolder();
                    cache.fileNameView =view.findViewById(R.id.tvFileName);
                    view.setTag(cache);

                    cache.fileNameView.setText(value.value);
                    // The click listener only writes a log line.
                    cache.fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v("MyListViewBase", "你点击了按钮");
                        }
                    });

                }else{
                    cache = (FileViewHolder) view.getTag();

                    cache.fileNameView.setText(value.value);
                    cache.fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v("MyListViewBase", "你点击了按钮");
                        }
                    });
                }

                return view;
            }
        };
        fileListView.setAdapter(adapter);
    }
}
