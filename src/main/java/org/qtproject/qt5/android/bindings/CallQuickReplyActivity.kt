/*
 * Shows a list of quick-reply messages for an incoming call and sends the chosen one to PMService
 * as a decline request. onCreate reads the call details and reply texts from the launching intent,
 * cancels the call notification, builds a receiver that closes the activity when an end-call
 * broadcast names the same session, then opens the dialog. The receiver is registered in onStart
 * and unregistered in onStop, so it only listens while the activity is started.
 */
package org.qtproject.qt5.android.bindings

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mivevo.me.R
import org.json.JSONObject

class CallQuickReplyActivity : AppCompatActivity() {

    private val TAG = "CallQuickReplyActivity"

    private lateinit var mSessionId: String
    private lateinit var mCallerHash: String
    private lateinit var mIsConference: String
    private var mNotificationId: Int = 0

    private val quickReplyOptions = mutableListOf<String>()

    private lateinit var mBroadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // String templates turn a missing extra into the text "null" instead of a null value, so
        // these lateinit fields are always initialized.
        mSessionId = "${intent.getStringExtra("sessionId")}"
        mCallerHash = "${intent.getStringExtra("callerHash")}"
        mIsConference = "${intent.getStringExtra("isConference")}"
        mNotificationId = intent.getIntExtra("notificationId", 0)

        // This must run before showResponseDialog, because the dialog's adapter is built from
        // quickReplyOptions; without this extra the dialog shows an empty list.
        intent.getStringExtra("translations")?.let {
            applyTranslations(it)
        }

        Log.d(TAG, "onCreate $mSessionId $mCallerHash $mIsConference")

        closeCallNotification(mSessionId, mNotificationId)

        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val sessionId = intent?.getStringExtra("sessionId")
                Log.d(TAG, "Close call activity signal: $sessionId," +
                        " current call session: $mSessionId")

                // A broadcast with no sessionId gives null here, which never equals the non-null
                // mSessionId, so it is ignored.
                if (sessionId == mSessionId) {
                    finish()
                }
            }
        }

        showResponseDialog(this) { i, selected ->
            Log.d(TAG, "quick reply selected [${i}] $selected")
            // The fourth option also asks to open the chat
            declineCallQuickReply(selected, i == 3)
        }
    }

    override fun onStart() {
        super.onStart()

        val filter = IntentFilter("com.chattti.ACTION_END_CALL")
        registerReceiver(mBroadcastReceiver, filter, RECEIVER_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(mBroadcastReceiver)
    }

    fun closeCallNotification(sessionId: String, callNotificationId: Int){
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The session ID is the notification tag, so both the tag and the ID must match the posted
        // call notification for it to be removed.
        notificationManager.cancel(sessionId, callNotificationId)
    }

    private fun declineCallQuickReply(replyMessage: String, requestOpenChat : Boolean = false) {
        Log.d(TAG, "declineCallQuickReply: $replyMessage, requestOpenChat: $requestOpenChat")

        // PMService reads the action string and these extras; isConference is sent as text,
        // exactly as it was received.
        val serviceIntent = Intent(applicationContext, PMService::class.java).apply {
            action = "declineCallQuickReply"
            putExtra("sessionId", mSessionId)
            putExtra("callerHash", mCallerHash)
            putExtra("isConference", mIsConference)
            putExtra("replyMessage", replyMessage)
            putExtra("requestOpenChat", requestOpenChat)
        }

        startService(serviceIntent)
    }


    private fun showResponseDialog(
        context: Context,
        onOptionSelected: (Int, String) -> Unit
    ) {
        val listView = ListView(context).apply {
            adapter = ArrayAdapter(context, R.layout.dialog_text_item, quickReplyOptions)
            divider = ContextCompat.getDrawable(context, R.drawable.list_divider)
        }

        val dialog = AlertDialog.Builder(context)
            .setView(listView)
            .create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)

        // The adapter wraps quickReplyOptions directly, so position is also that option's index in
        // the list, starting at 0.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position) as String
            onOptionSelected(position, selected)
            dialog.dismiss()
        }

        // This listener also fires after an item is clicked, so the activity finishes whether a
        // reply was chosen or the dialog was cancelled.
        dialog.setOnDismissListener { finish() }

        dialog.show()
    }


    fun applyTranslations(jsonString: String) {
        try {
            val translationsObj = JSONObject(jsonString)

            // If the array is missing, the current options stay as they are; malformed JSON is
            // caught below and also leaves the list unchanged.
            val valuesArray = translationsObj.optJSONArray("quickReplyOptions")
            if (valuesArray != null) {
                quickReplyOptions.clear()
                for (i in 0 until valuesArray.length()) {
                    val item = valuesArray.optString(i)
                    quickReplyOptions.add(item)
                }
            } else {
                Log.w(TAG, "No quickReplyOptions found in translations")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
