/*
 * Runs a foreground service with an ongoing low-priority notification and a partial wake lock,
 * which keep the process running while the service is started. Callers use start and stop. Each
 * start reruns onStartCommand, which reposts the notification under the same ID with the given
 * text. The wake lock is taken only once and is released in onDestroy.
 */
package hu.belvator.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Előtérszolgáltatás: tartós értesítéssel és részleges wakelockkal
 * életben tartja a folyamatot.
 */
class KeepAliveService : Service() {

    /**
     * Kept across repeated starts; it is null before the first start and again after onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start call, so each call replaces the notification text.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // üres vagy hiányzó szöveg esetén az alapértelmezett értesítésszöveg
        val text = intent?.getStringExtra(EXTRA_TEXT)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.keepalive_text)

        // The channel must exist before the notification that names it is posted.
        ensureChannel(this)
        // Tapping the notification reopens MainActivity, reusing it when it is already on top;
        // UPDATE_CURRENT with request code 0 makes repeated starts replace the same PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_belvator)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // LOCATION típusú előtérszolgáltatás
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        // The null check keeps a later start from creating a second lock; with reference counting
        // off, a single release frees it.
        if (wakeLock == null) {
            // The timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms, after which the system releases
            // the lock itself.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belvator:keepalive")
                .apply {
                    setReferenceCounted(false)
                    // 12 órás felső korlát, ha a szolgáltatás nem állna le
                    acquire(12 * 60 * 60 * 1000L)
                }
        }
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check covers the case where the 12-hour timeout has already released the
        // lock.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "keepalive"
        private const val EXTRA_TEXT = "text"
        private const val NOTIFICATION_ID = 1

        /**
         * Creates the channel only when it is missing, so later calls keep the first name and
         * importance.
         */
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        ctx.getString(R.string.keepalive_channel),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }

        /**
         * The started service must call startForeground soon after this, which onStartCommand does
         * on every start.
         */
        fun start(ctx: Context, text: String) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, KeepAliveService::class.java).putExtra(EXTRA_TEXT, text)
            )
        }

        /**
         * Stopping leads to onDestroy, which releases the wake lock.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, KeepAliveService::class.java))
        }
    }
}
