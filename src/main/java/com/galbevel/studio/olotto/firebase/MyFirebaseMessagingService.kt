/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived takes the
 * "message" payload and passes it to showNotification. showNotification uses the last three
 * characters as a type code and drops the message when the matching user preference is off. It
 * builds the notification text from a type-specific string resource. For every type except 99,
 * tapping the notification opens SlashActivity with the type as the "push" extra, and a
 * "lastSelect" value is saved to the "Olotto" preferences before the tap intent is built.
 */
package com.galbevel.studio.olotto.firebase

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.galbevel.studio.olotto.SlashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.math.BigDecimal
import com.galbevel.studio.olotto.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The data map's "message" entry carries both the text and a three-character type suffix.
        showNotification(remoteMessage.data["message"]!!)
    }

    @SuppressLint("ApplySharedPref")
    private fun showNotification(message: String) {
        // Example: "Draw 123:02" gives value "Draw 123", and the suffix ":02" is matched below.
        val value = message.substring(0, message.length - 3)
        // The default preferences hold one toggle per type, and each toggle reads as true when
        // unset.
        val settings = PreferenceManager.getDefaultSharedPreferences(this)

        // The last three characters (":00", ":01", ...) select the notification type
        val type: Int = if (message.substring(message.length - 3) == ":00") {
                            if (settings.getBoolean("notifications_new_message", true)) {
                                0
                            } else {
                                -1
                            }
                        } else if (message.substring(message.length - 3) == ":01") {
                            if (settings.getBoolean("notifications_remind_message", true)) {
                                1
                            } else {
                                -1
                            }
                        } else if (message.substring(message.length - 3) == ":02") {
                            if (settings.getBoolean("notifications_result_message", true)) {
                                2
                            } else {
                                -1
                            }
                        } else if (message.substring(message.length - 3) == ":03") {
                            if (settings.getBoolean("notifications_malay_message", true)) {
                                3
                            } else {
                                -1
                            }
                        } else if (message.substring(message.length - 3) == ":99") {
                            // The ":99" type has no preference toggle, so it is shown whenever it
                            // arrives.
                            99
                        } else {
                            -1
                        }

        // -1 stands both for an unknown suffix and for a type the user has switched off, and
        // nothing is posted in either case.
        if (type != -1) {
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(resources.getString(R.string.appName))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            notificationBuilder.setSmallIcon(R.drawable.smallIcon)
            notificationBuilder.color = resources.getColor(R.color.notificationColor)

            // select stays 1 for types 0 and 1 and becomes 0 for types 2, 3 and 99, but it is
            // stored only when a tap intent is built.
            var select = 1
            when (type) {
                0    -> {
                    select = 1
                    notificationBuilder.setContentText(resources.getText(R.string.typeNewMessage).toString() + " : " + value)
                }
                1    -> {
                    notificationBuilder.setContentText(resources.getText(R.string.typeRemind).toString() + " : " + value)
                }
                2    -> {
                    select = 0
                    notificationBuilder.setContentText(resources.getText(R.string.typeResult).toString() + " : " + value)
                }
                3    -> {
                    select = 0
                    notificationBuilder.setContentText(resources.getText(R.string.typeMalay).toString() + " : " + value)
                }
                99   -> {
                    select = 0
                    notificationBuilder.setContentTitle(resources.getString(R.string.appName))
                    notificationBuilder.setContentText(value)
                    // Type 99 shows the raw value with no type prefix and lets it expand through
                    // BigTextStyle.
                    notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(value))
                }
            }

            if (type != 99) {
                val intent = Intent(applicationContext, SlashActivity::class.java)
                // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing
                // SlashActivity at the top of the stack instead of starting another copy.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("push", type)
                // The millisecond clock cut down to Int gives each notification its own request
                // code, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's "push"
                // extra.
                val requestID = System.currentTimeMillis().toInt()
                val pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                pref.putInt("lastSelect", select)
                // commit writes synchronously, so lastSelect is on disk before the notification
                // can be tapped.
                pref.commit()
                val pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                notificationBuilder.setContentIntent(pendingIntent)
            }
            notificationBuilder.setAutoCancel(true)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            notificationBuilder.setSound(defaultSoundUri)
            // The millisecond time narrowed to Int serves as the notification ID, so each message
            // gets its own entry instead of replacing the previous one.
            val notificationBigNumber = BigDecimal(System.currentTimeMillis()).toInt()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName = getString(R.string.channelName)
            val channelDescription = getString(R.string.channelDescription)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(CHANNEL_ID, channelName, importance)
            notificationChannel.description = channelDescription
            // The channel must exist before notify on Android 8 and later, and registering the
            // same ID again keeps any importance the user has changed.
            notificationManager.createNotificationChannel(notificationChannel)

            notificationManager.notify(notificationBigNumber, notificationBuilder.build())
        }
    }

    /**
     * PREFS_NAME names the private preferences file that holds lastSelect, and CHANNEL_ID links
     * the builder to the channel registered above.
     */
    companion object {
        private const val PREFS_NAME = "Olotto"
        private const val CHANNEL_ID = "NOTI_THAILOTTO"
    }
}
