/*
 * Registers two fake cameras with Robolectric's CameraManager shadow, where only camera "1"
 * reports FLASH_INFO_AVAILABLE, then clicks the open and close buttons and reads the torch mode
 * recorded for that camera. Camera "0" has no flash, so switching its torch would not satisfy the
 * checks on "1".
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.flashtest.FlashTestActivity;

/** Flash test: the buttons turn the torch of the camera with a flash on and off (Robolectric's CameraManager). */
@RunWith(RobolectricTestRunner.class)
public class FlashTestActivityTest {

    @Test
    public void buttonsSwitchTheTorch() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowCameras = shadowOf(cameras);
        // Both cameras are added before buildActivity, so they exist when the activity runs.
        shadowCameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowCameras.addCamera("1", withFlash);

        FlashTestActivity activity = Robolectric.buildActivity(FlashTestActivity.class).setup().get();
        activity.findViewById(R.id.open).performClick();
        // getTorchMode reports the last mode the activity passed to setTorchMode for id "1".
        assertTrue(shadowCameras.getTorchMode("1"));
        activity.findViewById(R.id.close).performClick();
        assertFalse(shadowCameras.getTorchMode("1"));
    }
}
