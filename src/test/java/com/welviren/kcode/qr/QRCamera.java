package com.welviren.kcode.qr;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.kylook.R;
import com.welviren.kcode.AppRun;

/** The device's back camera as the QR reader sees it: preview frames showing what a test holds up to it. */
class QRCamera {

	/** The device has a back camera; call before the reader opens it. */
	static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The system creates the reader's preview surface; returns the camera the reader opened. */
	static Camera surfaceCreated(QRDecoderActivity decoder) {
		SurfaceView surface = (SurfaceView) decoder.findViewById(R.id.surfaceView);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		return ReflectionHelpers.getField(decoder, "camera");
	}

	/**
	 * Shows the camera a QR code of text (nothing for null) until the reader lets the camera go,
	 * or the time is up; true when the reader took it.
	 */
	static boolean show(final Camera camera, String text, long timeoutMillis) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		final byte[] frame = frameOf(text, size.width, size.height);
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (!shadowOf(camera).isReleased())
					shadowOf(camera).invokePreviewCallback(frame);
				return shadowOf(camera).isReleased();
			}
		}, timeoutMillis);
	}

	/** A preview frame (NV21) with a QR code of text in its middle, or nothing for null. */
	private static byte[] frameOf(String text, int width, int height) throws Exception {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 0xC0);
		if (text != null) {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			int side = Math.min(width, height) * 3 / 4;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
			int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					frame[(top + y) * width + left + x] = code.get(x, y) ? (byte) 0x10 : (byte) 0xF0;
		}
		return frame;
	}
}
