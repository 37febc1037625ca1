/*
 * Plays one audio file in a foreground service and lets bound clients control it. Callers go
 * through start, which puts the file path in an intent extra. onStartCommand then replaces any
 * earlier player with a new one prepared on that path and moves the service to the foreground with
 * an ongoing notification. Clients bind to get this instance through MyBinder and call pause,
 * resume, stop and the progress getters, which all use the player made by onStartCommand, so a
 * start must come first. The companion flag isServiceRunning is set at the end of a start command
 * and cleared in onDestroy.
 */
package quasanix.deviceinfo.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import quasanix.deviceinfo.R
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityWhiteNoise

class MusicService : Service() {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Playback position in milliseconds, saved by pause and reset to 0 on completion; resume seeks
     * here before starting.
     */
    private var currentPosition: Int = 0
    /**
     * Only ever set to true, by the completion listener, and read through isComplete.
     */
    private var isCompletion: Boolean = false
    var stopTime: Long = 0

    private val binder = MyBinder()

    companion object {
        const val TAG = "MusicService"
        const val NOTIFICATION_ID = 1001
        // Shared flag that can be read without an instance: true from a finished onStartCommand
        // until onDestroy.
        var isServiceRunning = false

        //开始播放白噪音
        @JvmStatic
        fun start(context: Context, mediaFilePath: String) {
            val intent = Intent(context, MusicService::class.java)
            // The key must match the one onStartCommand reads back.
            intent.putExtra("mediaFilePath", mediaFilePath)
            //Android 8.0 后台开始必须使用 startForegroundService 配合前台通知使用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a service started this way must call startForeground soon after,
                // which onStartCommand does through startMusicForeground.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.i(TAG, "Music服务被绑定")
        // Every binding gets the same binder, whose service property hands back this instance.
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "音乐播放服务绑定")
        val mediaFilePath: String? = intent?.getStringExtra("mediaFilePath")

        // A second start command releases the old player before making a new one, so starting
        // again replaces playback instead of running two players.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(mediaFilePath)
        // prepare blocks until the data source is ready and throws if the path can't be opened, in
        // which case the service doesn't reach the foreground call below.
        mediaPlayer!!.prepare()
        //播放准备就绪
        mediaPlayer!!.setOnPreparedListener {
            Log.i(TAG, "音频准备完毕，开始播放")
            it.start()
        }
        //单曲播放完成
        mediaPlayer!!.setOnCompletionListener {
            Log.i(TAG, "一曲播放完成")
            isCompletion = true
            // Resetting the saved position makes a later resume start from the beginning.
            currentPosition = 0
        }
        //显示前台通知
        startMusicForeground()
        isServiceRunning = true

        // A restart after the process was killed gets the same intent again, with its file path.
        return START_REDELIVER_INTENT
    }

    // 服务显示通知 android 8.0
    private fun startMusicForeground() {
        //Android 8.0 之后
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 no channel is needed, so a bare notification is enough to enter the
            // foreground.
            startForeground(NOTIFICATION_ID, Notification())
        } else {
            Log.i(TAG, "开始显示通知：android 8.0")
            //设置通知渠道
            val channel = NotificationChannel(
                "com.quasanix.xtool", "xTool Web Service",
                //低打扰：API 26
                NotificationManager.IMPORTANCE_NONE
            ).apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            // Get the notification manager, and add the channel
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists doesn't make a second one, so repeating
            // this on each start command is allowed.
            notificationManager.createNotificationChannel(channel)

            //notification builder
            //点击后跳转
            val intent = Intent(applicationContext, ActivityWhiteNoise::class.java)
            // From API 31 a PendingIntent must state its mutability; older versions use
            // FLAG_CANCEL_CURRENT, which replaces an earlier intent with request code 0.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    application, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    application, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }
            // Uses the channel id created above; on API 26 and later a notification must name an
            // existing channel.
            val notification: Notification = NotificationCompat.Builder(this, "com.quasanix.xtool")
                .setOngoing(true)
                .setSmallIcon(R.drawable.music_notification)
                .setContentTitle("XTool Service")
                .setContentText("White noise playing...")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()

            //设置为前台服务
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    val isPlaying get() = mediaPlayer!!.isPlaying

    //播放暂停
    fun pause() {
        if (isPlaying) {
            // The position is read again after pausing and saved so resume can seek back to it.
            val pos = mediaPlayer!!.currentPosition
            Log.i(TAG, "播放暂停, pos : $pos , dura: ${mediaPlayer!!.duration}")
            mediaPlayer!!.pause()
            currentPosition = mediaPlayer!!.currentPosition
        }
    }

    //播放停止
    fun stop() {
        Log.i(TAG, "播放停止")
        if (isPlaying) {
            // onDestroy calls this before releasing the player.
            mediaPlayer?.stop()
        }
    }

    //播放继续
    fun resume() {
        Log.i(TAG, "播放继续")
        if (!mediaPlayer!!.isPlaying) {
            // Seeks to the position pause saved, or to 0 after completion.
            mediaPlayer!!.seekTo(currentPosition)
            mediaPlayer!!.start()
        }
    }

    //是否已播放完成
    fun isComplete() = isCompletion

    //定义一个方法获取播放长度
    val duration get() = mediaPlayer!!.duration

    val lastDuration: Int get() {
        val dur = mediaPlayer!!.duration
        val pos = mediaPlayer!!.currentPosition
        // Remaining time in ms, for example a duration of 60000 and a position of 15000 give
        // 45000.
        return dur - pos
    }

    //当前播放进度百分比
    fun getProgress(): Int {
        // Multiplying before dividing keeps the integer percent, for example 30000 * 100 / 120000
        // = 25, whereas 30000 / 120000 * 100 would give 0.
        return mediaPlayer!!.currentPosition * 100 / mediaPlayer!!.duration
    }

    /**
     * Returns the saved position, not the live one; it changes only on pause and on completion.
     */
    fun getPosition() = currentPosition


    //播放循环
    var loop: Boolean
        get() = mediaPlayer!!.isLooping
        set(isLoop) { mediaPlayer!!.isLooping = isLoop }

    /**
     * Reads the same flag as the loop getter.
     */
    val isLooping get() = mediaPlayer!!.isLooping

    //Activity与Service进行通信的管道
    inner class MyBinder : Binder() {
        //得到Activity想要的Service
        val service: MusicService get() {
            // Clients get the service object itself and call its methods directly, which works
            // only for clients in the same process.
            return this@MusicService
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stop()
        // The player is stopped before release so playback ends before its resources are freed.
        mediaPlayer?.release()
        isServiceRunning = false
        Log.i(TAG, "音乐播放服务退出")

    }

}
