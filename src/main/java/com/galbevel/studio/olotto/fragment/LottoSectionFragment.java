/*
 * Shows the results of one lottery draw, lets the user switch to another draw date, and checks a
 * typed number against the draw on screen. The draw and the date list live in MainActivity's
 * static fields. onCreateView either fills the views from data already loaded there, or starts
 * DataTask, which fetches the data through LottoDAO, parses it in initData and then fills the
 * views. Picking a date goes through onItemSelected and the static checkOnChange flag to
 * ChangeTask, which loads that draw and refills the views. A search runs three matchers, and
 * showDialogResultLotto merges their codes into one message shown in a dialog that can be shared
 * as a link.
 */
package com.galbevel.studio.olotto.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.analytics.AnalyticsSampleApp;
import com.galbevel.studio.olotto.customview.CustomGridViewAdapter;
import com.galbevel.studio.olotto.customview.CustomSpinnerLotto;
import com.galbevel.studio.olotto.customview.ExpandableHeightGridView;
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack;
import com.galbevel.studio.olotto.model.Lotto;
import com.galbevel.studio.olotto.mysql.LottoDAO;
import com.galbevel.studio.olotto.rateapp.AppRater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LottoSectionFragment extends Fragment  implements AdapterView.OnItemSelectedListener {
    /**
     * Built anew on each share click, so it only holds the most recent share dialog.
     */
    ShareDialog shareDialog;
    private TextView txt_First ,txt_SecondDigit ,txt_ThirdDigit,txt_ThirdDigitFront,txt_nearFirst,txt_Second;
    private TextView label_First ,label_SecondDigit,label_ThirdDigit,label_ThirdDigitFront,label_nearFirst,label_Second;
    private TextView label_Third,label_Forth,label_Fifth;
    private TextView label_First_value ,label_SecondDigit_value,label_ThirdDigit_value,label_ThirdDigitFront_value,label_nearFirst_value,label_Second_value;
    private TextView label_Third_value,label_Forth_value,label_Fifth_value;
    private ExpandableHeightGridView grid_Third,grid_Forth,grid_Fifth;
    private Button btn_search;
    private EditText edt_search;
    /**
     * Display strings for the spinner, kept in the same order as MainActivity.datelist_lotto, so a
     * spinner position is also an index into that list.
     */
    private  ArrayList<String> datelist;
    /**
     * Held as a field because the share button's listener reads it after showDialogResultLotto has
     * built it, and uses it as the share title.
     */
    String text_value = "";
    /**
     * Static, so the async tasks and any other holder of the class reach the same spinner; it
     * points at the view of the most recently created fragment.
     */
    public static Spinner spin_date;
	public static boolean checkOnChange = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
		getArguments();

        edt_search = (EditText)rootView.findViewById(R.id.edt_search);
        // The keyboard's search action runs the same check as the button but logs no analytics. It
        // returns true only for that action, so other editor actions keep their default handling.
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    showDialogResultLotto();
                    handled = true;
                }
                return handled;
            }
        });
		btn_search = (Button)rootView.findViewById(R.id.btn_search);
        btn_search.setTypeface(MainActivity.typeFace);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AnalyticsSampleApp.trackEvent(getActivity(), "Click", "Click : SearchResult");
                FirebaseAnalyticsTrack.trackEvent("click_search","");
			    showDialogResultLotto();
			}
		});

		txt_First = (TextView)rootView.findViewById(R.id.txt_First);
		txt_SecondDigit = (TextView)rootView.findViewById(R.id.txt_SecondDigit);
		txt_ThirdDigit = (TextView)rootView.findViewById(R.id.txt_ThirdDigit);
		txt_ThirdDigitFront = (TextView)rootView.findViewById(R.id.txt_ThirdDigitFront);
		txt_nearFirst = (TextView)rootView.findViewById(R.id.txt_NearFirst);
		txt_Second = (TextView)rootView.findViewById(R.id.txt_Second);
		
		label_First = (TextView)rootView.findViewById(R.id.label_First);
		label_SecondDigit = (TextView)rootView.findViewById(R.id.label_SecondDigit);
		label_ThirdDigit = (TextView)rootView.findViewById(R.id.label_ThirdDigit);
		label_ThirdDigitFront = (TextView)rootView.findViewById(R.id.label_ThirdDigitFront);
		label_nearFirst = (TextView)rootView.findViewById(R.id.label_NearFirst);
		label_Second = (TextView)rootView.findViewById(R.id.label_Second);
		label_Third = (TextView)rootView.findViewById(R.id.label_Third);
		label_Forth = (TextView)rootView.findViewById(R.id.label_Forth);
		label_Fifth = (TextView)rootView.findViewById(R.id.label_Fifth);
		
		label_First_value = (TextView)rootView.findViewById(R.id.label_First_Value);
		label_SecondDigit_value = (TextView)rootView.findViewById(R.id.label_SecondDigit_Value);
		label_ThirdDigit_value = (TextView)rootView.findViewById(R.id.label_ThirdDigit_Value);
		label_ThirdDigitFront_value = (TextView)rootView.findViewById(R.id.label_ThirdDigitFront_Value);
		label_nearFirst_value = (TextView)rootView.findViewById(R.id.label_NearFirst_Value);
		label_Second_value = (TextView)rootView.findViewById(R.id.label_Second_Value);
		label_Third_value = (TextView)rootView.findViewById(R.id.label_Third_Value);
		label_Forth_value = (TextView)rootView.findViewById(R.id.label_Forth_Value);
		label_Fifth_value = (TextView)rootView.findViewById(R.id.label_Fifth_Value);
		
		txt_First.setTypeface(MainActivity.typeFace);
		txt_SecondDigit.setTypeface(MainActivity.typeFace);
		txt_ThirdDigit.setTypeface(MainActivity.typeFace);
		txt_ThirdDigitFront.setTypeface(MainActivity.typeFace);
		txt_nearFirst.setTypeface(MainActivity.typeFace);
		txt_Second.setTypeface(MainActivity.typeFace);
		
		label_First.setTypeface(MainActivity.typeFace);
		label_SecondDigit.setTypeface(MainActivity.typeFace);
		label_ThirdDigit.setTypeface(MainActivity.typeFace);
		label_ThirdDigitFront.setTypeface(MainActivity.typeFace);
		label_nearFirst.setTypeface(MainActivity.typeFace);
		label_Second.setTypeface(MainActivity.typeFace);
		label_Third.setTypeface(MainActivity.typeFace);
		label_Forth.setTypeface(MainActivity.typeFace);
		label_Fifth.setTypeface(MainActivity.typeFace);

		label_First_value.setTypeface(MainActivity.typeFace);
		label_SecondDigit_value.setTypeface(MainActivity.typeFace);
		label_ThirdDigit_value.setTypeface(MainActivity.typeFace);
		label_ThirdDigitFront_value.setTypeface(MainActivity.typeFace);
		label_nearFirst_value.setTypeface(MainActivity.typeFace);
		label_Second_value.setTypeface(MainActivity.typeFace);
		label_Third_value.setTypeface(MainActivity.typeFace);
		label_Forth_value.setTypeface(MainActivity.typeFace);
		label_Fifth_value.setTypeface(MainActivity.typeFace);
		
		grid_Third = (ExpandableHeightGridView)rootView.findViewById(R.id.gridview_Third);
		grid_Third.setExpanded(true);
		grid_Forth = (ExpandableHeightGridView)rootView.findViewById(R.id.gridview_Forth);
		grid_Forth.setExpanded(true);
		grid_Fifth = (ExpandableHeightGridView)rootView.findViewById(R.id.gridview_Fifth);
		grid_Fifth.setExpanded(true);

        datelist = new ArrayList<String>();
        spin_date = (Spinner)rootView.findViewById(R.id.spin_date);
        // The listener is attached before any adapter is set, so the first automatic selection
        // already reaches onItemSelected and arms checkOnChange.
        spin_date.setOnItemSelectedListener(this);

        try{
            // The loaded data is reused only when both a draw and a non-empty date list exist;
            // otherwise DataTask fetches both. Any exception in this branch is swallowed, which
            // leaves the views filled only up to the failing step.
            if(MainActivity.lotto != null&&MainActivity.datelist_lotto.size() != 0){
                for (int i = 0; i <MainActivity.datelist_lotto.size() ; i++) {
                    // Only the part of each date from index 20 onward is shown; a date of exactly
                    // 20 characters gives an empty label, and a shorter one throws.
                    datelist.add(MainActivity.datelist_lotto.get(i).getDate().substring(20));
                }
                CustomSpinnerLotto adapter = new CustomSpinnerLotto(getActivity(),
                        R.layout.custom_spinner_item, datelist);
                spin_date.setAdapter(adapter);
                spin_date.setOnItemSelectedListener(this);
                // Restores the position saved in MainActivity.current_lotto_Spinner, so a
                // recreated view shows the same date as before.
                spin_date.setSelection(MainActivity.current_lotto_Spinner);

                txt_First.setText(MainActivity.lotto.getFirst());
                txt_SecondDigit.setText(MainActivity.lotto.getTwoDigit());
                txt_ThirdDigit.setText(MainActivity.lotto.getThreeDigit());
                txt_ThirdDigitFront.setText(MainActivity.lotto.getThreeDigitBack());
                txt_nearFirst.setText(MainActivity.lotto.getNearFirst());
                txt_Second.setText(MainActivity.lotto.getSecond());


                // Trims the text, turns double spaces into single ones and adds a trailing space,
                // because getArrayListFormString only emits pieces that end in a space. For
                // example, "111  222" becomes "111 222 ", which gives "111 " and "222 ". Without
                // the added space the last number would be lost.
                ArrayList<String> resultThird = getArrayListFormString(MainActivity.lotto.getThird().trim().
                        replace("  ", " ")+" ");
                // The entries are sorted as strings, with their trailing spaces still attached.
                resultThird = SortArray(resultThird);

                CustomGridViewAdapter adapterThird = new CustomGridViewAdapter(getActivity(), resultThird);
                grid_Third.setAdapter(adapterThird);

                ArrayList<String> resultForth = getArrayListFormString(MainActivity.lotto.getForth().trim().
                        replace("  ", " ")+" ");
                resultForth = SortArray(resultForth);
                CustomGridViewAdapter adapterForth = new CustomGridViewAdapter(getActivity(), resultForth);
                grid_Forth.setAdapter(adapterForth);

                ArrayList<String> resultFifth = getArrayListFormString(MainActivity.lotto.getFifth().trim().
                        replace("  ", " ")+" ");
                resultFifth = SortArray(resultFifth);
                CustomGridViewAdapter adapterFifth = new CustomGridViewAdapter(getActivity(), resultFifth);
                grid_Fifth.setAdapter(adapterFifth);
            }else{
                DataTask task = new DataTask();
                task.execute();
            }

        }catch (Exception e){}

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A screen-view hit is sent on every resume, not only on first creation.
		Tracker t = new AnalyticsSampleApp(getActivity()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
	    t.setScreenName("ThaiLottoApp_ThaiLottoFragment");
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	private void showDialogResultLotto(){
        // All three matchers run on the same raw text before any length check. findSubLotto and
        // find3DFrontLotto return -1 on text that is too short, but that case never reaches the
        // message logic because of the length check below.
        final int find = findLotto(edt_search.getText().toString());
        int findSub = findSubLotto(edt_search.getText().toString());
        int find3DFront = find3DFrontLotto(edt_search.getText().toString());

        // find is -1 only when findLotto threw, for example when no draw is loaded. That case,
        // like any input shorter than six characters, shows the same error toast and opens no
        // dialog.
        if(find == -1){
            Toast.makeText(getActivity(),"กรูณากรอกเลข 6 หลักให้ถูกต้อง",Toast.LENGTH_LONG).show();
        }else if(edt_search.getText().toString().length() < 6){
            Toast.makeText(getActivity(),"กรูณากรอกเลข 6 หลักให้ถูกต้อง",Toast.LENGTH_LONG).show();
        }else{
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.result_dialog);
            TextView txt_head = (TextView)dialog.findViewById(R.id.txt_head_dilog);
            txt_head.setTypeface(MainActivity.typeFace);
            TextView text = (TextView)dialog.findViewById(R.id.text);
            text.setTypeface(MainActivity.typeFace);

            // The main message comes from the prize code: 1 for first, 4 for near-first, and 5 to
            // 8 for the second to fifth prizes. Code 0 falls to the last branch, which holds the
            // no-win message.
            if(find == 1){
                text_value = "\"ห๊ะรางวัลที่ 1\n" +
                        "โถ่ๆทำบุญด้วยอะไร\"";
            }else if(find == 4){
                text_value = "\"ใกล้เคียงรางวัลที่ 1\n"+
                        "เซียนหวยชัดๆ \"";
            }else if(find == 5){
                text_value = "\"รางวัลที่ 2\n"+
                        "เซียนหวยชัดๆ\"";
            }else if(find == 6){
                text_value = "\"รางวัลที่ 3\n"+
                        "เซียนหวยชัดๆ\"";
            }else if(find == 7){
                text_value = "\"รางวัลที่ 4\n"+
                        "เซียนหวยชัดๆ\"";
            }else if(find == 8){
                text_value = "\"รางวัลที่ 5\n"+
                        "เซียนหวยชัดๆ\"";
            }else{
                text_value = "\"ถูกแดร๊กกกก\n" +
                        "เงียบไว้เถอะอายเพื่อน\"";

            }
            // With no main prize, a two- or three-digit tail match replaces the no-win message;
            // otherwise it is appended after " และ ". For example, a number that is the first
            // prize and also ends in the two-digit number gives find 1 and findSub 2, so the
            // first-prize text plus the two-digit phrase.
            if(find == 0){
                if(findSub == 2){
                    text_value = "\"เลขท้าย 2 ตัว\n"+
                            "ไม่ถูกแดร๊กก็บุญละ\"";
                }else if(findSub ==3){
                    text_value = "\"เลขท้าย 3 ตัว\n"+
                            "เลี้ยงอะไรเพื่อนๆดี\"";
                }
            }else{
                if(findSub == 2){
                    text_value += " และ \"เลขท้าย 2 ตัว\"";
                }else if(findSub == 3){
                    text_value += " และ \"เลขท้าย 3 ตัว\"";
                }
            }
            // A front-three match (code 9) replaces the message only when both other checks found
            // nothing; otherwise it is appended, so up to three phrases can join.
            if(find==0&&findSub==0){
                if(find3DFront == 9){
                    text_value = "\"เลขหน้า 3 ตัวเลี้ยงอะไรเพื่อนๆดี\"";
                }
            }else{
                if(find3DFront ==9){
                    text_value+=" และ \"เลขหน้า 3 ตัว\"";
                }
            }
            text.setText(text_value);

            Button btn_cancle = (Button) dialog.findViewById(R.id.cancle_button);
            btn_cancle.setTypeface(MainActivity.typeFace);
            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the result dialog also passes through AppRater.app_launched, so each
                    // checked result counts toward that component's logic.
                    AppRater.app_launched(getActivity());
                    dialog.dismiss();
                }
            });
            Button btn_share = (Button) dialog.findViewById(R.id.share_button);
            btn_share.setTypeface(MainActivity.typeFace);
            btn_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsSampleApp.trackEvent(getActivity(), "Click", "Click : Share");
                    FirebaseAnalyticsTrack.trackEvent("click_share","");
                    // A fresh CallbackManager is created for each share and stored in
                    // MainActivity.callbackManager; the dialog's callback is registered with it
                    // and logs one of three analytics events depending on the outcome.
                    MainActivity.callbackManager = CallbackManager.Factory.create();

                    shareDialog = new ShareDialog(getActivity());

                    shareDialog.registerCallback(MainActivity.callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            FirebaseAnalyticsTrack.trackEvent("click_share_success","");
                        }

                        @Override
                        public void onCancel() {
                            FirebaseAnalyticsTrack.trackEvent("click_share_cancel","");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            FirebaseAnalyticsTrack.trackEvent("click_share_error","");
                        }
                    });
                    // Link content is shown only when ShareDialog.canShow allows it; the result
                    // dialog is dismissed in both cases. Line breaks in the message become spaces
                    // for the title.
                    if (ShareDialog.canShow(ShareLinkContent.class)){
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(text_value.replace("\n", " "))
                                .setContentDescription("ฟรี!! แอพพลิเคชั่น ตรวจหวย by lottoapp.example ตรวจผลสลาก" +
                                        "กินแบ่งรัฐบาล ด้วยระบบ Push Notification ทำให้คุณรู้ผลก่อนใคร" +
                                        " และ สามารถทราบข่าวหวยเด็ดจากทั่วประเทศได้ที่นี่")
                                .setContentUrl(Uri.parse("https://lottoapp.example/"))
                                .build();
                        shareDialog.show(linkContent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

	}
	
	/**
	 * Returns the best prize code for v, checked in the order 1, 4, 5, 6, 7, 8. Only the first
	 * prize needs exact equality; the other prize fields are tested with contains, so v only has
	 * to appear somewhere in their text, for example "123456" inside "111111 123456 ". Any
	 * exception, such as a null draw or field, yields -1.
	 */
	private int findLotto(String v){
        int find = 0;
        try{
            boolean f1 = MainActivity.lotto.getFirst().equals(v);
            boolean f4 = MainActivity.lotto.getNearFirst().contains(v);
            boolean f5 = MainActivity.lotto.getSecond().contains(v);
            boolean f6 = MainActivity.lotto.getThird().contains(v);
            boolean f7 = MainActivity.lotto.getForth().contains(v);
            boolean f8 = MainActivity.lotto.getFifth().contains(v);

            if(f1){
                find = 1;
            }else if(f4){
                find = 4;
            }else if(f5){
                find = 5;
            }else if(f6){
                find = 6;
            }else if(f7){
                find = 7;
            }else if(f8){
                find = 8;
            }
        }catch (Exception e){
            find = -1;
        }

        return find;
    }
	/**
	 * Compares the last two characters for equality with the two-digit number, and tests the last
	 * three with contains against the three-digit field, which can hold several numbers. For
	 * "123456" these are "56" and "456". The two-digit match wins when both hit. Text shorter than
	 * two characters throws inside substring and yields -1.
	 */
	private int findSubLotto(String v){
        int find = 0;
        try{
            boolean f2 = MainActivity.lotto.getTwoDigit().equals(v.substring(v.length()-2));
            boolean f3 = MainActivity.lotto.getThreeDigit().contains(v.substring(v.length()-3));

            if(f2){
                find = 2;
            }else if(f3){
                find = 3;
            }

        }catch (Exception e){
            find = -1;
        }

        return find;

    }
    /**
     * Looks for the first three characters inside getThreeDigitBack, the same field the
     * front-three text view displays; a hit returns 9. For "123456" the key is "123". Text shorter
     * than three characters yields -1.
     */
    private int find3DFrontLotto(String v){
        int find = 0;
        try{
            boolean f9 = MainActivity.lotto.getThreeDigitBack().contains(v.substring(0,3));

            if(f9){
                find =9;
            }
        }catch (Exception e){
            find = -1;
        }

        return find;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The spinner fires a selection on its own when an adapter is set. The first callback only
		// arms the flag so that load is not fetched again; later picks start ChangeTask. The flag
		// is static, and DataTask clears it right before installing a new adapter, as does a
		// failed ChangeTask before going back to the previous date.
		if (checkOnChange) {
			ChangeTask task = new ChangeTask();
			task.execute();
		} else{
			checkOnChange = true;
		}
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    /**
     * Performs the first load. The fetch runs off the main thread, and parsing plus view updates
     * run in onPostExecute on the main thread, behind a progress dialog.
     */
    public class DataTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        JSONArray jsonArray;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.load));
            dialog.show();

        }

        @Override
        protected String doInBackground(final String... args) {
            // "p" is set only when the fetch did not throw and the draw already in
            // MainActivity.lotto has a non-empty first prize; initData has not run yet at this
            // point.
            String status = "np";
            try{
                // Kept in a field for onPostExecute. If the fetch throws, it stays null, initData
                // then fails with a non-JSON exception, and the catch in onPostExecute skips all
                // view updates.
                jsonArray = LottoDAO.selectLottoAndDateList();
                if(!MainActivity.lotto.getFirst().equals("")){
                    status = "p";
                }
            }
            catch (Exception e){

            }
            try {
                // Adds a fixed half-second wait before onPostExecute runs; an interrupt only cuts
                // it short.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // initData must run first, because it fills datelist, which the new adapter reads.
                // Clearing checkOnChange before setAdapter makes the automatic selection callback
                // only re-arm the flag instead of starting ChangeTask.
                initData(jsonArray);
				checkOnChange = false;
                CustomSpinnerLotto adapter =	new CustomSpinnerLotto(getActivity(),
                        R.layout.custom_spinner_item,datelist);
                spin_date.setAdapter(adapter);
                // Selects the first date; MainActivity.current_lotto_Spinner is not updated here.
                spin_date.setSelection(0);


                txt_First.setText(MainActivity.lotto.getFirst());
                txt_SecondDigit.setText(MainActivity.lotto.getTwoDigit());
                txt_ThirdDigit.setText(MainActivity.lotto.getThreeDigit());
                txt_ThirdDigitFront.setText(MainActivity.lotto.getThreeDigitBack());
                txt_nearFirst.setText(MainActivity.lotto.getNearFirst());
                txt_Second.setText(MainActivity.lotto.getSecond());

                ArrayList<String> resultThird = getArrayListFormString(MainActivity.lotto.getThird().trim().
                        replace("  ", " ")+" ");
                resultThird = SortArray(resultThird);
                CustomGridViewAdapter adapterThird = new CustomGridViewAdapter(getActivity(), resultThird);
                grid_Third.setAdapter(adapterThird);

                ArrayList<String> resultForth = getArrayListFormString(MainActivity.lotto.getForth().trim().
                        replace("  ", " ")+" ");
                resultForth = SortArray(resultForth);
                CustomGridViewAdapter adapterForth = new CustomGridViewAdapter(getActivity(), resultForth);
                grid_Forth.setAdapter(adapterForth);

                ArrayList<String> resultFifth = getArrayListFormString(MainActivity.lotto.getFifth().trim().
                        replace("  ", " ")+" ");
                resultFifth = SortArray(resultFifth);
                CustomGridViewAdapter adapterFifth = new CustomGridViewAdapter(getActivity(), resultFifth);
                grid_Fifth.setAdapter(adapterFifth);
            }catch (Exception e){

            }

            // Reached whether loading succeeded or not, because every failure above is caught.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
	
	private class ChangeTask extends AsyncTask<String, Void, String>{
		private ProgressDialog dialog;
		// Position of the draw on screen before this pick; a failed fetch goes back to it.
		private int lastSpinner;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.load));
			// The old position is saved for rollback, and the new one is stored before the fetch,
			// because doInBackground looks the id up by MainActivity.current_lotto_Spinner.
			lastSpinner = MainActivity.current_lotto_Spinner;
			MainActivity.current_lotto_Spinner = spin_date.getSelectedItemPosition();
            dialog.show();

		}

		@Override
		protected String doInBackground(final String... args) {
			String status = "np";
			try{
				// The id of the selected date is passed as a string. On failure,
				// MainActivity.lotto keeps the previous draw, the spinner goes back to that draw's
				// date, and the views are refilled with it.
				MainActivity.lotto = LottoDAO.selectLotto(""+MainActivity.datelist_lotto.get(MainActivity.current_lotto_Spinner).getId());
				status = "p";
			}
			catch (Exception e){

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
			// The result is "p" only when selectLotto returned without throwing. The views are
			// refilled in both cases, from the new draw or the retained previous one.
			if (!result.equals("p")) {
				// Cleared first so the selection callback of this setSelection starts no fetch.
				MainActivity.current_lotto_Spinner = lastSpinner;
				checkOnChange = false;
				spin_date.setSelection(lastSpinner);
			}
			try{
				txt_First.setText(MainActivity.lotto.getFirst());
				txt_SecondDigit.setText(MainActivity.lotto.getTwoDigit());
				txt_ThirdDigit.setText(MainActivity.lotto.getThreeDigit());
				txt_ThirdDigitFront.setText(MainActivity.lotto.getThreeDigitBack());
				txt_nearFirst.setText(MainActivity.lotto.getNearFirst());
				txt_Second.setText(MainActivity.lotto.getSecond());


				ArrayList<String> resultThird = getArrayListFormString(MainActivity.lotto.getThird().trim().
						replace("  ", " ")+" ");
				resultThird = SortArray(resultThird);
				CustomGridViewAdapter adapterThird = new CustomGridViewAdapter(getActivity(), resultThird);
				grid_Third.setAdapter(adapterThird);

				ArrayList<String> resultForth = getArrayListFormString(MainActivity.lotto.getForth().trim().
						replace("  ", " ")+" ");
				resultForth = SortArray(resultForth);
				CustomGridViewAdapter adapterForth = new CustomGridViewAdapter(getActivity(), resultForth);
				grid_Forth.setAdapter(adapterForth);

				ArrayList<String> resultFifth = getArrayListFormString(MainActivity.lotto.getFifth().trim().
						replace("  ", " ")+" ");
				resultFifth = SortArray(resultFifth);
				CustomGridViewAdapter adapterFifth = new CustomGridViewAdapter(getActivity(), resultFifth);
				grid_Fifth.setAdapter(adapterFifth);
			}catch (Exception e){

			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

    // Splits the text at each space; every piece keeps its trailing space.
    public ArrayList<String> getArrayListFormString(String txt){

        ArrayList<String> result = new ArrayList<String>();
        String str = txt;
        String findStr = " ";
        int lastIndexOld = 0;
        int lastIndex = 0;
        // Each pass finds the next space from lastIndex and takes the text from the previous cut
        // through that space. For "12 34 ": the space at 2 gives "12 " and the next search starts
        // at 3; the space at 5 gives "34 "; then -1 ends the loop. Text after the last space is
        // dropped, input with no space gives an empty list, and two spaces in a row give a piece
        // that is just " ".
        while (lastIndex != -1) {

            lastIndex = str.indexOf(findStr, lastIndex);

            if (lastIndex != -1) {
                String textValue = str.substring(lastIndexOld,findStr.length() + lastIndex);
                result.add(textValue);
                lastIndex += findStr.length();
                lastIndexOld = lastIndex;
            }
        }
        return result;
    }

    /**
     * jsonArray's element 0 holds draw objects and element 1 holds date/id pairs. Each draw object
     * replaces MainActivity.lotto, so the last one in the array is the draw that stays.
     */
    private void initData(JSONArray jsonArray){
        try{
            JSONArray jArray = jsonArray.getJSONArray(0);
            for(int i=0;i<jArray.length();i++){
                JSONObject jo = jArray.getJSONObject(i);
                HashMap<String, String> result = new HashMap<String, String>();
                result.put("date",jo.getString("date"));
                result.put("first",jo.getString("first"));
                result.put("threeDigit",jo.getString("threeDigit"));
                result.put("threeDigitBack",jo.getString("threeDigitBack"));
                result.put("twoDigit",jo.getString("twoDigit"));
                result.put("sameFirst",jo.getString("sameFirst"));
                result.put("second",jo.getString("second"));
                result.put("third",jo.getString("third"));
                result.put("forth",jo.getString("forth"));
                result.put("fifth",jo.getString("fifth"));
                MainActivity.lotto = new Lotto(result);
            }
        }catch(JSONException e){
            // A malformed draw part is only logged, so the date part below is still parsed.
            Log.e("log_tag", "Error parsing data "+e.toString());
        }

        // A local list shadows the field datelist, which is reached through this.datelist below.
        ArrayList<Lotto> datelist = new ArrayList<Lotto>();
        try{
            JSONArray jArray = jsonArray.getJSONArray(1);
            for(int i=0;i<jArray.length();i++){
                JSONObject jo = jArray.getJSONObject(i);
                Lotto result = new Lotto();
                result.setDate(jo.getString("date"));
                result.setId(jo.getString("id"));
                datelist.add(result);
            }
            // The shared list is replaced only after every date object has parsed; a JSONException
            // partway through leaves the previous list in place.
            MainActivity.datelist_lotto =datelist;

            for (int i = 0; i <MainActivity.datelist_lotto.size() ; i++) {
                // Labels are appended to the fragment's list, which onCreateView created empty. A
                // date shorter than 20 characters throws an exception that is not a JSONException;
                // the catch in DataTask.onPostExecute handles it.
                this.datelist.add(MainActivity.datelist_lotto.get(i).getDate().substring(20));
            }

        }catch(JSONException e){
            Log.e("log_tag", "Error parsing data "+e.toString());
        }
    }

    /**
     * Sorts the given list in place and returns the same instance, in natural String order; for
     * example "09 " comes before "10 ".
     */
    private ArrayList<String> SortArray (ArrayList<String> input){
        Collections.sort(input);
        return input;
    }
}
