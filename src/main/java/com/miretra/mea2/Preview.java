package com.miretra.mea2;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The souvenir camera's viewfinder: shows the live preview of the camera it is given on a surface.
 * The preview size is the smallest one the camera offers that covers the frame laid over it (sizes
 * long side first, as the camera gives them), else the largest one; the surface keeps that size's
 * aspect ratio, centred, and fills the view.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

	private static final String TAG = "Preview";

	private final SurfaceView surfaceView;
	private boolean surfaceReady;
	private Camera camera;
	private Camera.Size previewSize;
	private int optimalWidth;
	private int optimalHeight;
	private boolean coveredOptimally;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
	}

	/** Shows the given (opened) camera's preview; the one shown before is freed. */
	public void setCamera(Camera camera) {
		if (this.camera != camera) {
			stopPreviewAndFreeCamera();
			this.camera = camera;
			if (camera != null) {
				choosePreviewSize();
				startPreview();
			}
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public void stopPreviewAndFreeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void setOptimalWidth(int width) {
		optimalWidth = width;
	}

	public void setOptimalHeight(int height) {
		optimalHeight = height;
	}

	/** The frame shown is now width x height (long side first): the preview size is chosen anew. */
	public void onOrientationChange(int width, int height) {
		if (width != optimalWidth || height != optimalHeight) {
			optimalWidth = width;
			optimalHeight = height;
			if (camera != null) {
				camera.stopPreview();
				choosePreviewSize();
				startPreview();
			}
		}
	}

	/** Whether the preview size covers the frame. */
	public boolean isCoveredOptimally() {
		return coveredOptimally;
	}

	private void choosePreviewSize() {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size covering = null;
		Camera.Size largest = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width >= optimalWidth && size.height >= optimalHeight
					&& (covering == null || size.width * size.height < covering.width * covering.height)) {
				covering = size;
			}
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		coveredOptimally = covering != null;
		previewSize = coveredOptimally ? covering : largest;
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
		}
		requestLayout();
	}

	private void startPreview() {
		if (camera != null && surfaceReady) {
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "Could not show the camera preview", e);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int childWidth = width;
		int childHeight = height;
		if (previewSize != null && width > 0 && height > 0) {
			// Scaled to cover the view; what lies outside it is cut off.
			float scale = Math.max((float) width / previewSize.width, (float) height / previewSize.height);
			childWidth = Math.round(previewSize.width * scale);
			childHeight = Math.round(previewSize.height * scale);
		}
		surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		int left = (width - childWidth) / 2;
		int top = (height - childHeight) / 2;
		surfaceView.layout(left, top, left + childWidth, top + childHeight);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
