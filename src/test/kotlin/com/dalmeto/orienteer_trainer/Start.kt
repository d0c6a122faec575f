/*
 * Shared launch and Dart-side helpers for the tests, plus a runnable walk-through of the app.
 * launch starts whatever activity the package's launch intent names, on a device reporting NFC.
 * DartSide looks up channel handlers by name in the engine messenger's map, records stream events,
 * and turns each method Result into a tagged list. Start.run calls every method, delivers one tag,
 * then destroys the activity, and prints what it sees along the way.
 */
package com.dalmeto.orienteer_trainer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app on a phone with NFC as a tap on its launcher icon would: the activity that the launch intent names. */
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    // The feature flag is set before the activity is built, so it applies from onCreate on.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The class comes from the manifest's launcher entry rather than a hard-coded name, and the !!
    // calls throw if no launcher activity is declared.
    val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup()
}

/** The Dart side of a run: reaches MainActivity's channels by name through the engine's messenger. */
class DartSide(activity: MainActivity, private val onEvent: (Any?) -> Unit = {}) : EventChannel.EventSink {
    // This is the messenger's live map, so it reflects later registrations and removals, and it is
    // empty after destroy. The engine is null once destroyed, so DartSide has to be built before
    // then.
    val handlers = activity.flutterEngine!!.dartExecutor.handlers
    val events = mutableListOf<Any?>()
    var ended = false
    // The handler is looked up on every use rather than once, so it is always the one registered
    // now.
    private val stream get() = handlers[MainActivity.EVENT_CHANNEL_NAME] as EventChannel.StreamHandler

    override fun success(event: Any?) {
        events.add(event)
        // Start passes a printer here, and the tests keep the no-op default.
        onEvent(event)
    }

    override fun endOfStream() {
        ended = true
        onEvent("end of stream")
    }

    fun listen() = stream.onListen(null, this)

    fun cancel() = stream.onCancel(null)

    // The handler is invoked directly, and answer keeps the last Result callback. For example,
    // error("Error", "Cursor is null.", x) yields ["error", "Error", "Cursor is null."], with the
    // details dropped.
    fun call(method: String): List<Any?> {
        var answer = listOf<Any?>()
        (handlers[MainActivity.METHOD_CHANNEL_NAME] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = listOf("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = listOf("error", errorCode, errorMessage)
                }
                override fun notImplemented() { answer = listOf("notImplemented") }
            })
        // If the handler never calls Result before returning, the empty list is returned.
        return answer
    }
}

/** The start (`mvn -B test -Dtest=Start`), not a test: launches the app and plays its Dart side. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val controller = launch()
        val dart = DartSide(controller.get() as MainActivity) { println("event: $it") }
        dart.listen()
        // No SIM cursor is set here, so iccid is expected to print the "Cursor is null." error.
        listOf("isAvailable", "isEnabled", "isNdefPushEnabled", "openNfcSettings", "openNfcSharingSettings", "iccid")
            .forEach { println("$it: ${dart.call(it)}") }
        val tag = NdefMessage(NdefRecord.createTextRecord("en", "Control 31"), NdefRecord.createTextRecord("en", " Finish "))
        // The text records arrive while the stream is listened to, so each one prints as an event.
        controller.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag)))
        controller.pause().stop().destroy()
        // The expected output here is an empty set.
        println("after finish, channels held: ${dart.handlers.keys}")
    }
}
