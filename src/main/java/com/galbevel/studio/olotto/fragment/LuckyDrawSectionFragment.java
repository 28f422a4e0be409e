package com.galbevel.studio.olotto.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LuckyDrawSectionFragment extends Fragment implements
		View.OnClickListener {

	private Button btn_start;
	private Button btn_stop;
	private TextView txt_rand1;
	private TextView label_rand1;
	public static Typeface typeFace;
	/**
	 * The handler that RunRandom reposts itself on. Stop must remove callbacks from this same
	 * instance.
	 */
	Handler handler = new Handler();
	/**
	 * True from Start until Stop, so repeated Start presses never queue a second loop. While the
	 * screen is paused RunRandom is not scheduled, and onResume posts it again.
	 */
	private boolean randomEnable = false;
	RunRandom runRandom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lucky_lotto,
				container, false);

		try {
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();
			AdView adView = (AdView) rootView.findViewById(R.id.ad_view);
			adView.loadAd(adRequest);
		} catch (Exception e) {
		}
		typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"font/EDPenSook-Bold.ttf");
		txt_rand1 = (TextView) rootView.findViewById(R.id.txt_rand1);
		txt_rand1.setTypeface(typeFace);
		label_rand1 = (TextView) rootView.findViewById(R.id.label_rand1);
		label_rand1.setTypeface(typeFace);
		btn_start = (Button) rootView.findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_start.setTypeface(typeFace);
		btn_stop = (Button) rootView.findViewById(R.id.btn_stop);
		btn_stop.setTypeface(typeFace);
		btn_stop.setOnClickListener(this);

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = (new AnalyticsSampleApp(getActivity()))
				.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
		t.setScreenName("ThaiLottoApp_LuckyDrawFragment");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		if (randomEnable) {
			handler.post(runRandom);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A running draw stops while the screen is paused; onResume starts it again.
		handler.removeCallbacks(runRandom);
	}

	public String randomLuckyNumber3Digit() {
		// The cast truncates, so ran is 0..999, then it is zero-padded to three characters: 7
		// becomes "007" and 42 becomes "042".
		int ran = (int) (Math.random() * 1000);
		String result = "";
		if (ran <= 9) {
			result = "00" + ran;
		} else if (ran <= 99) {
			result = "0" + ran;
		} else {
			result = "" + ran;
		}
		return result;
	}

	public String randomLuckyNumber() {
		// Gives 0..99, padded to two characters, for example 5 becomes "05".
		int ran = (int) (Math.random() * 100);
		String result = "";
		if (ran <= 9) {
			result = "0" + ran;
		} else {
			result = "" + ran;
		}
		return result;
	}

	public String randomLuckyNumber1Digit() {
		// Gives 0..9 with no padding.
		int ran = (int) (Math.random() * 10);
		return "" + ran;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			if (!randomEnable) {
				// The handler is only replaced while nothing is running, so btn_stop always
				// removes from the handler that holds runRandom.
				handler = new Handler();
				runRandom = new RunRandom();
				handler.post(runRandom);
				randomEnable = true;
			}
			break;
		case R.id.btn_stop:
			if (randomEnable) {
				handler.removeCallbacks(runRandom);
				randomEnable = false;
			}
			break;
		}

	}

	/**
	 * Shows a new three-digit number every 100 ms until btn_stop removes it or the screen pauses.
	 */
	public class RunRandom implements Runnable {

		public void run() {
			
			txt_rand1.setText(randomLuckyNumber3Digit());
		
			
			// Reposts itself, so the loop runs until removeCallbacks is called.
			handler.postDelayed(this, 100);
		}
	}
}
