// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper): written for this project from its callers.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts CropImageActivity for a picture and reads its result back. The activity crops the
 * centre of the picture to the aspect ratio given (a square by default), shrinks it to fit the
 * requested size if one is given, and returns the file Uri of the cropped copy.
 */
public final class CropImage {

	/** Request code of the crop activity, as passed to onActivityResult. */
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

	static final String EXTRA_SOURCE_URI = "com.theartofdev.edmodo.cropper.SOURCE_URI";
	static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
	static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
	static final String EXTRA_REQUESTED_WIDTH = "com.theartofdev.edmodo.cropper.REQUESTED_WIDTH";
	static final String EXTRA_REQUESTED_HEIGHT = "com.theartofdev.edmodo.cropper.REQUESTED_HEIGHT";
	static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

	private CropImage() {
	}

	/** A builder for cropping the picture at uri. */
	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** The result in the data Intent of onActivityResult, or null when there is no data. */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null) {
			return null;
		}
		return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
	}

	public static final class ActivityBuilder {

		private final Uri source;
		private int aspectRatioX;
		private int aspectRatioY;
		private int requestedWidth;
		private int requestedHeight;

		ActivityBuilder(Uri source) {
			this.source = source;
		}

		/** Crops to aspectRatioX:aspectRatioY (both above 0). */
		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			if (aspectRatioX <= 0 || aspectRatioY <= 0) {
				throw new IllegalArgumentException("Aspect ratio must be above 0");
			}
			this.aspectRatioX = aspectRatioX;
			this.aspectRatioY = aspectRatioY;
			return this;
		}

		/** Shrinks the cropped picture to fit in width x height pixels (both above 0). */
		public ActivityBuilder setRequestedSize(int width, int height) {
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("Requested size must be above 0");
			}
			this.requestedWidth = width;
			this.requestedHeight = height;
			return this;
		}

		Intent getIntent(Context context) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE_URI, source);
			intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
			intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
			intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
			intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
			return intent;
		}

		/** Starts the crop activity for a result with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
		public void start(Activity activity) {
			activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {

		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		/** The file Uri of the cropped picture (null when nothing was cropped). */
		public Uri getUri() {
			return uri;
		}
	}
}
