package com.melvara.parentapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.Servers

/**
 * The start: the app under Robolectric, launched as a phone would launch it; prints each screen.
 * mvn -q test -Dtest=LaunchApp -Dlinks="LINK home ..." -Dtap=WORD|back -Dorders=FILE -Doffline=true
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val phone = Phone(System.getProperty("orders", "stubs/orders.txt"), System.getProperty("offline") == "true")
        System.getProperty("links", "home").split(" ").filter { it.isNotEmpty() }.forEach { phone.launch(it) }
        System.getProperty("tap")?.let { if (it == "back") phone.back() else phone.tap(it) }
        phone.screens.forEach(::println)
    }
}

/** One app on one phone: the stand-ins answer from [orders]; [screens] holds a line for each thing shown. */
class Phone(orders: String, offline: Boolean = false) {
    private val app = RuntimeEnvironment.getApplication()
    val screens = mutableListOf<String>()
    private val shown = mutableListOf<ActivityController<Activity>>()
    private var dialog: AlertDialog? = null

    init {
        Servers.start(orders)
        // Background look-ups run at once, so each screen is read after they finish; one that throws
        // would end the app on a phone, whatever the caller catches.
        ShadowPausedAsyncTask.overrideExecutor {
            try { it.run() } catch (e: RuntimeException) { screens.add("crash: " + e.cause) }
        }
        if (offline) shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /** A tapped [link], or "home" for the launcher, resolved through the manifest. */
    fun launch(link: String) {
        val intent = if (link == "home") Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val found = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
        follow(intent.setClassName(found.packageName, found.name))
    }

    /** Taps the button or alert button that reads [word] on the last screen. */
    fun tap(word: String) {
        val buttons = views(shown.last().get().findViewById(android.R.id.content)).filterIsInstance<Button>() +
            listOfNotNull(dialog?.getButton(AlertDialog.BUTTON_POSITIVE), dialog?.getButton(AlertDialog.BUTTON_NEGATIVE))
        screens.add("tap $word")
        buttons.first { it.text == word && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        follow(shadowOf(app).nextStartedActivity)
    }

    /** Presses back: the last screen closes, and the one under it that has not finished comes back. */
    fun back() {
        screens.add("back")
        shown.removeAt(shown.lastIndex).pause().stop().destroy()
        shown.removeAll { it.get().isFinishing }
        val under = shown.lastOrNull()
        if (under == null) {
            screens.add("home screen")
            return
        }
        screens.add(under.pause().stop().restart().resume().get().javaClass.simpleName)
        shadowOf(Looper.getMainLooper()).idle()
        follow(shadowOf(app).nextStartedActivity)
    }

    private fun follow(first: Intent?) {
        var intent = first
        while (intent != null) {
            val name = intent.component?.className
            if (name == null) {
                screens.add("another app: " + intent.action)
                break
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().also { shown.add(it) }.get()
            val views = views(activity.findViewById(android.R.id.content))
            screens.add(activity.javaClass.simpleName + views.filterIsInstance<Button>().joinToString("") { " [${it.text}]" } +
                views.filterIsInstance<WebView>().joinToString("") { " loads " + shadowOf(it).lastLoadedUrl })
            intent = shadowOf(app).nextStartedActivity
        }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        if (alert != null && alert !== dialog && alert.isShowing) {
            dialog = alert
            screens.add("alert ${shadowOf(alert).title}: ${shadowOf(alert).message} [${alert.getButton(AlertDialog.BUTTON_POSITIVE).text}]" +
                " [${alert.getButton(AlertDialog.BUTTON_NEGATIVE).text}]")
        }
        ShadowToast.getTextOfLatestToast()?.let { screens.add("toast $it") }
        ShadowToast.reset()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()
}
