/*
 * Shows an incoming call and turns each button press into an intent for PMService that carries the
 * session id. onCreate reads the session and notification ids, wires the buttons and builds the
 * end-call receiver. onStart registers that receiver and onStop removes it, so an end-call
 * broadcast only closes the screen while it is started, and only when the broadcast names this
 * screen's own session. Accepting keeps the screen open and swaps in the speaker switch, whose
 * state lives in mSpeakerEnabled and is sent with every toggle; declining and quick reply both
 * finish the screen.
 */
package org.qtproject.qt5.android.bindings

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mivevo.me.R

/**
 * Incoming-call screen, shown over the lock screen: accept, decline, quick reply and, once the
 * call is accepted, the speaker switch. Each answer goes to PMService.
 */
class CallActivity : AppCompatActivity() {

    private val TAG = "CallActivity"

    private lateinit var mSessionId: String
    private var mNotificationId: Int = 0
    private var mSpeakerEnabled = false

    private lateinit var mBroadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity)

        // A missing extra becomes the text "null" through the string template, so mSessionId is
        // always set; a missing notification id falls back to 0.
        mSessionId = "${intent.getStringExtra("sessionId")}"
        mNotificationId = intent.getIntExtra("notificationId", 0)

        Log.d(TAG, "onCreate ${intent.action} $mSessionId")

        findViewById<TextView>(R.id.textViewCallerName)!!.text = intent.getStringExtra("callerName")
        findViewById<View>(R.id.acceptButton)!!.setOnClickListener { acceptCall() }
        findViewById<View>(R.id.declineButton)!!.setOnClickListener { declineCall() }
        findViewById<View>(R.id.quickReplyButton)!!.setOnClickListener { openQuickReply() }
        findViewById<View>(R.id.speakerButton)!!.setOnClickListener { toggleSpeaker() }

        // Matching on the session id means an end-call broadcast for any other session leaves this
        // screen open.
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val sessionId = intent?.getStringExtra("sessionId")
                Log.d(TAG, "Close call activity signal: $sessionId, current call session: $mSessionId")

                if (sessionId == mSessionId) {
                    finish()
                }
            }
        }

        // The notification's accept action when the app is locked accepts at once.
        if (intent.action == "acceptCall") {
            acceptCall()
        }
    }

    override fun onStart() {
        super.onStart()
        // This must stay paired with the unregister in onStop, because unregistering a receiver
        // that is not registered throws. RECEIVER_EXPORTED lets the broadcast be delivered from
        // outside the app as well.
        registerReceiver(mBroadcastReceiver, IntentFilter("com.chattti.ACTION_END_CALL"), RECEIVER_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(mBroadcastReceiver)
    }

    /**
     * Every service request is built here, so the action and the session id are set in one place.
     * Callers chain their own extras onto the returned intent.
     */
    private fun serviceIntent(action: String) =
        Intent(applicationContext, PMService::class.java).apply {
            this.action = action
            putExtra("sessionId", mSessionId)
        }

    private fun acceptCall() {
        startService(serviceIntent("acceptCall"))

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling by tag and id removes only the notification posted with this session as its
        // tag.
        notificationManager.cancel(mSessionId, mNotificationId)

        // The call goes on: only hanging up and the speaker stay.
        findViewById<View>(R.id.acceptButton)!!.visibility = View.GONE
        findViewById<View>(R.id.quickReplyButton)!!.visibility = View.GONE
        findViewById<View>(R.id.speakerButton)!!.visibility = View.VISIBLE
    }

    private fun declineCall() {
        // Decline is the only request that adds the notification id. The screen closes right after
        // the service is started.
        startService(serviceIntent("declineCall").putExtra("notificationId", mNotificationId))
        finish()
    }

    private fun openQuickReply() {
        // Copying the incoming intent carries every extra it held, such as the session and
        // notification ids, over to the quick-reply screen. Only the target class and the action
        // change.
        startActivity(Intent(intent).setClass(this, CallQuickReplyActivity::class.java).setAction("declineCallQuickReply"))
        finish()
    }

    private fun toggleSpeaker() {
        // The state is flipped before it is sent, so the first press asks for the speaker on
        // (true). The drawable then follows the new state: speaker when on, speaker_disabled when
        // off.
        mSpeakerEnabled = !mSpeakerEnabled
        startService(serviceIntent("toggleCallSpeaker").putExtra("speakerEnabled", mSpeakerEnabled))
        findViewById<Button>(R.id.speakerButton)!!.setCompoundDrawablesWithIntrinsicBounds(
            0, if (mSpeakerEnabled) R.drawable.speaker else R.drawable.speaker_disabled, 0, 0)
    }
}
