/*
 * Shows an endlessly scrolling list of news items held in the shared MainActivity.new_lotto list,
 * so loaded rows outlive a recreated view. Reaching the end of the list starts a DataTask. The
 * task fetches the page at offset currentRow through NewsDAO.selectNews on a worker thread, then
 * appends it on the main thread and refreshes the adapter. isLoadMore guards scroll against task:
 * it is set before a load and cleared only after a failed fetch or a full page of LOAD_PER_ROW
 * items, so a short page ends paging. Tapping a row opens NewsActivity with that item's id.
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

public class NewsSectionFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Expected page size; a fetched page with fewer items is taken as the last one.
     */
    public static final int LOAD_PER_ROW = 8;
    /**
     * Kept equal to the shared list's size, so it is the offset passed to NewsDAO.selectNews for
     * the next page.
     */
    public int currentRow = 0;
    private CustomListViewNews adapter;
    /**
     * True while a load runs or after the last page has arrived; onScroll starts nothing while it
     * is set.
     */
    private boolean isLoadMore = false;
    /**
     * Created with the fragment on the main thread, so posted runnables start their tasks there.
     */
    private Handler mHandler = new Handler();
    private ListView list_news;

    public static Typeface typeFace;

    public NewsSectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_lotto,
                container, false);

        // Loaded again on each view creation and published through the static field.
        typeFace = Typeface.createFromAsset(getActivity().getAssets(),
                "font/EDPenSook-Bold.ttf");

        list_news = (ListView) rootView.findViewById(R.id.list_news);

        // When the shared list already holds rows from an earlier view, paging resumes after them
        // instead of fetching page one again.
        if (MainActivity.new_lotto == null) {
            MainActivity.new_lotto = new ArrayList<News>();
        } else {
            currentRow = MainActivity.new_lotto.size();
        }

        adapter = new CustomListViewNews(getActivity(),
                R.layout.item_lotto_layout, MainActivity.new_lotto);
        list_news.setAdapter(adapter);
        list_news.setOnItemClickListener(this);
        list_news.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With an empty list 0 + 0 == 0, so the first page loads on the first scroll
                // report; with first 3, visible 5 and total 8, 8 == 8 triggers the next page.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // load the next page once the end of the list is visible
                if ((lastInScreen == totalItemCount) && (!isLoadMore)) {
                    // Set before posting so further onScroll calls in the same scroll don't start
                    // a second task.
                    isLoadMore = true;
                    // The task is built and executed on the main thread, as AsyncTask requires.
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
        t.setScreenName("ThaiLottoApp_NewLottoFragment");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            Intent i = new Intent(getActivity(), NewsActivity.class);
            // position indexes the shared list directly; a position past its end is swallowed by
            // the catch.
            i.putExtra("news_id", MainActivity.new_lotto.get(position).getId() + "");
            startActivity(i);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public class DataTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;
        private ArrayList<News> new_lotto;

        /**
         * reload swaps in a new shared list and resets the offset, so onPostExecute takes the
         * currentRow == 0 path and binds a fresh adapter to that new list.
         */
        public DataTask(boolean reload) {
            if (reload) {
                MainActivity.new_lotto = new ArrayList<News>();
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
                // Runs on the worker thread; if selectNews throws, new_lotto stays null, which
                // onPostExecute checks.
                new_lotto = NewsDAO.selectNews(currentRow);
                status = "p";
            } catch (Exception e) {
            }
            try {
                // Keeps each load at least half a second, so the progress dialog stays up at least
                // that long.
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
            MainActivity.new_lotto.addAll(new_lotto);

            // On the first page a new adapter is needed, because DataTask(true) replaces the
            // shared list and the old adapter still holds the previous one.
            if (currentRow == 0) {
                adapter = new CustomListViewNews(getActivity(),
                        R.layout.item_lotto_layout, MainActivity.new_lotto);
                list_news.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            currentRow = MainActivity.new_lotto.size();

            // A page of 8 re-enables loading; a page of 5 leaves isLoadMore true, so scrolling to
            // the end fetches nothing more.
            if (new_lotto.size() >= LOAD_PER_ROW) {
                isLoadMore = false;
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }
}
