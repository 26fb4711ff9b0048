/*
 * Scans a QR code from the live camera preview and returns its text to the caller. The camera
 * opens only once the preview surface exists: surfaceCreated and onResume both call openCamera,
 * which returns early when a camera is already held, and onPause and surfaceDestroyed both release
 * it. Each preview frame goes to decodeFrame, which reads the frame's luminance with a reader
 * limited to QR codes. The first successful decode closes the camera and finishes with RESULT_OK.
 */
package com.torrerex.hnem.electric.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torrerex.hnem.electric.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码：从相机预览帧（NV21）中识别二维码，识别出的文字放在 extra "result" 中以 RESULT_OK 返回。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * Non-null only between openCamera and closeCamera, which is what lets both methods be called
     * repeatedly without harm.
     */
    private Camera camera;
    /**
     * Read once when the camera opens; onPreviewFrame takes each frame's width and height from it.
     */
    private Camera.Size previewSize;
    private SurfaceHolder holder;
    /**
     * Set by the surface callbacks so onResume knows whether the preview display can be attached
     * yet.
     */
    private boolean hasSurface;
    /**
     * One reader serves every frame; decodeFrame resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setTitle("扫一扫");
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting the formats to QR codes means other barcode types are never reported.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            // Rotates only the on-screen preview by 90 degrees; the bytes passed to onPreviewFrame
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            // Releases whatever was acquired before the failure, so a later openCamera starts
            // again from null.
            closeCamera();
            ToastShow("无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no more frames reach decodeFrame once the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        decodeFrame(data, previewSize.width, previewSize.height);
    }

    /**
     * 识别一帧 NV21 预览图像；识别成功则返回结果并关闭页面
     */
    public boolean decodeFrame(byte[] nv21, int width, int height) {
        // The crop covers the whole frame, e.g. a 640x480 preview is read as all 640x480 luminance
        // bytes from the leading Y plane of the NV21 buffer.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Closing first stops further frames from arriving while the activity finishes.
            closeCamera();
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } catch (ReaderException e) {
            // No code was found in this frame; the camera stays open and the next frame is tried.
            return false;
        } finally {
            // Runs on both outcomes so state from this frame does not carry into the next
            // decodeWithState call.
            reader.reset();
        }
    }
}
