/*
 * Drives the app end to end through Phone, whose local servers answer from a temporary orders
 * file, and checks the recorded screen lines and the values left in the app's preferences. Each
 * test launches links or the launcher, taps or presses back, then compares phone.screens with the
 * expected lines. Order lines read as id, MAC, tracking number and delivered date, which the
 * order-status server returns as JSON; the device line is the raw getinfo.php answer.
 */
package com.melvara.parentapp

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvara.parentapp.Util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ParentAppTest {
    /**
     * The tests show that a value after i= shaped as a MAC is stored as mac, and anything else is
     * stored as transaction_id.
     */
    private val link = "https://go.parent-portal.example/?i="
    /**
     * The MAC is appended to this expected line, URL-encoded, so colons become %3A.
     */
    private val launcher = "WebViewActivity loads https://settings.parent-portal.example/mobilelauncher.php?mac="
    private val prefs = PreferenceHelper(RuntimeEnvironment.getApplication())
    /**
     * T1 has a delivered date, T2 has only a tracking number (its delivereddate comes back null),
     * and T3 has neither.
     */
    private val orders = "device A0B1C2D3E4F5\n" +
        "order T1,0A1B2C3D4E5F,9400 1118/99,2026-12-01\norder T2,0A1B2C3D4E60,9400 1118/99,\norder T3,0A1B2C3D4E61,,\n"

    /** A phone whose stand-ins answer from [data], laid out as stubs/orders.txt. */
    private fun phone(data: String, offline: Boolean = false) =
        Phone(File.createTempFile("orders", ".txt").apply { writeText(data); deleteOnExit() }.path, offline)

    @Test
    fun macLinkStoresTheMacAndOpensTheLauncherPage() {
        val phone = phone(orders)
        phone.launch(link + "AABBCCDDEEFF")
        assertEquals(launcher + "AABBCCDDEEFF", phone.screens.last())
        assertEquals("AABBCCDDEEFF", prefs.getPref("mac"))
        // The flag is set although no order was looked up.
        assertTrue(prefs.getBooleanPref("delivered_flag"))
        phone.back()
        // Nothing unfinished lies under the launcher page, so MainActivity must have finished
        // after routing.
        assertEquals("home screen", phone.screens.last())
    }

    @Test
    fun returningLaunchOpensTheStoredMacWithNoLookUp() {
        val phone = phone(orders)
        phone.launch(link + "AABBCCDDEEFF")
        // "home" resolves the MAIN/LAUNCHER activity from the manifest.
        phone.launch("home")
        // A look-up would have opened the device's MAC, A0B1C2D3E4F5.
        assertEquals(listOf("MainActivity", launcher + "AABBCCDDEEFF"), phone.screens.takeLast(2))
    }

    @Test
    fun deliveredOrderRestartsAndOpensTheOrdersMac() {
        val phone = phone(orders)
        // A transaction that the service doesn't know opens nothing, and crashes nothing.
        phone.launch(link + "T9")
        phone.launch(link + "T1")
        // T9 yields a lone MainActivity, because the server answers with status error; T1 then
        // shows MainActivity twice before the launcher page opens with T1's MAC.
        assertEquals(listOf("MainActivity", "MainActivity", "MainActivity", launcher + "0A1B2C3D4E5F"), phone.screens)
        // The tracking number is stored as given, with its space and slash.
        assertEquals("9400 1118/99", prefs.getPref("tracking_number"))
        assertEquals("2026-12-01", prefs.getPref("delivered_date"))
    }

    @Test
    fun shippedOrderOpensShippedWhoseButtonTracksTheEncodedNumber() {
        val phone = phone(orders)
        phone.launch(link + "T2")
        assertEquals("ShippedActivity [Track package]", phone.screens.last())
        phone.tap("Track package")
        // The number is form-encoded: "9400 1118/99" becomes 9400+1118%2F99.
        assertEquals("WebViewActivity loads https://tools.usps.com/go/TrackConfirmAction?tLabels=9400+1118%2F99",
            phone.screens.last())
        phone.back()
        phone.back()
        // The first back reopens ShippedActivity, and the second leaves nothing.
        assertEquals(listOf("ShippedActivity", "back", "home screen"), phone.screens.takeLast(3))
    }

    @Test
    fun preparingOrderOpensPrepared() {
        val phone = phone(orders)
        phone.launch(link + "T3")
        // With an empty tracking number and no date, the flag stays false.
        assertEquals(listOf("MainActivity", "PreparedActivity"), phone.screens)
        assertFalse(prefs.getBooleanPref("delivered_flag"))
    }

    @Test
    fun firstLaunchStoresTheDevicesFirstFieldAndOpensItEncoded() {
        // The answer has comma-separated fields, and only the first one becomes the MAC.
        val phone = phone("device A0:B1:C2:D3:E4:F5,Living room,,\n")
        phone.launch("home")
        assertEquals(launcher + "A0%3AB1%3AC2%3AD3%3AE4%3AF5", phone.screens.last())
        assertEquals("A0:B1:C2:D3:E4:F5", prefs.getPref("mac"))
        assertTrue(prefs.getBooleanPref("delivered_flag"))
        phone.back()
        assertEquals("home screen", phone.screens.last())
    }

    @Test
    fun offlineAlertOpensSettingsOnOkAndToastsOnCancel() {
        val phone = phone(orders, offline = true)
        phone.launch("home")
        assertEquals("alert Network Error: Please check for internet connection [OK] [Cancel]", phone.screens.last())
        // The settings intent has no component, so Phone records it as another app.
        phone.tap("OK")
        assertEquals("another app: android.settings.SETTINGS", phone.screens.last())
        phone.launch(link + "T1")
        // Cancel is taken from the new alert that the launch before it raised.
        phone.tap("Cancel")
        assertEquals("toast You must be connected to the internet", phone.screens.last())
    }

    @Test
    fun webPageLoadsTheUrlInAppWithJavaScript() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", "https://a.example/")
        // This builds WebViewActivity directly with a url extra, without Phone.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(web.settings.javaScriptEnabled)
        // It must be exactly WebViewClient, not a subclass.
        assertEquals(WebViewClient::class.java, shadowOf(web).webViewClient.javaClass)
        assertEquals("https://a.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun onlyTwelveHexDigitsOrSeventeenWithColonsAreAMac() {
        val phone = phone(orders, offline = true)
        // Eleven hex digits, or dashes in place of colons, fail the MAC test and land in
        // transaction_id.
        for (value in listOf("AABBCCDDEEF", "AA-BB-CC-DD-EE-FF")) {
            phone.launch(link + value)
            assertEquals(value, prefs.getPref("transaction_id"))
        }
        assertEquals("", prefs.getPref("mac"))
        // Seventeen characters with colons count as a MAC, even offline.
        phone.launch(link + "AA:BB:CC:DD:EE:FF")
        assertEquals("AA:BB:CC:DD:EE:FF", prefs.getPref("mac"))
        assertTrue(prefs.getBooleanPref("delivered_flag"))
    }

    @Test
    fun getinfoAnswersWithNoFirstFieldOpenNothing() {
        // After trimming, the answer is empty, so the server sends no body.
        phone("device\n").launch("home")
        assertFalse(prefs.getBooleanPref("delivered_flag"))
        // A non-empty answer stores the flag even when its first field is empty.
        val phone = phone("device ,x\n")
        phone.launch("home")
        assertTrue(prefs.getBooleanPref("delivered_flag"))
        // The last screen is MainActivity itself, so nothing else was opened.
        assertEquals("MainActivity", phone.screens.last())
    }
}
