// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

/** Lists android.hardware.Camera's cameras; a capturer records the format it captures in. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // Names are plain "Camera i", which index() relies on; the library's names add facing
            // and orientation.
            names[i] = "Camera " + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(index(deviceName));
    }

    private static int index(String deviceName) {
        return Integer.parseInt(deviceName.substring("Camera ".length()));
    }

    static class Capturer implements CameraVideoCapturer {
        final int cameraId;
        Camera camera = null;
        int width;
        int height;
        int framerate;

        Capturer(int cameraId) {
            this.cameraId = cameraId;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            camera = Camera.open(cameraId);
        }

        @Override
        public void stopCapture() {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }
    }
}
