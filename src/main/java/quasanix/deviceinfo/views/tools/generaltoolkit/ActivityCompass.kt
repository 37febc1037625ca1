/*
 * Shows a compass: it listens to the accelerometer and magnetometer while the screen is resumed
 * and combines their latest readings into a rotation matrix and an azimuth. From these it updates
 * a direction label, a degree readout and a rotating compass image. The four float arrays are
 * shared state, filled by onSensorChanged and read by updateOrientationAngles on every event.
 * Listeners are registered in onResume and removed in onPause and onStop, so readings arrive only
 * while the activity is in the foreground.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.views.BaseActivity

/**
 * Compass
 */
class ActivityCompass : BaseActivity(), SensorEventListener {
    /**
     * Most recent accelerometer vector (x, y, z); it holds zeros until the first accelerometer
     * event.
     */
    private val accelerometerReading = FloatArray(3)
    /**
     * Most recent geomagnetic vector; it also holds zeros until the first magnetometer event.
     */
    private val magnetometerReading = FloatArray(3)
    /**
     * 3x3 rotation matrix, written by getRotationMatrix from the two readings.
     */
    private val rotationMatrix = FloatArray(9)
    /**
     * Azimuth, pitch and roll in radians, written by getOrientation; only index 0 is used.
     */
    private val orientationAngles = FloatArray(3)

    lateinit var compassImage: ImageView // view that shows compass
    lateinit var info: TextView // shows the direction the device is facing

    lateinit var degreesTextView: TextView // 显示角度
    lateinit var toolbar: Toolbar
    
    var mSensorManager: SensorManager? = null

    // record the compass picture angle turned
    var currentDegree: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compass)
        compassImage = findViewById(R.id.compassImage)
        info = findViewById(R.id.info)
        degreesTextView = findViewById(R.id.degrees)
        toolbar = findViewById(R.id.toolbar)

        toolbar.title = getString(R.string.t436) //设置标题
        setSupportActionBar(toolbar)
        
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager //获取传感器管理器

        // 工具栏监听
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        
        AdUtils.getInstance().showPopupAds(this)
    }

    override fun onResume() {
        super.onResume()
        // Get updates from the accelerometer and magnetometer at a constant rate.
        mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            mSensorManager!!.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
            )
        }
        // Each sensor is registered only if the device has one; without it, no events of that type
        // arrive and that reading stays at zero.
        mSensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
            mSensorManager!!.registerListener(
                    this,
                    magneticField,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    /**
     * One unregister call stops both sensors, so nothing is delivered while the activity is
     * paused.
     */
    override fun onPause() {
        mSensorManager?.unregisterListener(this)
        super.onPause()
    }

    override fun onStop() {
        mSensorManager?.unregisterListener(this)
        super.onStop()
    }

    /**
     * Each event refreshes only the array for its own sensor while the other keeps its last value,
     * so every update combines the newest reading of one sensor with the latest of the other.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
        }
        updateOrientationAngles()
    }

    fun updateOrientationAngles() {
        // The inclination matrix is passed as null because only the rotation is needed.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)
        SensorManager.getOrientation(rotationMatrix, orientationAngles) //z,x,y
        
        if (orientationAngles.size < 3) {
            return
        }
    
        // Azimuth in degrees from orientationAngles[0]
        val degree = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        // The azimuth runs from -180 to 180 degrees, with 0 meaning the device faces magnetic
        // north; the chain splits it into eight bands, so 45 falls in 5..85 and shows t438, while
        // -90 falls in -95..-85 and shows t443.
        if (degree >= -5 && degree < 5) {
            info.text = getString(R.string.t437)
        } else if (degree >= 5 && degree < 85) {
            info.text = getString(R.string.t438)
        } else if (degree >= 85 && degree <= 95) {
            info.text = getString(R.string.t439)
        } else if (degree >= 95 && degree < 175) {
            info.text = getString(R.string.t440)
        } else if (degree >= 175 && degree <= 180 || degree >= -180 && degree < -175) {
            info.text = getString(R.string.t441)
        } else if (degree >= -175 && degree < -95) {
            info.text = getString(R.string.t442)
        } else if (degree >= -95 && degree < -85) {
            info.text = getString(R.string.t443)
        } else if (degree >= -85 && degree < -5) {
            info.text = getString(R.string.t444)
        }
        degreesTextView.text = degree.toString() + "\u00B0"
        // Create a rotation animation (reverse turn degree degrees)
        val ra = RotateAnimation(
                currentDegree,
                -degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        )

        // how long the animation will take place
        ra.duration = 200
        // set the animation after the end of the reservation status
        ra.fillAfter = true

        // The image turns opposite to the heading, from the previous angle to -degree around its
        // centre over 200 ms, and fillAfter keeps it at the final angle.
        compassImage.startAnimation(ra)
        // Saving the end angle makes the next animation start where this one stopped: a heading of
        // 30 ends at -30, and -30 becomes the next start.
        currentDegree = -degree
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Do something here if sensor accuracy changes.
    }


}
