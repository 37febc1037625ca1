package quasanix.deviceinfo.utils;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * Torch switch through CameraManager.setTorchMode on the first camera that has a flash. The
 * singleton keeps the on/off state between the two buttons of the flash test.
 */
public class FlashUtils {

    private static final String TAG = "FlashUtils";
    private static FlashUtils instance;

    private boolean on;

    public static synchronized FlashUtils getInstance() {
        if (instance == null) {
            instance = new FlashUtils();
        }
        return instance;
    }

    /**
     * Turns the torch on when it is off and off when it is on.
     */
    public void switchFlash() {
        try {
            CameraManager cameraManager = (CameraManager) currentApplication().getSystemService(Context.CAMERA_SERVICE);
            String cameraId = flashCameraId(cameraManager);
            if (cameraId == null) {
                Log.w(TAG, "no camera with a flash");
                return;
            }
            cameraManager.setTorchMode(cameraId, !on);
            on = !on;
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "torch switch failed", e);
        }
    }

    private String flashCameraId(CameraManager cameraManager) throws CameraAccessException {
        for (String id : cameraManager.getCameraIdList()) {
            Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) {
                return id;
            }
        }
        return null;
    }

    /**
     * getInstance() takes no context, so the process's Application is looked up.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
