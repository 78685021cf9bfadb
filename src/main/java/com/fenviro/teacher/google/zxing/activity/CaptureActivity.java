package com.fenviro.teacher.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.ShowUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描：摄像头预览，每一帧用ZXing解码，
 * 识别到第一个二维码后以RESULT_OK返回，文字放在"qr_scan_result"中
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String SCAN_RESULT = "qr_scan_result";

    private SurfaceView sv_preview;

    private Camera mCamera;

    private boolean hasSurface;

    // 已经识别出结果，不再解码
    private boolean isDecoded;

    private int previewWidth, previewHeight;

    private QRCodeReader mReader = new QRCodeReader();

    private Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture);

        sv_preview = (SurfaceView) findViewById(R.id.sv_preview);
        sv_preview.getHolder().addCallback(this);

        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        if (hasSurface) {
            startPreview(sv_preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(getDisplayOrientation());

            Camera.Parameters parameters = mCamera.getParameters();
            // 连续对焦，近处的二维码才能看清
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }

            // 预览数据默认是NV21格式，前width*height个字节是亮度
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;

            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            Dbg.error("CaptureActivity", e);
            closeCamera();
            ShowUtils.msgBox(this, "无法打开摄像头");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Dbg.error("CaptureActivity", e);
            }
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Dbg.error("CaptureActivity", e);
            }
            mCamera = null;
        }
    }

    // 后置摄像头的图像要按屏幕方向旋转后显示
    private int getDisplayOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (90 - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 预览帧回调，解码出二维码后返回结果
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isDecoded || data == null) {
            return;
        }
        String text = decode(data, previewWidth, previewHeight);
        if (text != null) {
            isDecoded = true;
            closeCamera();
            Intent intent = new Intent();
            intent.putExtra(SCAN_RESULT, text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private String decode(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = mReader.decode(bitmap, hints);
            return result.getText();
        } catch (ReaderException e) {
            // 这一帧中没有二维码
        } finally {
            mReader.reset();
        }
        return null;
    }
}
