/*
 * Decides, on each start, which screen a parent sees, using the "mac", "transaction_id" and
 * "delivered_flag" preferences held by PreferenceHelper. An incoming link's value after "i=" can
 * replace the stored values first. The activity then takes one of three paths: it opens the
 * launcher page in WebViewActivity, it looks up the transaction in DownloadingInfoTask, or it asks
 * the server in GetInfo. Both tasks do their network work off the main thread and then write their
 * results back to the same preferences in onPostExecute before choosing the next activity. Each
 * network path checks connectivity first and shows a settings alert when the device is offline.
 */
package com.melvara.parentapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.widget.Toast
import com.melvara.parentapp.Util.DownloadingObject
import com.melvara.parentapp.Util.Info
import com.melvara.parentapp.Util.ParseObjectUtility
import com.melvara.parentapp.Util.PreferenceHelper
import java.net.URLEncoder
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, because Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

    }

    /**
     * Routing lives here rather than in onCreate so that it runs again whenever the activity
     * becomes visible, for example after the user comes back from the settings screen that
     * createAlert opens.
     */
    override fun onStart() {
        super.onStart()

        val context = applicationContext;
        val preferenceHelper = PreferenceHelper(context)
        var transactionId = preferenceHelper.getPref("transaction_id")
        var mac = preferenceHelper.getPref("mac")
        val intentData = intent.data
        if (intentData != null) {
            val stringData = intentData.toString()
            // For a link ending "?i=001A2B3C4D5E", element 1 is "001A2B3C4D5E". A link without
            // "i=" gives a single element and leaves the stored values as they are.
            val newValues = stringData.split("i=")
            // the link carries either a MAC address or a transaction id
            if (newValues.size > 1) {
                val newValue = newValues.get(1)
                // A value that passes validate is stored as the mac and marks delivery done, so
                // the launcher branch below runs. Any other value is kept as a transaction id for
                // the look-up.
                if (validate(newValue)) {
                    preferenceHelper.setPref("mac", newValue)
                    preferenceHelper.setBooleanPref("delivered_flag", true)
                    mac = newValue
                } else {
                    transactionId = newValue
                    preferenceHelper.setPref("transaction_id", newValue)
                }
            }
        }
        // Once this flag has been set by a link, by GetInfo or by a delivered look-up, later
        // starts skip the network and go straight to the launcher.
        val deliveredFlag = preferenceHelper.getBooleanPref("delivered_flag")
        if (deliveredFlag) {
            val intent = Intent (this, WebViewActivity::class.java)
            intent.putExtra("url",
                    "https://settings.parent-portal.example/mobilelauncher.php?mac=" + encodeParam(mac))
            startActivity(intent)
            // Closed behind each screen it opens, so back leaves the app instead of rerunning onStart.
            finish()
        } else if (transactionId != null && transactionId.isNotEmpty()) {
            // check network connection
            if (checkForInternetConnection()) {
                try {
                    DownloadingInfoTask().execute(transactionId)
                } catch (e: Exception) {
                    e.printStackTrace() }
            }
        } else {
            if (checkForInternetConnection()){
                try {
                    GetInfo().execute()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns true when the active network is connected or connecting. Otherwise it shows the
     * alert as a side effect and returns false, so callers start nothing until the next onStart.
     */
    private fun checkForInternetConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        if (info != null && info.isConnectedOrConnecting) {
            return true
        }
        createAlert()
        return false
    }

    private fun createAlert() {
        val alert = AlertDialog.Builder(this).create()
        alert.setTitle("Network Error")
        alert.setMessage("Please check for internet connection")
        // OK opens the system settings and Cancel only shows a toast. Neither retries directly;
        // the check runs again on the next onStart.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener {
            _, _ -> this.startActivity(Intent(Settings.ACTION_SETTINGS)) })

        alert.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel", DialogInterface.OnClickListener{
            _, _ -> Toast.makeText(this@MainActivity, "You must be connected to the internet", Toast.LENGTH_SHORT).show() })
        alert.show()
    }

    private fun validate(mac : String) : Boolean {
        // Accepts either 17 characters made of hex digits and colons, as in "00:1A:2B:3C:4D:5E",
        // or exactly 12 hex digits, as in "001A2B3C4D5E".
        var pattern = Pattern.compile("^([a-fA-F0-9:]{17}|[a-fA-F0-9]{12})\$")
        var matcher = pattern.matcher(mac)
        return matcher.matches()
    }

    private fun encodeParam(value: String?): String {
        // toString on a null value gives the text "null", which is then URL-encoded like any other
        // value.
        return URLEncoder.encode(value.toString(), "UTF-8")
    }

    /**
     * Takes no usable input; the vararg is ignored and the address is fixed.
     */
    inner class GetInfo : AsyncTask<String, Int, String>(){
        override fun doInBackground(vararg string: String?): String {
            return DownloadingObject().downloadJSONDataFromLink("http://local.parent-portal.example/getinfo.php");
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // An empty response stores nothing and opens nothing.
            if (!(result).equals("")) {
                val context = applicationContext
                val preferenceHelper = PreferenceHelper(context)

                // For "001A2B3C4D5E,x,," the trailing empty fields are dropped and "001A2B3C4D5E"
                // becomes the mac. Only the first field is used.
                val newValues = result!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val storedMac = newValues[0]
                preferenceHelper.setPref("mac", storedMac)
                preferenceHelper.setBooleanPref("delivered_flag", true)

                if (storedMac != ""){
                    val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                    intent.putExtra("url",
                            "https://settings.parent-portal.example/mobilelauncher.php?mac=" + encodeParam(storedMac))
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Only the first id passed to execute is parsed. The parsing and the network work happen
     * inside ParseObjectUtility.
     */
    inner class DownloadingInfoTask : AsyncTask<String, Int, Info>(){
        override fun doInBackground(vararg transactionIds : String?): Info? {
            val parser = ParseObjectUtility()
            return parser.parseInfoObjectsFromJSONData(transactionIds[0]!!)
        }
        override fun onPostExecute(result: Info?) {
            super.onPostExecute(result)
            val context = applicationContext;
            val preferenceHelper = PreferenceHelper(context)

            // A failed look-up opens nothing; the stored transaction id is asked again at the next start.
            if (result == null) return
            // Results are saved before any screen opens, because ShippedActivity reads
            // "tracking_number" from these preferences.
            preferenceHelper.setPref("mac", result.mac)

            val trackingId : String? = result.trackingNumber
            preferenceHelper.setPref("tracking_number", trackingId)

            val deliveredDate : String? = result.deliveredDate
            preferenceHelper.setPref("delivered_date", deliveredDate)

            // Only the literal text "null" counts as not yet delivered.
            val isNotDelivered = deliveredDate.equals("null")

            if (!isNotDelivered){
                preferenceHelper.setBooleanPref("delivered_flag", true)
                // Restarting with the same intent reruns onStart, where delivered_flag now sends
                // the user to the launcher.
                val intent = getIntent()
                finish()
                startActivity(intent)
            } else if (trackingId != null && trackingId.length != 0){
                val intent = Intent(this@MainActivity, ShippedActivity::class.java)
                startActivity(intent)
                finish()
            } else{
                val intent = Intent(this@MainActivity, PreparedActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }
}
