/*
 * Robolectric tests that launch the app's launcher activity and drive its method and event
 * channels through DartSide, checking each answer against shadowed NFC, content-resolver and
 * application state. JUnit builds a new instance per test, so the field initialisers give every
 * test its own freshly launched activity, adapter shadow and Dart side. Answers come back as lists
 * tagged "success", "error" or "notImplemented", and events collect in dart.events. The helpers
 * fire adapter broadcasts and install fake SIM rows before the channel call that reads them.
 */
package com.dalmeto.orienteer_trainer

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NdefRecord.createTextRecord
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * launch() runs setup(), so the activity is already created and resumed when each test begins.
     */
    private val controller = launch()
    private val activity = controller.get() as MainActivity
    private val dart = DartSide(activity)
    /**
     * The adapter shadow lets tests switch the enabled state and read which activity and filters
     * foreground dispatch was given.
     */
    private val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
    private val simTable = Uri.parse("content://telephony/siminfo")

    private fun adapterStateChanges() {
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        // Broadcasts are queued on the main looper, and idling it runs the receiver before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun receiverRegistered() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) }

    /**
     * Each row lists values in column order, and a query of simTable on the activity's resolver
     * returns this cursor.
     */
    private fun sims(columns: List<String>, vararg rows: Array<Any>) = RoboCursor().apply {
        setColumnNames(columns)
        setResults(arrayOf(*rows))
        shadowOf(activity.contentResolver).setCursor(simTable, this)
    }

    @Test
    fun launcherStartsMainActivityWithBothChannelsAndTheReceiver() {
        assertEquals(setOf(MainActivity.METHOD_CHANNEL_NAME, MainActivity.EVENT_CHANNEL_NAME), dart.handlers.keys)
        assertTrue(receiverRegistered())
    }

    @Test
    fun withoutNfcHardwareNothingIsAvailableAndResumeGoesOn() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Output is captured so the printed message can be checked, and the finally block restores
        // System.out even when an assertion fails.
        System.setOut(PrintStream(out, true))
        try {
            // This is set before a second launch, so that activity starts on a device with no NFC
            // hardware.
            ShadowNfcAdapter.setNfcHardwareExists(false)
            val dart = DartSide(launch().get() as MainActivity)
            assertEquals(listOf("success", false), dart.call("isAvailable"))
            assertEquals(listOf("success", false), dart.call("isEnabled"))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("nfc adapter is null"))
    }

    @Test
    fun availableAndEnabledFollowTheAdapter() {
        assertEquals(listOf("success", true), dart.call("isAvailable"))
        assertEquals(listOf("success", false), dart.call("isEnabled"))
        adapter.setEnabled(true)
        assertEquals(listOf("success", true), dart.call("isEnabled"))
    }

    @Test
    fun ndefPushIsEnabledAndOtherMethodsAreNotImplemented() {
        assertEquals(listOf("success", true), dart.call("isNdefPushEnabled"))
        assertEquals(listOf("notImplemented"), dart.call("scan"))
    }

    @Test
    fun settingsScreensOpenInANewTask() {
        for ((method, action) in listOf("openNfcSettings" to Settings.ACTION_NFC_SETTINGS,
                "openNfcSharingSettings" to Settings.ACTION_NFCSHARING_SETTINGS)) {
            assertEquals(listOf("success", null), dart.call(method))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @Test
    fun iccidListsEverySimRowInOrder() {
        sims(listOf("_id", "icc_id"), arrayOf(1, "8931000000000000001"), arrayOf(2, "8931000000000000002"))
        // Two rows give two ICCIDs in cursor order.
        assertEquals(listOf("success", listOf("8931000000000000001", "8931000000000000002")), dart.call("iccid"))
    }

    @Test
    fun iccidErrorPaths() {
        // No cursor is set yet, so the call is expected to fail with "Cursor is null.".
        assertEquals(listOf("error", "Error", "Cursor is null."), dart.call("iccid"))
        // Rows without an icc_id column are expected to give one null per row rather than an
        // error.
        sims(listOf("_id"), arrayOf(1), arrayOf(2))
        assertEquals(listOf("success", listOf(null, null)), dart.call("iccid"))
        // A cursor that throws while iterating shows that the exception's message is passed back
        // as the error message.
        shadowOf(activity.contentResolver).setCursor(simTable, object : RoboCursor() {
            override fun moveToNext(): Boolean = throw SecurityException("no READ_PHONE_STATE")
        })
        assertEquals(listOf("error", "Error", "no READ_PHONE_STATE"), dart.call("iccid"))
    }

    @Test
    fun adapterStateChangesReachTheStreamOnlyWhileListened() {
        // Only the middle broadcast falls between listen and cancel, so exactly one event is
        // expected, and cancel is expected to end the stream.
        adapterStateChanges()
        dart.listen()
        adapterStateChanges()
        dart.cancel()
        adapterStateChanges()
        assertEquals(listOf(mapOf("type" to "NfcAdapterStatusChanged", "data" to null)), dart.events)
        assertTrue(dart.ended)
    }

    @Test
    fun foregroundDispatchFollowsResumeAndPause() {
        // Resuming enabled foreground dispatch with one filter: NDEF_DISCOVERED for text/plain.
        assertEquals(activity, adapter.enabledActivity)
        val filter = adapter.filters.single()
        assertEquals(listOf(NfcAdapter.ACTION_NDEF_DISCOVERED), filter.actionsIterator().asSequence().toList())
        assertEquals(listOf("text/plain"), filter.typesIterator().asSequence().toList())
        controller.pause()
        assertEquals(activity, adapter.disabledActivity)
    }

    @Test
    fun tagTextRecordsBecomeDiscoveryMessages() {
        dart.listen()
        // The expected events show that " CP 31\n" is trimmed to "CP 31", the Bundle is skipped,
        // the "de" language is ignored, the empty record gives "", and record order is kept.
        val tag = arrayOf<Parcelable>(NdefMessage(createTextRecord("en", " CP 31\n"), createTextRecord("en", "Finish")),
            Bundle(), NdefMessage(createTextRecord("de", "Start"), NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)))
        controller.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, tag))
        assertEquals(listOf("CP 31", "Finish", "Start", "").map { mapOf("type" to "DiscoveryMessage", "data" to it) }, dart.events)
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        // The stream is listened to first, so any sink still attached after destroy would catch
        // the later broadcast.
        dart.listen()
        // Destroy reaches the engine's destroy, which detaches every plugin, and the test expects
        // the handlers and the receiver to be gone.
        controller.pause().stop().destroy()
        adapterStateChanges()
        assertEquals(emptySet<String>(), dart.handlers.keys)
        assertTrue(!receiverRegistered() && dart.events.isEmpty())
    }
}
