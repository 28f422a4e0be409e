/*
 * Shows a list of suggested apps. onCreateView wires the list and starts DataTask, which loads the
 * apps through AppSuggessDAO into the applist field while a progress dialog shows, then binds them
 * with CustomListViewApp. Tapping a row opens the market page whose id is that row's getUrl value,
 * and records the click in both analytics trackers. Each resume reports a screen view.
 */
package com.galbevel.studio.olotto.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.galbevel.studio.olotto.customview.CustomListViewApp;
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack;
import com.galbevel.studio.olotto.model.AppSuggess;
import com.galbevel.studio.olotto.mysql.AppSuggessDAO;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AppSeggessSectionFragment extends Fragment implements AdapterView.OnItemClickListener{

	private ListView listView_app;
	private ArrayList<AppSuggess> applist;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_app_suggess,
				container, false);
		listView_app = (ListView) rootView.findViewById(R.id.listView_app);
		listView_app.setOnItemClickListener(this);
		DataTask task = new DataTask();
		task.execute();
		return rootView;
	}
	
	public class DataTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.load));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// The status becomes "p" only when selectApp returns without throwing, and
			// onPostExecute never reads it.
			String status = "np";
			try {
				applist = AppSuggessDAO.selectApp();
				status = "p";
			} catch (Exception e) {
			}
			try {
				// A fixed 500 ms pause follows every fetch, whether it succeeded or failed, before
				// onPostExecute runs.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Thread.interrupted() clears the thread's interrupt flag.
				Thread.interrupted();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

			// A NullPointerException while building or setting the adapter is caught, so the
			// dialog below is still dismissed.
			try {

				CustomListViewApp adpater = new CustomListViewApp(
						getActivity(), R.layout.item_app_layout, applist);
				listView_app.setAdapter(adpater);
				
			} catch (NullPointerException e) {
			}
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes applist directly; this matches the rows because the adapter was
		// built on this same list.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + applist.get(position).getUrl())));
		AnalyticsSampleApp.trackEvent(getActivity(), "Click",
				"Click : AppSuggestion", applist.get(position).getUrl());
		FirebaseAnalyticsTrack.trackEvent("click_suggestion", "");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = (new AnalyticsSampleApp(getActivity()))
				.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
		t.setScreenName("ThaiLottoApp_AppSuggessFragment");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
}
