/*
 * Scans QR codes from the camera preview with ZXing and acts on the decoded content. onResume
 * opens the camera. If the surface already exists, preview and a DecodeThread start there;
 * otherwise surfaceCreated starts them. The DecodeThread starts a FocusThread that requests
 * autofocus every 1.5 s, and every 300 ms it asks for a single preview frame, which is decoded in
 * the camera callback. Address-book codes become the global card and open a contact screen. URIs
 * containing "qrcard.example/k/" trigger a background id lookup, and other URIs are opened with
 * ACTION_VIEW. handlingResult blocks a second result, and releaseCamera, called in onPause or when
 * a result is taken, stops both loops by clearing decoding and decodeThread.
 */
package com.welviren.kcode.qr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.contacts.ContactUtil;
import com.welviren.kcode.mycontacts.MyContactContactActivity;
import com.welviren.kcode.mycontacts.MyContactKylookContactActivity;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the surface callback in onResumeFromBackground, which is how preview start
 * is tied to surface creation.
 */
public class QRDecoderActivity extends KylookBaseActivity implements SurfaceHolder.Callback {

	private SurfaceHolder surfaceHolder;
	private QRCodeReader reader;

	private Camera camera;
	/**
	 * Serves as a generation token: each worker loop runs only while this field refers to its own
	 * thread. Setting it to null or to a new thread therefore makes old loops exit on their next
	 * check.
	 */
	private volatile Thread decodeThread = null;
	private volatile Thread focusThread = null;
	/**
	 * Volatile because these are written on the UI thread and polled by the worker loops.
	 */
	private volatile boolean decoding = false;
	private volatile boolean focusing = false;
	private boolean torchOn=false;
	/**
	 * Set when a result is taken so frames decoded before the camera is released are ignored. It
	 * is cleared again in onResume or after a failed lookup.
	 */
	private boolean handlingResult = false;
	private boolean surfaceReady = false;

	private SurfaceView surfaceView;
	ImageButton ledButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		setContentView(R.layout.qrdecoder);


		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

		reader = new QRCodeReader();

		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		Resources r = getResources();
		mainBar.addButton(r.getDrawable(R.drawable.btn_qr_camera), null);
		// Switching to the encoder finishes this activity, so the camera is released through
		// onPause.
		mainBar.addButton(r.getDrawable(R.drawable.btn_qr), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainBar.setSelectedButton(1);
				Intent intent = new Intent(getBaseContext(), QREncoderActivity.class);
				startActivity(intent);
				QRDecoderActivity.this.finish();
			}
		});
		mainBar.setSelectedButton(0);
		showBackButton();
		ledButton = (ImageButton) findViewById(R.id.btnLed);

		ledButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				try{
					// Toggles between torch and off. Without torch support it shows a toast, then
					// still falls through and sets the flash mode to off. torchOn is what the
					// autofocus callback uses to reapply the torch. Any camera error is swallowed.
					if(camera == null) return;
					Camera.Parameters parameters = camera.getParameters();
					String mode = parameters.getFlashMode();
					// Check if camera flash exists
					boolean hasFlash = false;
					if (parameters.getSupportedFlashModes() != null)
						for (String s:parameters.getSupportedFlashModes())
							if (s.equals(parameters.FLASH_MODE_TORCH))
							{
								hasFlash = true;
								break;
							}
					if (!hasFlash) {
						// device doesn't support flash
						Toast.makeText(getBaseContext(), getString(R.string.this_device_doesn_t_support_torch_mode),
								Toast.LENGTH_SHORT).show();
					}
					// Turn on the torch if it is off
					if (hasFlash && !mode.equals(parameters.FLASH_MODE_TORCH)) {
						parameters.setFlashMode(parameters.FLASH_MODE_TORCH);
						torchOn=true;					
					}
					else{
						// Turn off the flash otherwise
						parameters.setFlashMode(parameters.FLASH_MODE_OFF);
						torchOn=false;
					}
					camera.setParameters(parameters);
				}catch(Exception e){
				}

			}

		});
	}

	@Override
	public void onResume() {
		// Cleared before reopening so a new scan can be handled after returning from a result
		// screen.
		handlingResult = false;
		reopenCamera();


		super.onResume();
	}

	/**
	 * Opens the camera and, only when the surface already exists, starts the preview and the
	 * decode thread. Otherwise surfaceCreated starts them.
	 */
	private void reopenCamera() {
		onResumeFromBackground();
		if(surfaceReady && camera != null){			
			try{
				setCameraDisplayOrientation(this, camera);
				camera.setPreviewDisplay(surfaceHolder);
			}catch(IOException e){}
			camera.startPreview();
			decodeThread = new Thread(new DecodeThread());
			decodeThread.start();
		}
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void onResumeFromBackground() {
		try {
			camera = Camera.open();
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.this_device_hasn_t_camera),
					Toast.LENGTH_LONG).show();
			finish();
		}
		if (camera == null) {
			Toast.makeText(this, getString(R.string.this_device_hasn_t_camera),
					Toast.LENGTH_LONG).show();
			finish();
		}
		try{
			Camera.Parameters parms = camera.getParameters();
			// NV21 puts the luminance plane first, which is the layout PlanarYUVLuminanceSource
			// reads in the decode callback.
			parms.setPreviewFormat(ImageFormat.NV21);
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			// Target ratio 292/326 ≈ 0.896; see choosePreviewSize.
			Camera.Size size = choosePreviewSize(parms.getSupportedPreviewSizes(), 292, 326);
			parms.setPreviewSize(size.width, size.height);
			camera.setParameters(parms);
			// Print to LogCat
			Log.d("Preview Resolution", size.width + "*" + size.height);

			// Check if camera flash exists
			boolean hasFlash = false;
			if (parms.getSupportedFlashModes() != null)
				for (String s:parms.getSupportedFlashModes())
					if (s.equals(parms.FLASH_MODE_TORCH))
					{
						hasFlash = true;
						break;
					}
			// The torch button stays visible without a torch only when Constants.DEBUG is set.
			if (!hasFlash && !Constants.DEBUG) {
				// device doesn't support flash: hide the torch button
				ledButton.setVisibility(View.GONE);
			}			
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.setSizeFromLayout();

			// Ask to start the surface
			surfaceHolder.addCallback(this);		
		}catch(Exception e){

		}
	}

	/**
	 * Converts the display rotation to degrees and reads the orientation of the first back-facing
	 * camera, or camera id 1 if none reports back-facing. It then sets the matching display
	 * orientation. Example: a back camera with orientation 90 and ROTATION_0 gives (90 - 0 + 360)
	 * % 360 = 90. A front camera with orientation 270 at ROTATION_90 gives (270 + 90) % 360 = 0,
	 * then (360 - 0) % 360 = 0.
	 */
	public void setCameraDisplayOrientation(Activity activity,
			android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = 
				new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.CameraInfo infoAux = 
				new android.hardware.Camera.CameraInfo();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		// First back-facing camera, or camera 1 if there is none
		int cameraID=1;
		for (int i = 0; i<Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, infoAux);
			if (Camera.CameraInfo.CAMERA_FACING_BACK==infoAux.facing)
			{
				cameraID = i;
				break;
			}
		}
		android.hardware.Camera.getCameraInfo(cameraID, info);


		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * The order matters. The flash goes off while the camera is still open. decodeThread and
	 * decoding are cleared so the worker loops stop, and callbacks are removed before release. If
	 * any step throws, the catch still clears the loop flags and releases the camera.
	 */
	private void releaseCamera() {

		try{
			if (camera != null) {
				disableFlash();
				decodeThread = null;
				decoding = false;
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.setOneShotPreviewCallback(null);
				camera.autoFocus(null);
				camera.release();        // release the camera for other applications
				camera = null;
			}
		}catch(Exception e){
			decodeThread = null;
			decoding = false;
			if (camera != null)
				camera.release();
			camera = null;
		}		
	}

	//////////////////////////////////////////
	//Interface methods for surface Callback//
	//////////////////////////////////////////


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Reapplies orientation and restarts preview on size or format changes. With a released
		// camera the call throws and is only logged.
		try {
			setCameraDisplayOrientation(this, camera);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) 
		{
			Log.d("KCODE", e.getMessage());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		try
		{
			// The guard keeps a repeated surfaceCreated from starting a second decode thread;
			// surfaceDestroyed clears it.
			if (!surfaceReady)
			{
				surfaceReady = true;
				setCameraDisplayOrientation(this, camera);
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				decodeThread = new Thread(new DecodeThread());
				decodeThread.start();
			}
		}catch(Exception e){
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		surfaceReady = false;
		Log.d("KCODE IMPORTANTEEEEE", "pasamos por SurfaceDestroyed!");
	}

	/**
	 * Inner class that will manage auto-focus
	 *
	 */
	public final class FocusThread implements Runnable {
		/**
		 * The FocusThread is constructed inside DecodeThread.run, so this captures the decode
		 * thread that owns it. The focus loop then ends once that decode thread is replaced.
		 */
		private final Thread owner = Thread.currentThread();

		public FocusThread() {
			focusing = true;
		}

		public void run() {
			// Requests autofocus every 1.5 s until focusing is cleared, its decode thread is
			// replaced or the camera is gone.
			while (focusing && decodeThread == owner) {

				try {
					if(camera == null )	return;
					camera.autoFocus(new Camera.AutoFocusCallback() 
					{						
						@Override
						public void onAutoFocus(boolean success, Camera camera) 
						{
							// While the torch is wanted, its mode is set again after every focus
							// pass.
							if (torchOn)
							{
								try
								{
									Camera.Parameters p = camera.getParameters();
									p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									p.set("flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
									camera.setParameters(p);
								}catch(Exception e)
								{
									Log.i("KCODE - QR", "problem autofocusing.");
								}
							}		
						}
					});	
				} catch (Exception e)
				{
					
				}

				// autofocus-delay
				try {
					// An interrupt only cuts the wait short; the loop condition is checked again
					// either way.
					Thread.sleep(1500L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Inner class that will manage QRCODE decode
	 * 
	 *
	 */
	public final class DecodeThread implements Runnable {
		public DecodeThread() {
			decoding = true;
		}

		@Override
		public void run() {

			focusThread = new Thread(new FocusThread());
			focusThread.start();

			// Each pass requests exactly one frame, so a frame is decoded at most about every 300
			// ms. Frame requests that throw, for example after release, are ignored and the loop
			// re-checks its flags.
			while (decoding && decodeThread == Thread.currentThread()) {

				// decoding-delay
				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
				}

				try 
				{
					if (camera != null)
						camera.setOneShotPreviewCallback(new Camera.PreviewCallback() 
						{
							@Override
							public void onPreviewFrame(byte[] data, Camera camera) {
								if(camera == null)
									return;

								try {
									showRotatedFrame(data, camera);
									Camera.Size size = camera.getParameters().getPreviewSize();
									// Uses the whole frame without cropping or mirroring; the
									// frame size comes from the current preview size.
									PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,0, 0, size.width, size.height, false);
									BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
									com.google.zxing.Result qrCodeResult = null;
									try {
										// A frame with no readable code is logged and dropped; the
										// next pass requests a fresh frame.
										qrCodeResult = reader.decode(bitmap);
									} catch (NotFoundException e) {
										Log.i("KCODE - QR", "Not Found any QRCode");
									} catch (ChecksumException e) {
										Log.i("KCODE - QR", "QRCode checksum incorrect.");
									} catch (FormatException e) {
										Log.i("KCODE - QR", "Unknown QRCode format.");
									}

									if (qrCodeResult != null && camera != null) {
										ParsedResult result = ResultParser.parseResult(qrCodeResult);
										handleParsedResult(result);
									}
								} catch (Exception e) {
									Log.i("KCODE - QR", "problem decoding.");
								}
							}
						});	
				} catch (Exception e)
				{}
			}

			// Only the current generation stops focusing, so a stale decode thread ending late
			// does not halt the focus loop of its replacement.
			if (decodeThread == Thread.currentThread())
				focusing = false;
		}
	}

	/**
	 * Shows the preview frame rotated by 90 degrees (only on S5570 devices)
	 * 
	 * @param decodedBytes
	 * @param camera
	 */
	private void showRotatedFrame(byte[] decodedBytes, Camera camera) {
		// Runs only when the device model contains "S5570". The NV21 frame is compressed to JPEG
		// at quality 100, decoded, rotated 90 degrees and shown in the surfaceImage view.
		if (android.os.Build.MODEL.indexOf("S5570")==-1)
			return;
		Camera.Parameters parameters = camera.getParameters();
		int imageFormat = parameters.getPreviewFormat();
		if (imageFormat == ImageFormat.NV21) {
			Rect rect = new Rect(0, 0, parameters.getPreviewSize().width, parameters.getPreviewSize().height);
			int w = parameters.getPreviewSize().width;
			int h = parameters.getPreviewSize().height;
			YuvImage image = new YuvImage(decodedBytes, imageFormat, w, h, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			image.compressToJpeg(rect, 100, out);
			byte[] imageBytes = out.toByteArray();
			Bitmap bitmapPicture = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			Matrix rotater = new Matrix();
			rotater.postRotate(90);
			Bitmap res = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), rotater, true);
			ImageView surface = (ImageView) findViewById(R.id.surfaceImage);
			surface.setImageBitmap(res);   
		} 

	}


	/**
	 * Manage decoded data
	 * 
	 * @param result
	 */
	private void handleParsedResult(ParsedResult result) {
		if (result.getType() == ParsedResultType.ADDRESSBOOK) 
		{
			if (handlingResult) return;
			handlingResult = true;
			releaseCamera();
			Globals.mCard = ContactUtil.toLxCard((AddressBookParsedResult) result);
			String id = "";
			if (Globals.mCard.getNote()!=null && Globals.mCard.getNote().toLowerCase().indexOf("qrcard.example/k/")!=-1)
			{
				int pos = Globals.mCard.getNote().toLowerCase().indexOf("qrcard.example/k/") + "qrcard.example/k/".length();
				String aux = Globals.mCard.getNote().toLowerCase().substring(pos);		
				for (int i=0; i<aux.length();i++)
				{
					char c = aux.charAt(i);
					if (c==' ' || c=='\n' || c=='\r' || c=='\t') break;
					else
						id+=aux.charAt(i);
				}
			}
			Globals.mCard.setKylookId(id);			
			Intent intent = new Intent(this, MyContactContactActivity.class);
			intent.putExtra("pos", -2);
			launchIntent(intent);			
		} else if (result.getType() == ParsedResultType.URI) 
		{
			if (handlingResult) return;
			releaseCamera();
			handlingResult = true;
			URIParsedResult uriResult = (URIParsedResult) result;
			Log.d("QR URI", uriResult.getURI());
			String url = uriResult.getURI();
			String kylookUrl = uriResult.getURI().toLowerCase();
			if (kylookUrl.indexOf("qrcard.example/k/")!=-1)
			{
				// The lowercase copy decides which suffix to strip, while the original casing of
				// url is kept. Example: ".../k/AB12.html" loses 5 characters and ".../k/AB12.htm"
				// loses 4, both giving ".../k/AB12".
				if(kylookUrl.endsWith(".htm"))
					url = url.substring(0, url.length()-4);
				openKylookPage(kylookUrl.endsWith(".html")? url.substring(0, url.length()-5): url);
			}else
				openUrl(url);
		} 
	}

	final void openUrl(String url) {
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	void launchIntent(Intent intent) {
		if (intent != null) {
			// A missing handler for the intent is caught and ignored.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			Log.d("KCODE", "Launching intent: " + intent + " with extras: " + intent.getExtras());
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {}
		}
	}

	/**
	 * Show the corresponding profile if it is found or open its web page
	 * else
	 * 
	 * @param url
	 */
	private void openKylookPage(String url) 
	{
		// split drops trailing empty strings, so ".../k/AB12/" already ends in "AB12". The
		// fallback to the previous segment covers a last segment made only of spaces.
		String temp[] = url.split("/");
		String kcode = temp[temp.length-1];
		if (kcode.trim().equals("") && temp.length>1)
			kcode = temp[temp.length-2];
		try{
			new OpenKylookIdTask().execute(new String[]{kcode});
		}catch(Exception e){
			e.printStackTrace();
			handlingResult = false;
			// If the task cannot be started, the result flag is cleared and the camera is opened
			// again.
			onResumeFromBackground();
		}
	}



	/*
	 * Picks the supported preview size (at least 200px on its shorter side) whose
	 * aspect ratio is closest to width/height; falls back to the first size.
	 */
	private Camera.Size choosePreviewSize(List<Camera.Size> preSize, int width,int height)
	{
		// Sizes whose shorter side is under 200 px are skipped. Among the rest, the first size
		// with the smallest ratio difference wins, because the comparison is strict. Example with
		// target 0.896: 176x144 is skipped, 640x480 (1.333, diff 0.437) beats 1280x720 (1.778,
		// diff 0.882). If every size is skipped, the first listed size is returned. A null list
		// returns null.
		double targetRatio = (double) width / height;
		Camera.Size optimalSize = null;
		if (preSize == null) return null;
		double minDiff = Double.MAX_VALUE;

		for (Camera.Size size : preSize) {
			if (size.width<size.height? size.width<200:size.height<200) continue;
			double previewRatio = (double)size.width / size.height;
			if (Math.abs(previewRatio - targetRatio) < minDiff) {
				minDiff = Math.abs(previewRatio - targetRatio);
				optimalSize = size;
			}
		}

		if (optimalSize == null)
			optimalSize = preSize.get(0);
		return optimalSize;
	}

	/**
	 * Must be called with a non-null camera; releaseCamera checks this first.
	 */
	private void disableFlash() {      
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(p);
	} 

	/**
	 * Looks up the scanned id and opens the matching contact or its web page
	 */
	public class OpenKylookIdTask extends AsyncTask<String, Void, String> {

		String kylookId;
		ProgressDialog progressDialog;
		ArrayList<JsonUserResponse> users;

		/**
		 * Returns "" on a service error, "KO" when nothing matches and "OK" otherwise;
		 * onPostExecute branches on these three values.
		 */
		@Override
		protected String doInBackground(String... params) {
			kylookId = params[0];
			try{
				users = SoapServices.globalSearch(Globals.getUsername(getBaseContext()), kylookId.trim(), null, null, null, null, null, null);				
			}catch(Exception e){
				return "";
			}
			if (users == null || users.size()<1)
				return "KO";
			return "OK";
		}		

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			handlingResult = false;			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// On a connection error, scanning resumes by reopening the camera and starting preview
			// again when the surface exists.
			if (result.equals(""))
			{
				handlingResult = false;
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
				reopenCamera();
			}
			else
			{
				if (result.equals("KO"))
				{				
					// With no match, the public web page for the scanned id is opened instead.
					openUrl("http://www.qrcard.example/k/" + kylookId);
				}else{
					// Only the first match is used, and its id is stored uppercased on the global
					// card.
					JsonUserResponse user = users.get(0);
					Globals.mCard = user.toLxCard();
					Globals.mCard.setKylookId(kylookId.toUpperCase());
					Globals.jsonUser = user;

					Intent intent = new Intent(QRDecoderActivity.this, MyContactKylookContactActivity.class);
					intent.putExtra("pos", -2);
					startActivity(intent);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(QRDecoderActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

	}
}
