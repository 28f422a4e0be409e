/*
 * Shows Lao lottery results as a list that loads more pages as the user scrolls. The rows live in
 * the static MainActivity.lao_lotto list, which the adapter also shares, so a recreated fragment
 * shows rows already fetched and continues from their count. When the last row comes on screen and
 * no load is running, DataTask fetches rows from offset currentRow through LaoDAO, appends them
 * and updates currentRow.
 */
package com.galbevel.studio.olotto.fragment;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.galbevel.studio.olotto.customview.CustomListViewLaoLotto;
import com.galbevel.studio.olotto.model.LaoLotto;
import com.galbevel.studio.olotto.mysql.LaoDAO;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class LaoLottoSectionFragment extends Fragment {

	private CustomListViewLaoLotto adapter ;
	private ListView list_news;
	public static final int LOAD_PER_ROW = 5;
	/**
	 * This is the offset passed to LaoDAO.selectLaoLotto, kept equal to the size of
	 * MainActivity.lao_lotto.
	 */
	public int currentRow = 0;
	public static Typeface typeFace;
	/**
	 * True while a page is loading or after the last page arrived. The scroll listener starts a
	 * load only when it is false.
	 */
	private boolean isLoadMore = false;

	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lao_lotto, container, false);
		typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"font/EDPenSook-Bold.ttf");
		
		list_news = (ListView) rootView.findViewById(R.id.list_news);
		
		try {
			
			// On first creation the shared list is allocated. Otherwise loading resumes after the
			// cached rows, so 10 cached rows give an offset of 10.
			if (MainActivity.lao_lotto == null) {
				MainActivity.lao_lotto = new ArrayList<LaoLotto>();
			} else {
				currentRow = MainActivity.lao_lotto.size();
			}

			adapter = new CustomListViewLaoLotto(
					getActivity(), R.layout.item_laolotto_layout, MainActivity.lao_lotto);
			list_news.setAdapter(adapter);
			list_news.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					int lastInScreen = firstVisibleItem + visibleItemCount;

					// For example, first visible row 5 plus 5 visible rows equals 10 total, so the
					// last row is on screen. With an empty list 0 + 0 equals 0 total, which starts
					// the first load.
					if (lastInScreen == totalItemCount) {
						if (isLoadMore == false) {
							isLoadMore = true;

							// With zero delay, the task starts on the main thread's next queue
							// pass, after this scroll callback returns.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									DataTask task = new DataTask();
									task.execute("");
								}
							}, 0);
						}
					}
				}
			});
			
		} catch (Exception e) {
		}
	

		return rootView;
	}
	
	public class DataTask extends AsyncTask<String, Void, String> {

		/**
		 * This holds only the page from this run, which onPostExecute appends to the shared list.
		 */
		private ArrayList<LaoLotto> lao_lotto;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.load));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			String status = "np";
			try {
				// On failure this field stays null, and onPostExecute adds nothing.
				lao_lotto = LaoDAO.selectLaoLotto(currentRow);
				status = "p";
			} catch (Exception e) {
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

			// A failed fetch adds nothing and turns loading back on, so the next scroll to the end
			// asks for this page again.
			if (lao_lotto == null) {
				isLoadMore = false;
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				return;
			}

			try {

				MainActivity.lao_lotto.addAll(lao_lotto);
				adapter.notifyDataSetChanged();
				// Recomputed from the shared list, so the next request starts after every row now
				// shown.
				currentRow = MainActivity.lao_lotto.size();

				// Loading is only re-enabled after a page of at least LOAD_PER_ROW (5) rows. A
				// shorter or empty page is the end of the data, so isLoadMore stays true and no
				// further page is requested.
				if (lao_lotto.size() >= LOAD_PER_ROW) {
					isLoadMore = false;
				}

			} catch (Exception e) {
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = (new AnalyticsSampleApp(getActivity()))
				.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
		t.setScreenName("ThaiLottoApp_LaoLottoFragment");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
