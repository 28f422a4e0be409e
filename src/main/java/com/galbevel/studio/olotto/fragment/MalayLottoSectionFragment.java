/*
 * Shows the prize fields of one MalayLotto draw and a spinner of draw dates for picking another
 * draw. The current draw, the date list and the selected position live in static MainActivity
 * fields, so a recreated fragment shows them again without a fetch. Only when
 * MainActivity.malay_lotto is null does DataTask fetch the draw and the date list together. A
 * user's date pick runs ChangeTask, which fetches that draw by id and refreshes the text views.
 */
package com.galbevel.studio.olotto.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.galbevel.studio.olotto.customview.CustomSpinnerLotto;
import com.galbevel.studio.olotto.model.MalayLotto;
import com.galbevel.studio.olotto.mysql.MalayDAO;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MalayLottoSectionFragment extends Fragment implements
		AdapterView.OnItemSelectedListener {

	/**
	 * The adapter wraps the datelist field, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	CustomSpinnerLotto adapter;
	private TextView txt_First;
	private TextView txt_SecondDigit;
	private TextView txt_ThirdDigit;
	private TextView txt_nearFirst;
	private TextView txt_Second;
	private TextView label_First;
	private TextView label_SecondDigit;
	private TextView label_ThirdDigit;
	private TextView label_nearFirst;
	private TextView label_Second;
	/**
	 * Because it is static, it refers to the spinner of the most recently created view.
	 */
	public static Spinner spin_date;
	/**
	 * Holds date strings copied in order from MainActivity.datelist_malay_lotto, so a spinner
	 * position is also an index into that list.
	 */
	private ArrayList<String> datelist;
	/**
	 * While false, the next onItemSelected call only sets it to true and starts no fetch. It is
	 * cleared before each setSelection made by the code.
	 */
	private boolean checkOnChange = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_malay_lotto,
				container, false);

		// An ad setup failure is caught so the rest of the view still builds. The listener only
		// logs load failures with their error code.
		try {
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			AdView adView = (AdView) rootView.findViewById(R.id.ad_view);
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Log.e("ADS", "" + errorCode);
				}

				@Override
				public void onAdLeftApplication() {
				}

				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdOpened() {
				}
			});
		} catch (Exception e) {
		}

		txt_First = (TextView) rootView.findViewById(R.id.txt_First);
		txt_SecondDigit = (TextView) rootView.findViewById(R.id.txt_SecondDigit);
		txt_ThirdDigit = (TextView) rootView.findViewById(R.id.txt_ThirdDigit);
		txt_nearFirst = (TextView) rootView.findViewById(R.id.txt_NearFirst);
		txt_Second = (TextView) rootView.findViewById(R.id.txt_Second);
		label_First = (TextView) rootView.findViewById(R.id.label_First);
		label_SecondDigit = (TextView) rootView.findViewById(R.id.label_SecondDigit);
		label_ThirdDigit = (TextView) rootView.findViewById(R.id.label_ThirdDigit);
		label_nearFirst = (TextView) rootView.findViewById(R.id.label_NearFirst);
		label_Second = (TextView) rootView.findViewById(R.id.label_Second);
		
		txt_First.setTypeface(MainActivity.typeFace);
		txt_SecondDigit.setTypeface(MainActivity.typeFace);
		txt_ThirdDigit.setTypeface(MainActivity.typeFace);
		txt_nearFirst.setTypeface(MainActivity.typeFace);
		txt_Second.setTypeface(MainActivity.typeFace);
		label_First.setTypeface(MainActivity.typeFace);
		label_SecondDigit.setTypeface(MainActivity.typeFace);
		label_ThirdDigit.setTypeface(MainActivity.typeFace);
		label_nearFirst.setTypeface(MainActivity.typeFace);
		label_Second.setTypeface(MainActivity.typeFace);

		spin_date = (Spinner) rootView.findViewById(R.id.spin_date);
		datelist = new ArrayList<String>();

		try {
			
			adapter = new CustomSpinnerLotto(getActivity(),
					R.layout.custom_spinner_item, datelist);
			spin_date.setAdapter(adapter);
			spin_date.setOnItemSelectedListener(this);

			// A null draw means nothing is cached, so DataTask fetches everything. Otherwise the
			// cached dates, the saved spinner position and the cached draw are shown.
			if (MainActivity.malay_lotto == null) {
				DataTask task = new DataTask();
				task.execute("");
			} else {
				for (int i = 0; i < MainActivity.datelist_malay_lotto.size(); i++) {
					datelist.add(MainActivity.datelist_malay_lotto.get(i)
							.getDate());
				}
				adapter.notifyDataSetChanged();
				// The first selection callback after setup, whether from this call or from the
				// first layout, only turns checkOnChange on and starts no fetch.
				spin_date.setSelection(MainActivity.current_malaylotto_Spinner);
				txt_First.setText(MainActivity.malay_lotto.getFirst());
				txt_SecondDigit
						.setText(MainActivity.malay_lotto.getSecond());
				txt_ThirdDigit
						.setText(MainActivity.malay_lotto.getThird());
				txt_nearFirst.setText(MainActivity.malay_lotto
						.getSpecial());
				txt_Second.setText(MainActivity.malay_lotto
						.getConsolation());
			}

		} catch (Exception e) {
		}

		return rootView;
	}

	public class DataTask extends AsyncTask<String, Void, String> {

		/**
		 * initData reads two arrays from it: element 0 holds the draw rows, and element 1 holds
		 * the id and date pairs.
		 */
		private JSONArray jsonArray;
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
				jsonArray = MalayDAO
						.selectMalayLottoAndDateList();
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

			try {

				// If the fetch failed, jsonArray is null and initData throws a
				// NullPointerException. The catch below absorbs it, and the views keep their text.
				initData(jsonArray);
				datelist.clear();

				for (int i = 0; i < MainActivity.datelist_malay_lotto.size(); i++) {
					datelist.add(MainActivity.datelist_malay_lotto.get(i)
							.getDate());
				}
				// Cleared so the selection callback from setSelection(0) below starts no
				// ChangeTask.
				checkOnChange = false;
				adapter.notifyDataSetChanged();
				spin_date.setSelection(0);
				txt_First.setText(MainActivity.malay_lotto.getFirst());
				txt_SecondDigit
						.setText(MainActivity.malay_lotto.getSecond());
				txt_ThirdDigit
						.setText(MainActivity.malay_lotto.getThird());
				txt_nearFirst.setText(MainActivity.malay_lotto
						.getSpecial());
				txt_Second.setText(MainActivity.malay_lotto
						.getConsolation());

			} catch (Exception e) {
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}

	}

	/**
	 * Runs once for each date the user picks. It fetches the draw at the picked spinner position
	 * by that entry's id.
	 */
	private class ChangeTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
		/**
		 * Position of the draw on screen before this pick; a failed fetch goes back to it.
		 */
		private int lastSpinner;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.load));
			// The old position is saved so onPostExecute can restore it. The new position must be
			// stored before doInBackground, which reads it to choose the draw id.
			lastSpinner = MainActivity.current_malaylotto_Spinner;
			MainActivity.current_malaylotto_Spinner = spin_date
					.getSelectedItemPosition();
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			String status = "np";
			try {
				// If this throws, malay_lotto keeps the previous draw, the spinner goes back to
				// that draw's date and the same values are shown again.
				MainActivity.malay_lotto = MalayDAO.selectMalayLotto(""
						+ MainActivity.datelist_malay_lotto
								.get(MainActivity.current_malaylotto_Spinner).getId());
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
			// Any result other than "p" means selectMalayLotto threw before the status was set.
			if (!result.equals("p")) {
				// Cleared first so the selection callback of this setSelection starts no fetch.
				MainActivity.current_malaylotto_Spinner = lastSpinner;
				checkOnChange = false;
				spin_date.setSelection(lastSpinner);
			}
			try {
				
				txt_First.setText(MainActivity.malay_lotto.getFirst());
				txt_SecondDigit
						.setText(MainActivity.malay_lotto.getSecond());
				txt_ThirdDigit
						.setText(MainActivity.malay_lotto.getThird());
				txt_nearFirst.setText(MainActivity.malay_lotto
						.getSpecial());
				txt_Second.setText(MainActivity.malay_lotto
						.getConsolation());

			} catch (Exception e) {
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Example: DataTask clears the flag and calls setSelection(0), and that callback sets the
		// flag to true. A user's pick of position 2 then runs ChangeTask.
		if (checkOnChange) {
			ChangeTask task = new ChangeTask();
			task.execute();
		} else {
			checkOnChange = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker t = (new AnalyticsSampleApp(getActivity()))
				.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
		t.setScreenName("ThaiLottoApp_MalayLottoFragment");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void initData(JSONArray jsonArray) {

		try {

			JSONArray jArray = jsonArray.getJSONArray(0);
			// Each row overwrites MainActivity.malay_lotto, so with several rows only the last is
			// kept. With no rows, the previous draw stays.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jo = jArray.getJSONObject(i);
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("Malaylotto_id", jo
						.getString("Malaylotto_id"));
				result.put("Malaylotto_date", jo
						.getString("Malaylotto_date"));
				result.put("Malaylotto_first", jo
						.getString("Malaylotto_first"));
				result.put("Malaylotto_second", jo
						.getString("Malaylotto_second"));
				result.put("Malaylotto_third", jo
						.getString("Malaylotto_third"));
				result.put("Malaylotto_special", jo
						.getString("Malaylotto_special"));
				result.put("Malaylotto_consolation",
						jo.getString("Malaylotto_consolation"));
				MainActivity.malay_lotto = new MalayLotto(result);
			}
		} catch (JSONException e) {
			// A parse error in the first element is logged, and the date list is still parsed.
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

		// The list is built separately and assigned only after the whole array parses, so a parse
		// error leaves the previous MainActivity date list in place.
		ArrayList<MalayLotto> datelist = new ArrayList<MalayLotto>();

		try {

			JSONArray jArray = jsonArray.getJSONArray(1);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jo = jArray.getJSONObject(i);
				MalayLotto result = new MalayLotto();
				result.setDate(jo.getString("Malaylotto_date"));
				result.setId(jo.getString("Malaylotto_id"));
				datelist.add(result);
			}
			MainActivity.datelist_malay_lotto = datelist;
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}
}
