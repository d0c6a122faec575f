/*
 * Connects Android NFC and SIM data to a Flutter UI, with a method channel for requests and an
 * event channel for pushed events. onCreate adds the activity to the engine as a plugin, which
 * runs onAttachedToEngine to open both channels and listen for adapter state changes. onResume and
 * onPause turn NFC foreground dispatch on and off, so a tag scanned while the screen is visible
 * arrives through onNewIntent. That intent goes to ndefMessageHandler, which sends each record's
 * text as a "DiscoveryMessage" event. Events reach Dart only while a listener holds the sink and
 * are dropped otherwise.
 */
package com.dalmeto.orienteer_trainer

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.nio.charset.StandardCharsets

class MainActivity : FlutterActivity(), FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        const val METHOD_CHANNEL_NAME = "NFC_RBM_PLUGIN_METHOD_CHANNEL"
        const val EVENT_CHANNEL_NAME = "NFC_RBM_PLUGIN_EVENT_CHANNEL"
    }

    /**
     * Kept so the settings and receiver code can use the application context; it is set only in
     * onAttachedToEngine.
     */
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    private lateinit var channel: MethodChannel

    private lateinit var eventChannel: EventChannel

    /**
     * Null while no Dart listener is subscribed, and eventSinkSuccess then drops the event.
     */
    private var eventSink: EventSink? = null

    /**
     * Queried again on each access and null on devices without NFC hardware.
     */
    private val nfcAdapter: NfcAdapter?
        get() = NfcAdapter.getDefaultAdapter(this)

    private val isNfcAvailable: Boolean
        get() = nfcAdapter != null

    private val isNfcEnabled: Boolean
        get() {
            val adapter = nfcAdapter
            return adapter != null && adapter.isEnabled
        }

    /**
     * Sends a "NfcAdapterStatusChanged" event with null data on every adapter state broadcast, so
     * Dart must call isEnabled to learn the new state.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            eventSinkSuccess("NfcAdapterStatusChanged", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adding the plugin triggers onAttachedToEngine; if there is no engine, no channel or
        // receiver is set up.
        flutterEngine?.plugins?.add(this)
    }

    override fun onResume() {
        super.onResume()
        // Dispatch is enabled only while resumed and is disabled again in onPause.
        enableForegroundDispatch()
    }

    override fun onPause() {
        super.onPause()
        disableForegroundDispatch()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                // Only NDEF_DISCOVERED intents are handled, and any other action is ignored.
                ndefMessageHandler(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES))
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(this)
        val intentFilter = IntentFilter().apply {
            addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        }
        // Registered on the application context, so onDetachedFromEngine must unregister it
        // through that same context.
        binding.applicationContext.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        binding.applicationContext.unregisterReceiver(broadcastReceiver)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A method name not listed here is answered with notImplemented.
        when (call.method) {
            "isAvailable" -> result.success(isNfcAvailable)
            "isEnabled" -> result.success(isNfcEnabled)
            "isNdefPushEnabled" -> result.success(isNdefPushEnabled)
            "openNfcSettings" -> openNfcSettings(result)
            "openNfcSharingSettings" -> openNfcSharingSettings(result)
            "iccid" -> iccid(result)
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        // A new listener replaces the previous sink, so only one subscriber receives events.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink?.endOfStream()
        eventSink = null
    }

    fun eventSinkSuccess(type: String, data: Any?) {
        // Each event is a map such as {"type": "DiscoveryMessage", "data": "<record text>"}.
        val eventData = mapOf("type" to type, "data" to data)
        eventSink?.success(eventData)
    }

    /**
     * Returns true without querying the adapter.
     */
    private val isNdefPushEnabled: Boolean
        get() {
            return true
        }

    private fun openNfcSettings(result: Result) {
        val intent = Intent(Settings.ACTION_NFC_SETTINGS)
        // The activity is started from the application context, which needs a new task, and the
        // result succeeds at once without waiting for the user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        binding.applicationContext.startActivity(intent)
        result.success(null)
    }

    private fun openNfcSharingSettings(result: Result) {
        val intent = Intent(Settings.ACTION_NFCSHARING_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        binding.applicationContext.startActivity(intent)
        result.success(null)
    }

    private fun enableForegroundDispatch() {
        val adapter = nfcAdapter
        if (adapter != null) {
            // SINGLE_TOP delivers the tag to this running instance through onNewIntent instead of
            // creating a new activity.
            val intent = Intent(this, javaClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S onward an explicit mutability flag is required, and a mutable
                    // intent lets the system add the tag extras.
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            // Only NDEF messages with the MIME type text/plain are dispatched to this activity.
            val intentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
                addDataType("text/plain")
            }
            val filters = arrayOf(intentFilter)
            val techLists = arrayOf(arrayOf(NdefMessage::class.java.name))
            adapter.enableForegroundDispatch(this, pendingIntent, filters, techLists)
        } else {
            // Without an adapter no dispatch is set up and tags are not delivered here.
            println("nfc adapter is null")
        }
    }

    private fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(this)
    }

    private fun ndefMessageHandler(parcelables: Array<Parcelable>?) {
        // A null or empty extra is ignored without logging.
        if (!parcelables.isNullOrEmpty()) {
            for (parcelable in parcelables) {
                if (parcelable is NdefMessage) {
                    val records = parcelable.records
                    if (!records.isNullOrEmpty()) {
                        for (record in records) {
                            // Skip the first 3 bytes of the payload (text record header)
                            var data = String(record.payload.drop(3).toByteArray(), StandardCharsets.UTF_8)
                            // Removes spaces and control characters at both ends. For example, a
                            // payload of 0x02 'e' 'n' 'C' 'P' '\n' becomes "CP\n" after dropping
                            // three bytes, then "CP". A language code longer than two bytes would
                            // leave header bytes at the start of the text.
                            data = data.trim { it <= ' ' }
                            // Each record sends its own event, so a message with three records
                            // produces three events.
                            eventSinkSuccess("DiscoveryMessage", data)
                        }
                    } else {
                        System.err.println("records is null.")
                    }
                } else {
                    System.err.println("parcelable is not a type of NdefMessage.")
                }
            }
        }
    }

    /**
     * getColumnIndex can return -1, and the loop checks for that itself.
     */
    @SuppressLint("Range")
    private fun iccid(result: Result) {
        try {
            val uri = Uri.parse("content://telephony/siminfo")
            val cursor = contentResolver.query(uri, null, null, null, null)
            // A null cursor is reported to Dart as an error with the message "Cursor is null."
            cursor?.let {
                val iccIdList = mutableListOf<String?>()
                // Each row adds one entry, with null where the icc_id column is missing, so the
                // list length equals the row count and is empty when there are no rows.
                while (it.moveToNext()) {
                    val iccIdIndex = it.getColumnIndex("icc_id")
                    if (iccIdIndex != -1) {
                        iccIdList.add(it.getString(iccIdIndex))
                    } else {
                        iccIdList.add(null)
                    }
                }
                it.close()
                result.success(iccIdList)
            } ?: result.error("Error", "Cursor is null.", null)

        } catch (e: Exception) {
            // Any exception from the query or the reads is sent to Dart as an error with its
            // message.
            result.error("Error", e.message, null)
        }
    }
}
