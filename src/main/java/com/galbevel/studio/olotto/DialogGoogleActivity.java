/*
 * Shows a title-less screen holding a +1 button for the app's store page, and logs its display and
 * button clicks through FirebaseAnalyticsTrack. It writes a "dontshowagain" flag to the
 * "googleplus" preferences each time it stops. onCreate sets the fonts and click logging, and
 * onResume sets up the button with APPURL and REQUEST_CODE. Both swallow a NullPointerException,
 * so a missing button view leaves the text usable.
 */
package com.galbevel.studio.olotto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack;
import com.google.android.gms.plus.PlusOneButton;

public class DialogGoogleActivity extends Activity
{

    private static final String APPURL = "https://play.google.com/store/apps/details?id=com.galbevel.studio.olotto";
    private TextView txt,txt_head;
    PlusOneButton mPbutton_standard;
    private static final int REQUEST_CODE = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_google);
        FirebaseAnalyticsTrack.trackEvent("dialog_googleplue_show","");


        txt=(TextView)findViewById(R.id.text);
        txt_head=(TextView)findViewById(R.id.txt_head_dilog);


        txt.setTypeface(MainActivity.typeFace);
        txt_head.setTypeface(MainActivity.typeFace);

        // findViewById gives null when the layout lacks the button, so the listener call throws
        // and is caught, leaving mPbutton_standard null.
        try {
            mPbutton_standard = (PlusOneButton) findViewById(R.id.plus_one_button);
            mPbutton_standard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseAnalyticsTrack.trackEvent("dialog_googleplue_click_rate","");
                }
            });
        }catch (NullPointerException e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, not just once, so the button is set up again each time the
            // screen returns; a null button is caught here as well.
            mPbutton_standard.initialize(APPURL, REQUEST_CODE);
        }catch (NullPointerException e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed with no action, and other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        SharedPreferences pref = this.getSharedPreferences(
                "googleplus", 0); // 0 - for private mode


        SharedPreferences.Editor editor = pref.edit();

        if (editor != null) {
            // Written on every stop, even when the user never touched the button.
            editor.putBoolean("dontshowagain", true);
            editor.commit(); // commit changes
        }

    }
}
