/*
 * Lists saved weight records from DbUtils, with a per-row delete, a delete-all action and a button
 * that opens ExportActivity. onCreate binds the views and wires the buttons, then loads the
 * records and builds an inline BaseAdapter that reads the records field on every call. Both delete
 * paths do the same steps after confirmation. They change the database, empty the records list in
 * place and refill it from DbUtils. They then notify the adapter and show the empty view only if
 * nothing remains.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.util.ArrayList;
import java.util.List;

public class ChengZhongListActivity extends BaseActivity {

    Button exportButton;
    Button deleteAllButton;
    QMUIEmptyView emptyView;
    ListView listView;
    /**
     * Adapter data: replaced once in onCreate by the loaded list, afterwards only cleared and
     * refilled.
     */
    List<WeightRecord> records = new ArrayList<>();

    /**
     * Assigned later in onCreate than the delete-all listener that uses it, which is safe because
     * that listener only reads it on click.
     */
    BaseAdapter adapter = null;
    LayoutInflater inflater;
    Context context;
    QMUITopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheng_zhong_list);
        // Kept so the dialog builders in listeners get this activity as their context.
        context = this;
        topBar = findViewById(R.id.topbar);
        topBar.setTitle(R.string.cha_kan_ji_lu);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChengZhongListActivity.this.finish();
            }
        });
        emptyView = findViewById(R.id.emptyView);

        inflater = LayoutInflater.from(this);
        listView = findViewById(R.id.listView);
        exportButton = findViewById(R.id.btnExport);
        deleteAllButton = findViewById(R.id.btnDelAll);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ExportActivity.class);
                ChengZhongListActivity.this.startActivity(intent);
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-action confirmation: cancel only dismisses, while del wipes every stored
                // weight and refreshes the list.
                new QMUIDialog.MessageDialogBuilder(context).setTitle(R.string.msg_title).setMessage(R.string.que_ding_quan_bu_shan_qu).addAction(R.string.cancel, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }).addAction(0, R.string.del, 2, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // Delete, then reload from the database, so the list shows what was
                        // actually stored rather than just an emptied copy.
                        DbUtils.deleteAllWeights(ChengZhongListActivity.this.context);
                        records.clear();
                        List<WeightRecord> rs = DbUtils.loadWeights(ChengZhongListActivity.this.getApplicationContext());
                        records.addAll(rs);
                        adapter.notifyDataSetChanged();
                        // After a delete-all the reload is normally empty, so the empty view
                        // becomes visible.
                        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                        dialog.dismiss();
                    }
                }).show();
            }
        });


        // The empty view is hidden only when at least one record was loaded; otherwise it stays as
        // laid out.
        records = DbUtils.loadWeights(this);
        if(records.size() > 0){
            emptyView.hide();
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return records.size();
            }

            @Override
            public Object getItem(int i) {
                return records.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The record's Long id narrowed to int.
                return records.get(i).getId().intValue();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                Log.v("MyListViewBase", "getView " + i + " " + view);
                final WeightRecord record = records.get(i);
                ItemViewHolder holder = null;
                // Rows are recycled: a new view gets a holder stored as its tag, a recycled view
                // gets its holder back from the tag, and both branches bind all four texts for the
                // current record.
                if (view == null) {

                    //根据自定义的Item布局加载布局
                    view = inflater.inflate(R.layout.list_item, null);
                    holder = new ItemViewHolder();
                    holder.dateView = view.findViewById(R.id.tvDt);
                    holder.nameView = view.findViewById(R.id.tvHName);
                    holder.hnoView = view.findViewById(R.id.tvHNo);
                    holder.weightView = view.findViewById(R.id.tvWeight);
                    holder.deleteButton = view.findViewById(R.id.btnDel);

                    view.setTag(holder);
                    // Weight and unit joined by a space; for example, weight 12.5 with unit kg
                    // shows as "12.5 kg".
                    holder.weightView.setText(record.getWeight() + " " + record.getUnit());
                    holder.nameView.setText(record.getName());
                    holder.hnoView.setText(record.getHno());
                    holder.dateView.setText(record.getDate());

                } else {
                    holder = (ItemViewHolder)view.getTag();
                    holder.weightView.setText(record.getWeight() + " " + record.getUnit());
                    holder.nameView.setText(record.getName());
                    holder.hnoView.setText(record.getHno());
                    holder.dateView.setText(record.getDate());
                }

                // Reset on every bind so that a recycled row deletes the record captured for its
                // current position, not the one it showed before.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new QMUIDialog.MessageDialogBuilder(context).setTitle(R.string.msg_title).setMessage(R.string.que_ding_shan_qu).addAction(R.string.cancel, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        }).addAction(0, R.string.del, 2, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                // Dismiss first, then delete by id and reload, so the row and the
                                // empty view reflect the stored data.
                                dialog.dismiss();
                                Log.v("MyListViewBase", "你点击了按钮");
                                DbUtils.deleteWeight(record.getId().intValue(), ChengZhongListActivity.this.getApplicationContext());
                                records.clear();
                                List<WeightRecord> rs = DbUtils.loadWeights(ChengZhongListActivity.this.getApplicationContext());
                                records.addAll(rs);
                                adapter.notifyDataSetChanged();
                                emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                        }).show();
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
    }
}
