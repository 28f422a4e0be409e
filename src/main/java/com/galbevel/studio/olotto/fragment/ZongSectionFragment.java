/*
 * Shows an endlessly scrolling list of news items kept in the shared MainActivity.zong_lotto list,
 * under a header styled with a bundled font. Rows already loaded survive the view being rebuilt.
 * When the list's end comes into view, a DataTask fetches the page at offset currentRow through
 * NewsDAO.selectZong on a worker thread, then appends it on the main thread and refreshes the
 * adapter. isLoadMore keeps scroll and task in step: it is set before each load and cleared only
 * after a failed fetch or a full page of LOAD_PER_ROW items, so a short page ends paging. A tap
 * opens NewsActivity for the chosen item.
 */
package com.galbevel.studio.olotto.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.NewsActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.galbevel.studio.olotto.customview.CustomListViewNews;
import com.galbevel.studio.olotto.model.News;
import com.galbevel.studio.olotto.mysql.NewsDAO;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ZongSectionFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Expected page size; a page that comes back smaller is treated as the end of the data.
     */
    public static final int LOAD_PER_ROW = 8;
    /**
     * Tracks the shared list's size and serves as the offset for the next NewsDAO.selectZong call.
     */
    public int currentRow = 0;
    public static Typeface typeFace;
    private CustomListViewNews adapter;
    /**
     * Blocks onScroll from starting a load while one is running or once the last page has arrived.
     */
    private boolean isLoadMore = false;
    /**
     * Built on the main thread with the fragment; runnables posted here run on that thread.
     */
    private Handler mHandler = new Handler();
    private ListView list_news;
    private TextView txt_header;

    public ZongSectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zong_lotto,
                container, false);

        // Reloaded each time the view is created; stored in the static field and applied to the
        // header just below.
        typeFace = Typeface.createFromAsset(getActivity().getAssets(),
                "font/EDPenSook-Bold.ttf");

        list_news = (ListView) rootView.findViewById(R.id.list_news);
        txt_header = (TextView) rootView.findViewById(R.id.txt_header);
        txt_header.setTypeface(typeFace);

        // Reusing a non-null shared list means paging continues after its rows rather than
        // starting at offset 0 again.
        if (MainActivity.zong_lotto == null) {
            MainActivity.zong_lotto = new ArrayList<News>();
        } else {
            currentRow = MainActivity.zong_lotto.size();
        }

        adapter = new CustomListViewNews(getActivity(),
                R.layout.item_lotto_layout, MainActivity.zong_lotto);
        list_news.setAdapter(adapter);
        list_news.setOnItemClickListener(this);
        list_news.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For an empty list 0 + 0 == 0, so the first page loads on the first scroll
                // report; with first 10, visible 6 and total 16, 16 == 16 requests the next page.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // load the next page once the end of the list is visible
                if ((lastInScreen == totalItemCount) && (!isLoadMore)) {
                    // Flag set before the post so later onScroll calls from the same scroll can't
                    // queue a second task.
                    isLoadMore = true;
                    // Task creation and execute happen on the main thread, which AsyncTask
                    // requires.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DataTask task = new DataTask();
                            task.execute("");
                        }
                    }, 0);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = new AnalyticsSampleApp(getActivity())
                .getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        t.setScreenName("ThaiLottoApp_ZongLottoFragment");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            Intent i = new Intent(getActivity(), NewsActivity.class);
            // position indexes zong_lotto directly; a stale position past its end is ignored by
            // the catch.
            i.putExtra("news_id", MainActivity.zong_lotto.get(position).getId() + "");
            startActivity(i);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public class DataTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;
        private ArrayList<News> new_lotto;

        /**
         * With reload true the shared list is replaced by an empty one and the offset reset, so
         * onPostExecute builds a new adapter for it.
         */
        public DataTask(boolean reload) {
            if (reload) {
                MainActivity.zong_lotto = new ArrayList<News>();
                currentRow = 0;
            }
        }

        public DataTask() {
        }

        @Override
        protected void onPreExecute() {
            this.dialog = new ProgressDialog(getActivity());
            this.dialog.setMessage("โหลดข้อมูลเพิ่ม ... ");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... str) {
            String status = "np";

            try {
                // Worker-thread fetch; an exception here leaves new_lotto null, which
                // onPostExecute uses to tell a failure apart.
                new_lotto = NewsDAO.selectZong(currentRow);
                status = "p";
            } catch (Exception e) {
            }
            try {
                // Holds each load for at least 500 ms so the progress dialog is visible that long.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            return status;

        }

        @Override
        protected void onPostExecute(String result) {
            // A failed fetch leaves new_lotto null: nothing is added, and loading is turned back
            // on so the next scroll to the end asks for this page again.
            if (new_lotto == null) {
                isLoadMore = false;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }
            MainActivity.zong_lotto.addAll(new_lotto);

            // A fresh adapter is required on the first page, since DataTask(true) points
            // zong_lotto at a new list the existing adapter doesn't hold.
            if (currentRow == 0) {
                adapter = new CustomListViewNews(getActivity(),
                        R.layout.item_lotto_layout, MainActivity.zong_lotto);
                list_news.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Recomputed from the list itself, so the next request starts right after the rows
            // just appended, e.g. 16 rows plus 8 gives offset 24.
            currentRow = MainActivity.zong_lotto.size();

            // Only a full page turns loading back on; a page of 3 leaves isLoadMore true and
            // paging stops.
            if (new_lotto.size() >= LOAD_PER_ROW) {
                isLoadMore = false;
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }
}
