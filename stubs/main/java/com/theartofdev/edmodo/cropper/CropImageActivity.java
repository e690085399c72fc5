// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): written for this project from its callers.
package com.theartofdev.edmodo.cropper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Crops the picture given by CropImage.ActivityBuilder and shows the cropped picture with
 * cancel and OK buttons (android.R.id.button2 and button1). OK writes it as a JPEG into the
 * cache dir and returns RESULT_OK with its file Uri; cancel, back or a picture that can't be
 * read return RESULT_CANCELED. The views are built in code, with no app resources.
 */
public class CropImageActivity extends Activity {

	private static final String TAG = "CropImageActivity";
	/** Longest side of the decoded picture, to keep the bitmap's memory bounded. */
	private static final int MAX_DECODE_SIZE = 2048;

	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Uri source = (Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
		int aspectRatioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
		int aspectRatioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
		int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
		int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
		if (aspectRatioX <= 0 || aspectRatioY <= 0) {
			if (requestedWidth > 0 && requestedHeight > 0) {
				aspectRatioX = requestedWidth;
				aspectRatioY = requestedHeight;
			} else {
				// With neither a ratio nor a size given, this stub crops a centred square, and
				// with only a size it takes the size's ratio; the library instead leaves the crop
				// window free in shape.
				aspectRatioX = 1;
				aspectRatioY = 1;
			}
		}

		try {
			Bitmap picture = decode(source);
			// The crop is made at once from the centre, with no user input; the library instead
			// shows a crop window that the user moves and resizes before OK.
			cropped = crop(picture, aspectRatioX, aspectRatioY, requestedWidth, requestedHeight);
		} catch (IOException e) {
			Log.w(TAG, "Can't read " + source, e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Can't read " + source, e);
		}
		if (cropped == null) {
			// An unreadable picture ends with RESULT_CANCELED here; the library ends with its own
			// error result code instead.
			finish();
			return;
		}

		setContentView(buildContentView());
	}

	private View buildContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		ImageView preview = new ImageView(this);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		preview.setImageBitmap(cropped);
		root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	private void saveAndFinish() {
		File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					throw new IOException("JPEG compression failed");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Can't write " + file, e);
			file.delete();
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
		setResult(RESULT_OK, result);
		finish();
	}

	/** Decodes the picture at source, halving it while its longest side is above MAX_DECODE_SIZE. */
	private Bitmap decode(Uri source) throws IOException {
		if (source == null) {
			throw new IOException("No picture given");
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not a picture");
		}
		int sampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_DECODE_SIZE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = getContentResolver().openInputStream(source);
		try {
			Bitmap picture = BitmapFactory.decodeStream(in, null, options);
			if (picture == null) {
				throw new IOException("Not a picture");
			}
			return picture;
		} finally {
			in.close();
		}
	}

	/**
	 * Cuts the largest centred rectangle of aspectRatioX:aspectRatioY out of picture, then shrinks
	 * it to fit in requestedWidth x requestedHeight when these are above 0.
	 */
	static Bitmap crop(Bitmap picture, int aspectRatioX, int aspectRatioY, int requestedWidth, int requestedHeight) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int cropWidth;
		int cropHeight;
		if ((long) width * aspectRatioY >= (long) height * aspectRatioX) {
			cropHeight = height;
			cropWidth = (int) Math.max(1, (long) height * aspectRatioX / aspectRatioY);
		} else {
			cropWidth = width;
			cropHeight = (int) Math.max(1, (long) width * aspectRatioY / aspectRatioX);
		}
		Bitmap result = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		if (requestedWidth > 0 && requestedHeight > 0
				&& (cropWidth > requestedWidth || cropHeight > requestedHeight)) {
			float scale = Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight);
			int scaledWidth = Math.max(1, Math.round(cropWidth * scale));
			int scaledHeight = Math.max(1, Math.round(cropHeight * scale));
			result = Bitmap.createScaledBitmap(result, scaledWidth, scaledHeight, true);
		}
		return result;
	}
}
