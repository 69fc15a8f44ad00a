/*
 * Shows a live camera2 preview on a TextureView. start() marks the helper started and opens the
 * camera at once if the texture exists; otherwise the texture listener opens it when the texture
 * arrives. openCamera picks a camera id and a preview size, and the device callback's onOpened
 * leads to startPreview, which sizes the texture buffer, sets the view transform and runs a
 * repeating preview request on a one-surface session. Camera callbacks run on a main-looper
 * Handler, and the open, preview and stop steps take the instance lock. release() is the last
 * call, because it drops the view that start() and openCamera need.
 */
package com.ELVILIA.aigxPractice.cameraView.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

/**
 * Shows a camera2 preview on a TextureView. The camera is opened as soon as the view's
 * SurfaceTexture is there, or when it becomes available, and only with the CAMERA permission.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /**
     * Bounds on the camera's output sizes: x limits the width and y the height, both inclusive.
     */
    private final Point maxPreviewSize;
    private final Point minPreviewSize;
    /**
     * The view's size in pixels, used for the aspect ratio in getBestSupportedSize and for
     * configureTransform.
     */
    private final Point previewViewSize;
    private final Context context;
    /**
     * A Surface.ROTATION_* value; only ROTATION_90 and ROTATION_270 change the transform.
     */
    private final int rotation;
    /**
     * All camera device and session callbacks are delivered through this handler on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CameraManager mCameraManager;
    private TextureView textureView;

    /**
     * May be null or not a known id; openCamera then falls back to the first listed camera.
     */
    private String mCameraId;
    /**
     * Whether the caller wants a preview; startPreview checks it so that a device opening after
     * stop() is closed straight away.
     */
    private boolean mStarted;
    /**
     * Null when the camera lists no SurfaceTexture sizes; startPreview then skips the buffer size
     * and the transform.
     */
    private Size mPreviewSize;
    /**
     * The device, session and surface are set only between a successful open and stop(), which
     * closes and clears them.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Surface mSurface;

    private CameraHelper(Builder builder) {
        maxPreviewSize = builder.maxPreviewSize;
        minPreviewSize = builder.minPreviewSize;
        previewViewSize = builder.previewViewSize;
        context = builder.context;
        rotation = builder.rotation;
        textureView = builder.previewDisplayView;
        mCameraId = builder.specificCameraId;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Registered at build time, so a texture that appears after start() can still trigger the
        // open.
        textureView.setSurfaceTextureListener(mTextureListener);
    }

    public synchronized void start() {
        // Returns without notice if already started or if the CAMERA permission is missing.
        if (mStarted || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mStarted = true;
        // If the texture is not there yet, onSurfaceTextureAvailable opens the camera later,
        // because mStarted is now true.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    public synchronized void stop() {
        // Cleared first, so a device still opening is closed by startPreview instead of being
        // kept.
        mStarted = false;
        // The session is closed before its device; each field is nulled, so a second call finds
        // nothing to close.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            Log.d(TAG, "stop: " + mCameraDevice.getId());
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Moves to the first camera that faces the other way (front or back) and starts it.
     */
    public synchronized void switchCamera() {
        try {
            String[] ids = mCameraManager.getCameraIdList();
            // With no current camera, for example a null id before the first open, facing is null
            // and the first camera reporting any facing is chosen.
            Integer facing = Arrays.asList(ids).contains(mCameraId) ? facingOf(mCameraId) : null;
            for (String id : ids) {
                // Example: back "0" and front "1" with the current id "0" gives facing BACK, so
                // "0" is skipped and "1" is chosen; if no camera differs, the id stays and the
                // same camera restarts.
                if (!Objects.equals(facingOf(id), facing)) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "switchCamera: ", e);
        }
        // Runs even if the lookup failed; stop() clears mStarted, so start() passes its first
        // check, but it still needs the permission.
        stop();
        start();
    }

    public synchronized void release() {
        stop();
        textureView.setSurfaceTextureListener(null);
        textureView = null;
    }

    private Integer facingOf(String id) throws CameraAccessException {
        // Null when the camera does not report a lens facing.
        return mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
    }

    private void openCamera() {
        try {
            String[] ids = mCameraManager.getCameraIdList();
            if (ids.length == 0) {
                Log.e(TAG, "openCamera: no camera");
                return;
            }
            if (!Arrays.asList(ids).contains(mCameraId)) {
                // A missing or stale id falls back to the first camera in the platform's list.
                mCameraId = ids[0];
            }
            StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(mCameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A null stream map becomes an empty array, which gives a null preview size.
            mPreviewSize = getBestSupportedSize(map == null ? new Size[0] : map.getOutputSizes(SurfaceTexture.class));
            Log.d(TAG, "openCamera: " + mCameraId + " " + mPreviewSize);
            // The result arrives on mDeviceStateCallback through mHandler; onOpened then starts
            // the preview.
            mCameraManager.openCamera(mCameraId, mDeviceStateCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera: ", e);
        }
    }

    /**
     * The size between the min and max preview sizes whose shape is closest to the view's, else
     * the first size.
     */
    private Size getBestSupportedSize(Size[] sizes) {
        // The long side over the short side, so the ratio is at least 1 whatever the view's
        // orientation; a 1080x1920 view gives about 1.778.
        float viewRatio = (float) Math.max(previewViewSize.x, previewViewSize.y)
                / Math.min(previewViewSize.x, previewViewSize.y);
        Size best = null;
        for (Size size : sizes) {
            if (size.getWidth() > maxPreviewSize.x || size.getHeight() > maxPreviewSize.y
                    || size.getWidth() < minPreviewSize.x || size.getHeight() < minPreviewSize.y) {
                continue;
            }
            // Strict "<" keeps the earlier size on a tie. Example for ratio 1.778: 1280x720
            // differs by about 0.001 and 640x480 by about 0.444, so 1280x720 wins.
            if (best == null || ratioDiff(size, viewRatio) < ratioDiff(best, viewRatio)) {
                best = size;
            }
        }
        // If no size fits the bounds, the first listed size is used; an empty list gives null.
        return best != null || sizes.length == 0 ? best : sizes[0];
    }

    private static float ratioDiff(Size size, float viewRatio) {
        // Compares the camera size's width over height with the view's long-over-short ratio.
        return Math.abs((float) size.getWidth() / size.getHeight() - viewRatio);
    }

    private synchronized void startPreview(CameraDevice camera) {
        if (!mStarted) {
            // stop() ran while the device was opening, so this device is not kept.
            camera.close();
            return;
        }
        // Stored before the session is requested, so onConfigured can tell whether this device is
        // still current.
        mCameraDevice = camera;
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (mPreviewSize != null) {
                texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                configureTransform();
            }
            // A new Surface for each preview; stop() releases it.
            mSurface = new Surface(texture);
            final CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mSurface);
            camera.createCaptureSession(Collections.singletonList(mSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    synchronized (CameraHelper.this) {
                        // A stop or a newer open since the request replaced mCameraDevice, so this
                        // session is not stored.
                        if (mCameraDevice != camera) {
                            return;
                        }
                        Log.d(TAG, "onConfigured: " + camera.getId());
                        mCaptureSession = session;
                        try {
                            // The capture callback is null, so there are no per-frame callbacks;
                            // frames go straight to the texture.
                            session.setRepeatingRequest(builder.build(), null, mHandler);
                        } catch (CameraAccessException e) {
                            Log.e(TAG, "onConfigured: ", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Only logged; the device stays open until stop().
                    Log.e(TAG, "onConfigureFailed: " + camera.getId());
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startPreview: ", e);
        }
    }

    /**
     * Turns the landscape camera frames to the display's rotation.
     */
    private void configureTransform() {
        // At ROTATION_0 and ROTATION_180 the view keeps its current transform.
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            return;
        }
        RectF viewRect = new RectF(0, 0, previewViewSize.x, previewViewSize.y);
        // Width and height are swapped, because the frames are shown turned a quarter turn.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Centers the buffer rectangle on the view's center, so the scale and rotation below pivot
        // on the same point.
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // The larger of the two ratios fills the view and crops the overflow. Example: a 1920x1080
        // view and a 1280x720 preview give 1080/720 = 1.5 and 1920/1280 = 1.5, so the scale is
        // 1.5.
        float scale = Math.max((float) previewViewSize.y / mPreviewSize.getHeight(),
                (float) previewViewSize.x / mPreviewSize.getWidth());
        matrix.postScale(scale, scale, centerX, centerY);
        // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90 degrees.
        matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        textureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "onOpened: " + camera.getId());
            startPreview(camera);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "onDisconnected: " + camera.getId());
            // stop() closes everything and clears mStarted, so the preview stays off until start()
            // is called again.
            stop();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "onError: " + camera.getId() + " " + error);
            stop();
        }
    };

    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            synchronized (CameraHelper.this) {
                // Opens only if start() has already been called and no device is open, which
                // covers start() coming before the texture.
                if (mStarted && mCameraDevice == null) {
                    openCamera();
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself. Because
            // stop() clears mStarted, a texture that comes back does not reopen the camera unless
            // start() is called again.
            stop();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * Nothing is checked. Context and view are required, since the constructor dereferences both;
     * the sizes must be set before a camera opens. The camera id is optional, and rotation
     * defaults to 0, which leaves the view's transform as it is.
     */
    public static final class Builder {
        private Point maxPreviewSize;
        private Point minPreviewSize;
        private String specificCameraId;
        private Context context;
        private TextureView previewDisplayView;
        private Point previewViewSize;
        private int rotation;

        public Builder maxPreviewSize(Point val) {
            maxPreviewSize = val;
            return this;
        }

        public Builder minPreviewSize(Point val) {
            minPreviewSize = val;
            return this;
        }

        public Builder specificCameraId(String val) {
            specificCameraId = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        public Builder previewViewSize(Point val) {
            previewViewSize = val;
            return this;
        }

        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }
}
