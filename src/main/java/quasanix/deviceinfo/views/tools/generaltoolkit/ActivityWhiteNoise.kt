/*
 * Plays a single white-noise track through a bound MusicService, and downloads it from Firebase
 * Storage into the app's external files directory the first time play is pressed with no local
 * copy. Playback itself lives in the started service. This screen binds to it, and
 * onServiceConnected rebuilds the play icon, duration, loop and timer display from the service's
 * state, then starts a background thread. That thread polls the service once a second to push
 * elapsed time and progress to the UI, and it stops playback once the scheduled stop time has
 * passed. The musicService field is the shared state: close, onDestroy and the timer path clear
 * it, which ends the polling loop, and the play, loop and timer buttons first check it to see
 * whether a service is bound yet.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.datetime.timePicker
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.services.MusicService
import quasanix.deviceinfo.utils.PermissionUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.components.ProgressDialog2

class ActivityWhiteNoise : BaseActivity() {
    /**
     * Remote root; the download below reads from its whiteNoise child, using the same FILE_NAME as
     * the local copy.
     */
    val storageRef: StorageReference = Firebase.storage.reference
    /**
     * Local folder for the downloaded track; the play button checks for FILE_NAME here to decide
     * between playing and downloading.
     */
    private var whiteNoiseFileRoot: File? = null
    private var timeThread: Thread? = null
    var musicService: MusicService? = null
    /**
     * Set only once a connection arrives, so unbindMyService calls unbindService only after a real
     * bind and at most once.
     */
    private var isServiceBound = false
    var isPlaying = false;
    private var mediaDuration = 0;
    /**
     * Absolute wall-clock time in epoch milliseconds picked in the timer dialog, not a duration; 0
     * means no timer.
     */
    var stopTime = 0L;                 // 定时停止时间
    /**
     * Tracks which Lottie animation is loaded, so each background tap can switch to the other one.
     */
    private var isDay = true;          // 是否背景白天

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // 服务解除绑定时，清空服务实例
        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.i(TAG, "服务解除绑定")
            musicService = null
        }

        // 获取service对象实例,操作服务的开始和暂停方法
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            Log.i(TAG, "获取到MusicService实例")
            val myBinder = iBinder as MusicService.MyBinder
            musicService = myBinder.service
            // Restoring the UI from the service here is what lets a recreated screen show the
            // state of audio that kept playing while no activity was bound.
            isServiceBound = true // 设置服务已绑定标志

            // 服务连接后，更新UI
            isPlaying = musicService!!.isPlaying; // 更新播放状态
            // Only the stop icon is set here; when the service is paused the layout's initial icon
            // is left as it is.
            if (isPlaying)
                playImageView.setImageResource(R.drawable.stop);

            Log.i(TAG, "音频时长 : ${musicService!!.duration}")

            mediaDuration = musicService!!.duration;
            timeTextView.text = msToTimeString(mediaDuration);

            // 服务处于循环播放时，高亮循环按钮
            if (musicService!!.isLooping)
                // The loop and timer buttons are highlighted by swapping their background
                // drawable, and the grey drawable is used elsewhere to turn them off.
                repeatImageView.background = getDrawable(R.drawable.radius_button_bg_write_25dp)

            // 如果已设置定时停止时间，则显示它
            if (musicService!!.stopTime > 0) {
                // 构建定时字符串
                stopTimeTextView.text = msToTimeStringLong(musicService!!.stopTime);
                // 显示定时文本框
                stopTimeTextView.visibility = View.VISIBLE;
                timerImageView.background = getDrawable(R.drawable.radius_button_bg_write_25dp)
            }

            // 初始化线程
            initTimeThread()
            // The progress thread starts at bind time even when audio is paused, so a later resume
            // updates the progress and the timer still fires.
            if (timeThread != null) {
                timeThread!!.start()
            }
        }
    }

    lateinit var context: Context;
    lateinit var progressBar: ProgressBar;
    private lateinit var playImageView: ImageView;
    lateinit var filenameTextView: TextView;
    lateinit var timeTextView: TextView;
    lateinit var repeatImageView: ImageView;
    lateinit var closeImageView: ImageView;
    lateinit var timerImageView: ImageView;
    lateinit var stopTimeTextView: TextView;
    lateinit var changeBgImageView: ImageView;
    lateinit var animationView: LottieAnimationView;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_noise);

        // Kept so the click lambdas below can pass the activity to Toast and Intent calls.
        context = this;
        playImageView    = findViewById(R.id.play);
        progressBar      = findViewById(R.id.progressBar);
        filenameTextView = findViewById(R.id.filename);
        timeTextView     = findViewById(R.id.time);
        repeatImageView  = findViewById(R.id.repeat);
        timerImageView   = findViewById(R.id.timer);
        stopTimeTextView = findViewById(R.id.stop_time);
        closeImageView   = findViewById(R.id.close)
        changeBgImageView = findViewById(R.id.change_background)

        animationView = findViewById(R.id.animation_view)

        // 初始化app目录
        whiteNoiseFileRoot = getExternalFilesDir("whiteNoise");

        // 切换白天/夜晚背景
        changeBgImageView.setOnClickListener {

            if (isDay) {
                animationView.setAnimation(R.raw.white_noise_background_night)
                animationView.playAnimation()
                isDay = false;
            }
            else {
                animationView.setAnimation(R.raw.white_noise_background_day)
                animationView.playAnimation()
                isDay = true;
            }
        }

        // 点击关闭界面
        closeImageView.setOnClickListener {
            // close时停止service
            stopMyService();
            finish();
        }

        // 定时操作
        timerImageView.setOnClickListener {
            // The chosen time is written into the service, so a timer can only be set once a
            // service is bound.
            if (musicService == null) {
                Toast.makeText(context, "Media is not playing", Toast.LENGTH_SHORT).show();
                return@setOnClickListener;
            }

            val dialog = MaterialDialog(this);
            // 选择定时停止时间
            dialog.timePicker { dialog, datetime ->
                stopTime = datetime.timeInMillis;
            };
            dialog.positiveButton {
                // 构建定时字符串
                stopTimeTextView.text = msToTimeStringLong(stopTime);
                // 显示定时文本框
                stopTimeTextView.visibility = View.VISIBLE;
                timerImageView.background = getDrawable(R.drawable.radius_button_bg_write_25dp)
                Toast.makeText(dialog.context, "Scheduled Start", Toast.LENGTH_SHORT).show();
                // Handing the time to the service lets the polling thread, and any later screen
                // that binds, read the same deadline.
                musicService!!.stopTime = stopTime;

                // 如果定时时长大于音频时长，则自动开启循环
                if (stopTime - (System.currentTimeMillis()) > musicService!!.duration)
                    musicService!!.loop = true;
            };
            dialog.negativeButton {
                // Zeroing both copies disables the timer, since the polling thread only acts when
                // the service's stopTime is above 0.
                stopTime = 0;
                musicService?.stopTime = 0;
                // 隐藏定时文本框
                stopTimeTextView.visibility = View.INVISIBLE;
                timerImageView.background = getDrawable(R.drawable.radius_button_bg_grey_25dp)
                Toast.makeText(dialog.context, "Scheduled Stop", Toast.LENGTH_SHORT).show();
            };
            dialog.show();
        };

        // 循环操作
        repeatImageView.setOnClickListener {
            if (musicService != null) {
                // Reads the current state from isLooping and writes the inverse through loop, then
                // mirrors it in the button background.
                if (musicService!!.isLooping) {
                    musicService!!.loop = false
                    repeatImageView.background = getDrawable(R.drawable.radius_button_bg_grey_25dp)
                    Toast.makeText(context, "Loop off", Toast.LENGTH_SHORT).show()
                }
                else {
                    musicService!!.loop = true
                    repeatImageView.background = getDrawable(R.drawable.radius_button_bg_write_25dp)
                    Toast.makeText(context, "Loop on", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(context, "Media is not playing", Toast.LENGTH_SHORT).show();
            }
        }

        // 播放：文件存在则播放/暂停，否则从服务器下载
        playImageView.setOnClickListener {
            val file = File(whiteNoiseFileRoot, FILE_NAME);
            if(file.exists()) {
                Log.i(TAG, "文件已存在，开始播放文件");
                // No bound service means nothing is playing from this screen yet, so the service
                // is started with the file path and then bound; the icon switches at once rather
                // than after the connection arrives.
                if (musicService == null) {
                    MusicService.start(context, file.path);
                    bindMyService();
                    playImageView.setImageResource(R.drawable.stop);
                }
                else if (musicService!!.isPlaying) {
                    musicService!!.pause();
                    playImageView.setImageResource(R.drawable.play);
                }
                else if (musicService != null && !musicService!!.isPlaying) {
                    musicService!!.resume();
                    playImageView.setImageResource(R.drawable.stop);
                }
            }
            else {
                Log.i(TAG, "文件未存在，开始下载文件")
                val dialog = MaterialDialog(this, MaterialDialog.DEFAULT_BEHAVIOR)
                dialog.title(text = getString(R.string.t448)) // 使用text参数+字符串
                dialog.message(text = getString(R.string.t449)) // 同上
                // The dialog is dismissed right after the request is sent, and the download goes
                // on in the background while the ProgressDialog2 screen shows progress; a finished
                // download does not start playback, so the next tap finds the file and plays it.
                dialog.positiveButton(text = "OK") {
                    Toast.makeText(context, "Start downloading", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(context, ProgressDialog2::class.java));
                    // 从Firebase Storage下载文件
                    storageRef.child("/whiteNoise/$FILE_NAME").getFile(file)
                        .addOnSuccessListener {
                            Log.i(TAG, "下载完成")
                            // Both the success and the failure listener close the progress screen
                            // opened above, so it never stays open once the transfer ends.
                            EventHelper.hideProgressDialog2()
                        }
                        .addOnFailureListener {
                            Log.i(TAG, "下载失败")
                            EventHelper.hideProgressDialog2()
                        }
                       .addOnProgressListener {
                           // Example: 512 of 2048 bytes transferred gives 100.0 * 512 / 2048 = 25.
                           val progress = (100.0 * it.bytesTransferred / it.totalByteCount).toInt()
                           Log.i(TAG, "下载已完成 ${progress} %");
                           EventHelper.sendProgressDialog2Progress(progress);
                       };
                    dialog.dismiss();
                }
                dialog.negativeButton(text = "Cancel") {
                    dialog.dismiss()
                }
                dialog.show()
            }
        }

        // 如果服务已经启动
        if (MusicService.isServiceRunning) {
            // If audio is already playing from an earlier visit, binding here restores the UI;
            // otherwise binding waits for the first play tap.
            bindMyService();
        }

        // 申请读写外部存储权限
        PermissionUtils.accessPermission(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), this
        )
    }

    // Leaving with back or rotating unbinds; clearing the service ends the progress thread. The
    // started service keeps playing and the next screen binds to it again.
    override fun onDestroy() {
        super.onDestroy()
        unbindMyService()
        musicService = null
    }

    // 绑定服务
    private fun bindMyService() {
        val intent = Intent(this, MusicService::class.java)
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)
    }

    // 解绑定服务
    private fun unbindMyService() {
        // The flag stays false until onServiceConnected runs, so unbinding before a connection
        // exists is skipped.
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    // 停止服务，先解绑定，再stopService
    private fun stopMyService() {
        // Called both from the close button and from the polling thread when the timer fires.
        // Clearing musicService ends the polling loop, and clearing timeThread lets initTimeThread
        // build a fresh thread on the next bind. Because the flag is cleared here, onDestroy does
        // not unbind a second time after close.
        unbindMyService();
        val intent = Intent(this, MusicService::class.java)
        stopService(intent)
        musicService = null
        timeThread = null;
    }

    private fun initTimeThread() {
        // Only creates the thread and never starts it. onServiceConnected starts it.
        if (timeThread == null) {
            timeThread = object : Thread() {
                override fun run() {
                    // Each block below checks musicService for null again because the UI thread or
                    // stopMyService can clear it between steps.
                    while (musicService != null) {
                        sleep(1000);

                        // 判断是否达到定时停止时间
                        if (musicService != null && musicService!!.stopTime > 0) {
                            // Example: a stop time of 22:00 is reached on the first poll after
                            // 22:00, which may be up to about a second late because of the sleep.
                            if (System.currentTimeMillis() > musicService!!.stopTime) {
                                // 停止播放
                                Log.i(TAG,"到达定时时间，服务关闭")
                                musicService!!.pause();
                                runOnUiThread { playImageView.setImageResource(R.drawable.play) }
                                musicService!!.loop = false;
                                // After this the loop condition is false, so the thread finishes
                                // its current pass and exits.
                                stopMyService()
                                stopTime = 0;

                                runOnUiThread { // 执行GUI操作
                                    // 隐藏定时文本框
                                    stopTimeTextView.visibility = View.INVISIBLE;
                                    timerImageView.background = getDrawable(R.drawable.radius_button_bg_grey_25dp)
                                }
                            }
                        }

                        // 播放中：更新已播放时间和进度条
                        if (musicService != null && musicService!!.isPlaying) {
                            var lastDuration = musicService!!.lastDuration
                            // Clamps negative values so the elapsed-time text never shows a
                            // negative time.
                            if (lastDuration <= 0)
                               lastDuration = 0

                            runOnUiThread { // 执行GUI操作
                                timeTextView.text = msToTimeString(lastDuration)
                            }
                            // Read here, as close may clear musicService before the UI thread runs.
                            val progress = musicService!!.getProgress()
                            runOnUiThread { // 执行GUI操作
                                progressBar.progress = progress
                            }
                         }

                        // 播放结束：重置时间、进度条和播放按钮
                        if (musicService != null && !musicService!!.isPlaying && musicService!!.getPosition() == 0) {
                            runOnUiThread { // 执行GUI操作
                                timeTextView.text = msToTimeString(0)
                                progressBar.progress = 0
                                playImageView.setImageResource(R.drawable.play);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats a duration as minutes and seconds by treating the milliseconds as an epoch instant.
     * Example: 125000 ms gives "02:05".
     */
    private fun msToTimeString (ms: Int) : String {
        val dateFormat = SimpleDateFormat("mm:ss")  // 时间格式
        // 时长不受本地时区偏移影响
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateStr = dateFormat.format(ms)    // 时间转换
        return dateStr;
    }

    /**
     * Formats an absolute epoch time in the device's default time zone as a 12-hour clock without
     * AM or PM, so a 14:30 stop time shows as "02:30".
     */
    fun msToTimeStringLong (ms: Long) : String {
        val dateFormat = SimpleDateFormat("hh:mm")  // 时间格式
        val dateStr = dateFormat.format(ms)    // 时间转换
        return dateStr;
    }

    companion object {
        const val TAG = "ActivityWhiteNoise"
        /**
         * Used both as the local file name and as the remote object name, so a download lands
         * exactly where the play button looks.
         */
        const val FILE_NAME = "Nature's White Noise.mp3";
    }
}
