/*
 * Shows an emergency notice whose text and link come from MyApplication fields. onCreate fills in
 * the message and fonts and registers the activity as the click listener for the link row. onClick
 * opens emergencyUrl in an external viewer, and onResume logs a screen view.
 */
package com.galbevel.studio.olotto

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics

class EmergencyActivity : AppCompatActivity(),View.OnClickListener {

    lateinit var textError:TextView
    lateinit var toolbar: Toolbar

    /**
     * Only clicks from the view with id linkButton open the link; clicks from any other view are
     * ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.linkButton) {
            val targetUri = Uri.parse("https://"+MyApplication.emergencyUrl!!)
            startActivity(Intent(Intent.ACTION_VIEW, targetUri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.emergency)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val txt = findViewById<TextView>(R.id.toolbarTitle)
        txt.typeface = MyApplication.typeface

        textError = findViewById(R.id.textError)

        // emergencyText may still be null here, which leaves the view with empty text.
        textError.text = MyApplication.emergencyText

        textError.typeface = MyApplication.typeface

        val linkButton = findViewById<LinearLayout>(R.id.linkButton)
        // The activity itself handles the click through onClick above.
        linkButton.setOnClickListener(this)
        findViewById<TextView>(R.id.linkLabel).typeface = MyApplication.typeface

        textError = findViewById(R.id.textError)
        textError.typeface = MyApplication.typeface

        linkButton.setOnClickListener(this)

    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "EmergencyScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "EmergencyActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }

}
