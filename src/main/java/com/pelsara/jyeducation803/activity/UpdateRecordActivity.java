/*
 * Lists recent update records in a ListView. onCreate builds the adapter, binds and fills the
 * list, then starts fetchTask on a new thread. fetchTask queries UpdateRecordDao off the UI thread
 * and swaps the result in on the UI thread, and RecordAdapter then reads the shared records field
 * for both the count and the rows. Until the fetch ends the list shows empty.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.dao.UpdateRecordDao;
import com.pelsara.jyeducation803.entity.UpdateRecord;

import java.util.ArrayList;
import java.util.List;

public class UpdateRecordActivity extends FrameActivity {
    private Context context;
    private ListView listView;
    private RecordAdapter adapter;

    /**
     * Starts empty, so getCount returns 0 before the fetch ends. In the shown code fetchTask only
     * replaces this list and never changes it in place.
     */
    private List<UpdateRecord> records = new ArrayList<UpdateRecord>();

    /**
     * The DAO query runs on a worker thread. The list is replaced as a whole on the UI thread,
     * together with the notify, and the adapter reads the field on every call.
     */
    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            UpdateRecordDao dao = new UpdateRecordDao(context);
            final List<UpdateRecord> recent = dao.listRecent();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    records = recent;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void setupList() {
        listView.setAdapter(adapter);
    }

    private void bindViews() {
        listView = findViewById(R.id.resource_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a7);
        // initAdapter must run first. setupList hands the adapter to the list, and fetchTask reads
        // context and notifies the adapter.
        initAdapter();
        bindViews();
        setupList();
        new Thread(fetchTask).start();
    }

    private void initAdapter() {
        context = this;
        adapter = new RecordAdapter(this);
    }

    private static class RecordViewHolder {
        public TextView numberText;
        public TextView pathText;
        public TextView dateText;
        public TextView nameText;
    }

    /**
     * Holds no list of its own. Every call reads the outer records field, so the adapter sees the
     * new list as soon as fetchTask swaps it in.
     */
    private class RecordAdapter extends BaseAdapter {
        Context context;
        String audioLabel;

        /**
         * path and fileName are scratch values that each getView call overwrites; they hold no
         * per-row state.
         */
        String path;
        String fileName;

        private RecordAdapter(Context context) {
            this.context = context;
            audioLabel = getString(R.string.bq);
        }

        public UpdateRecord getRecord(int i) {
            return records.get(i);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return getRecord(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            RecordViewHolder viewHolder;
            // Rows are reused. A new row is inflated and its four TextViews are cached in a holder
            // stored as the tag. A recycled row gets its holder back from the tag.
            if (view == null) {
                viewHolder = new RecordViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.aj, null);
                viewHolder.numberText = view.findViewById(R.id.gf);
                viewHolder.pathText = view.findViewById(R.id.gm);
                viewHolder.nameText = view.findViewById(R.id.gi);
                viewHolder.dateText = view.findViewById(R.id.g8);

                view.setTag(viewHolder);
            } else {
                viewHolder = (RecordViewHolder) view.getTag();
            }

            // Rows are numbered from 1, so position 0 shows as "1.".
            viewHolder.numberText.setText((i+1) + ".");

            path = getRecord(i).getPath();
            // The word audio becomes the label string, and the segments video/01 through video/12
            // are removed. For example, video/03/x.mp4 shows as /x.mp4. Every occurrence of each
            // substring is replaced, wherever it appears in the path.
            path = path.replace("audio", audioLabel);
            path = path.replace("video/01", "");
            path = path.replace("video/02", "");
            path = path.replace("video/03", "");
            path = path.replace("video/04", "");
            path = path.replace("video/05", "");
            path = path.replace("video/06", "");
            path = path.replace("video/07", "");
            path = path.replace("video/08", "");
            path = path.replace("video/09", "");
            path = path.replace("video/10", "");
            path = path.replace("video/11", "");
            path = path.replace("video/12", "");
            viewHolder.pathText.setText(path);

            fileName = getRecord(i).getName();
            // The name is cut at its last dot: "a.b.mp4" shows as "a.b". A name with no dot shows whole.
            if (fileName.lastIndexOf(".") >= 0)
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            viewHolder.nameText.setText(fileName);

            viewHolder.dateText.setText(getRecord(i).getDatetime());
            return view;
        }
    }
}
