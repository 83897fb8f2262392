/*
 * Shows the shipped state and, when its button is pressed, opens a parcel tracking page in
 * WebViewActivity. The page is for the tracking number that MainActivity's look-up stored under
 * "tracking_number".
 */
package com.melvara.parentapp

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import com.melvara.parentapp.Util.PreferenceHelper
import java.net.URLEncoder

class ShippedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.shipped_activity)
    }

    fun trackingButtonClicked(v: View) {
        val context = applicationContext
        val preferenceHelper = PreferenceHelper(context)
        // A missing number is sent as the text "null", because toString is called on the nullable
        // value.
        var trackingNumber = preferenceHelper.getPref("tracking_number")

        val intent = Intent (this, WebViewActivity::class.java)
        intent.putExtra("url",
                "https://tools.usps.com/go/TrackConfirmAction?tLabels=" + URLEncoder.encode(trackingNumber.toString(), "UTF-8"))
        // This activity stays open, so Back returns here.
        startActivity(intent)
    }

}
