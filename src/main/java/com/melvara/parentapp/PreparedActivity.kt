/*
 * Shows prepared_activity with no window title and the support action bar hidden.
 */
package com.melvara.parentapp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window

class PreparedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.prepared_activity)
    }
}
