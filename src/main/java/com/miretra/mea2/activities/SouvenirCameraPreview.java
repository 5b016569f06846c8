package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Preview;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageLoader;
import com.miretra.util.ShakeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/*
 * Camera preview, similar to Android's official camera app.
 */
public class SouvenirCameraPreview extends Activity
{
    /**
     * The Media of the frame that was selected when the photo was taken.
     * Null if there is no selection.
     */
    public static final String EXTRA_SELECTED_FRAME = "SouvenirCameraPreview.selectedFrame";

    /**
     * Specifies the rotation of the device when the photo was taken,
     * relative to the current display rotation.
     */
    public static final String EXTRA_DEVICE_ROTATION = "SouvenirCameraPreview.rotation";

    /**
     * Specifies whether the camera preview covers the frame optimally.
     */
    public static final String EXTRA_COVERS_OPTIMALLY = "SouvenirCameraPreview.coversOptimally";

    /**
     * Specifies the camera's orientation, as reported by Camera.CameraInfo.
     * This rotation does not change as the device itself gets rotated.
     */
    public static final String EXTRA_CAMERA_ROTATION = "SouvenirCameraPreview.cameraOrientation";

    /**
     * Specifies whether the current camera is front (Camera.CameraInfo.CAMERA_FACING_FRONT)
     * or back (Camera.CameraInfo.CAMERA_FACING_BACK).
     */
    public static final String EXTRA_CAMERA_FACING = "SouvenirCameraPreview.cameraFacing";

    /**
     * Specifies whether the photo has been taken using the shake action.
     */
    public static final String EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE = "SouvenirCameraPreview.actionShake";

    /** Index of the selected landscape frame, passed in and returned. */
    public static final String EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX = "currentLandscapeFrameIdx";

    /** Index of the selected portrait frame, passed in and returned. */
    public static final String EXTRA_CURRENT_PORTRAIT_FRAME_INDEX = "currentPortraitFrameIdx";

    /** Number the shake countdown starts from. */
    private static final int SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE = 3;

    private static final String TAG = "SouvenirCameraPreview";

    /**
     * Shows the current frame overlay.
     */
    private ImageView frameView;

    /**
     * Contains the camera viewfinder and the views overlayed on top of it.
     */
    private RelativeLayout cameraLayout;

    private Preview mPreview;

    private ImageView shutter;
    private ImageView cameraSwitch;

    /** Frame selected when the photo was taken. Null means no selection. */
    private Media resultFrame;

    /**
     * Device rotation in degrees as reported by the shake listener. It starts at 0, which is
     * landscape.
     */
    protected int lastRotation;

    private ShakeListener shakeListener;
    
    private MediaTag portraitMediaTag;

    /**
     * Id of the camera currently in use, in the range 0 to numberOfCameras - 1.
     */
    int cameraCurrentlyLocked;
    int numberOfCameras;

    /**
     * Default width and height of the camera frame overlay for the landscape mode.
     */
    public final static int DEFAULT_FRAME_WIDTH = 682;
    public final static int DEFAULT_FRAME_HEIGHT = 513;

    private AppState appState;

    /**
     * A list of Media objects, each of which represents a single framing overlay.
     * The active overlay is one of those which is currently visible to the user.
     * Only read values from it, do not write!
     */
    private List<Media> framesPortrait;
    private List<Media> framesLandscape;

    /** Uri which will contain the resulting photo */
    private Uri outputFileUri;

    private TextView shakeToPhotoCountdownView;
    private TextView shakeToPhotoMessageView;

    private boolean isShutterCountdownInProgress;
    private int currentCountdownValue;

    private Image imageLandscape;

    private int currentPortraitFrameIdx;
    private int currentLandscapeFrameIdx;

    private View framesNavigationButtonNext;

    private View framesNavigationButtonPrev;

    int cameraRotation;

    int cameraFacing;

    private MediaTag landscapeMediaTag;

	private DisplayFrameTask frameTask;

	private Image imagePortrait;

    /** Whether photos can be taken by shaking the device. */
    private boolean photoTakingShakeEnabled;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appState = new AppState(this);
        appState.refreshLocale();

        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The saving task reads this Uri with getPath, so it is treated as a file path.
        outputFileUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        setContentView(R.layout.activity_souvenir_camera_preview);
        
        
        // Determine if multiple cameras exist
        numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Read the info of the first camera
        try
        {
            // With no camera, reading id 0 throws. The count is logged for the crash report and
            // the exception is rethrown, so the activity fails here.
            Camera.getCameraInfo(0, cameraInfo);
        }
        catch (RuntimeException e)
        {
            // Log the camera count before rethrowing
            Crashlytics.log("Number of camers: " + numberOfCameras);
            throw e;
        }
        
        cameraCurrentlyLocked = 0;
        cameraRotation = cameraInfo.orientation;
        cameraFacing = cameraInfo.facing;

        // Prefer a back-facing camera among the remaining ones
        for (int i = 1; i < numberOfCameras; i++)
        {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                cameraCurrentlyLocked = i;
                cameraRotation = cameraInfo.orientation;
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
        
        mPreview = (Preview) findViewById(R.id.camera_preview);
        cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);

        // Add a listener to the takePhoto button 
        shutter = (ImageView) findViewById(R.id.camera_shutter);
        shutter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onShutterClicked(false);
            }
        });

        // Switch camera Image button - only visible if more than one camera exists
        cameraSwitch = (ImageView) findViewById(R.id.camera_switch);
        if (numberOfCameras > 1)
        {
            cameraSwitch.setVisibility(View.VISIBLE);
            cameraSwitch.bringToFront();
            cameraSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switchCamera();
                }
            });
        }
        else
            cameraSwitch.setVisibility(View.INVISIBLE);
        
        // This view shows the selected frame and rotates itself
        // to respect device rotation
        frameView = (ImageView) findViewById(R.id.camera_frame_outline);

        frameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
            	onLayoutComplete();
            }
        });
        
        try {
        	// Any failure while loading the festival data leaves shake capture disabled.
        	photoTakingShakeEnabled = appState.loadData().getFestival().featureEnabled(Festival.Feature.PHOTO_TAKING_SHAKE);
        } catch (Exception e) {
        	photoTakingShakeEnabled = false;
        }
        
        setFramesNavigationButtonHandlers();
        
        showShakeToTakePictureDialog();
    }
    
    
    @Override
    @SuppressLint("NewApi")
    protected void onStart() {
    	super.onStart();
    	
    	// Init language manually
        appState.initLanguage();
        
    	// dim the system bars
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	    frameView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
    }

    /**
     * Called when the screen layout has been completed and we can get the layout's size
     * for calculating the size of elements
     */
    private void onLayoutComplete() {
		// onGlobalLayout fires on every layout pass. Because shakeListener is assigned inside this
		// block, frame preparation and listener setup run only on the first pass.
		if (shakeListener == null) {
			// The layout has finished, no animation needed
	        // We can get the camera frame width and height
			
			// set the initial camera frame to be '0' - i.e. landscape mode
	        prepareFrames();
	        
	        // Automatically take photos when user performs the shake action.
	        shakeListener = new ShakeListener(this);
	        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

	            @Override
	            public void onShake() {
	            	startShutterCountdown();
	            }

	            @Override
	            @SuppressLint("NewApi") 
	            public void onRotationChange(int rotation) {
	            	onRotationChanged(rotation);
	            }

				@Override
				public void onFlick(int direction, float dx, float dy, float dz) {}

	        });
	        
	        try {
				if (shakeListener != null) {
					shakeListener.resume();
				}
			} catch (Exception e) {
				// Failures while resuming the shake listener are ignored
			}
		}
	}
    
    @SuppressLint("NewApi")
	private void onRotationChanged(int rotation) {
        lastRotation = rotation;
        
        int buttonRotation = 0;
        
		if (rotation == 0) {
			// device in landscape
			mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
			setLandscapeFramesNavigationButtonsVisibility();
		} else if (rotation == 180) {
			// upside landscape
			mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
			buttonRotation = 180;
			setLandscapeFramesNavigationButtonsVisibility();
		} else if (rotation == 90) {
			// portrait
			mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
			// The camera-switch icon is turned opposite to the device rotation: 90 gives 270 and
			// 270 gives 90.
			buttonRotation = 270;
			setPortraitFramesNavigationButtonsVisibility();
		} else if (rotation == 270) {
			// upside down portrait
			mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
			buttonRotation = 90;
			setPortraitFramesNavigationButtonsVisibility();
		}
		
		// View.setRotation exists only from API 11. Negating the device rotation keeps the
		// countdown and hint text upright.
		if (Build.VERSION.SDK_INT > 10) {
			TextView countdownView = getShakeToPhotoCountdownView();
			countdownView.setRotation(-rotation);

			TextView message = getShakeToPhotoMessageView();
			message.setRotation(-rotation);
		}
		Matrix matrix = new Matrix();
		int w = cameraSwitch.getWidth();
		int h = cameraSwitch.getHeight();
		// The icon's size is 0 before its first layout, so no centre pivot exists yet. The icon
		// rotation is skipped until it has been measured.
		if (w != 0 && h != 0) {
			matrix.postRotate(buttonRotation, w / 2, h / 2);
			cameraSwitch.setScaleType(ImageView.ScaleType.MATRIX);
			cameraSwitch.setImageMatrix(matrix);
			cameraSwitch.invalidate();
		}

		// show the new rotated frame
		if (frameTask == null) {
			frameTask = new DisplayFrameTask(rotation);
			frameTask.execute();
		} else if (frameTask.getRotation() != rotation) {
			frameTask.cancel(false);
			frameTask = new DisplayFrameTask(rotation);
			frameTask.execute();
		}
	}

	private void setFramesNavigationButtonHandlers() {
		getFramesNavigationButtonNext().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onFramesNavigationButtonNextClicked();
			}
		});
		
		getFramesNavigationButtonPrevious().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onFramesNavigationButtonPreviousClicked();
			}
		});
	}

	/** Rewind to previous frame */
	protected void onFramesNavigationButtonPreviousClicked()
	{
		// 0 and 180 count as landscape. Every other rotation uses the portrait list.
		if (lastRotation == 0 || lastRotation == 180)
		{
			if (framesLandscape != null && framesLandscape.size() > 1)
			{
				// Java's % keeps the sign of the dividend, so stepping back from index 0 with 3
				// frames gives -1 % 3 = -1; the next line adds the size to wrap it to 2.
				currentLandscapeFrameIdx = --currentLandscapeFrameIdx % framesLandscape.size();
				currentLandscapeFrameIdx = (currentLandscapeFrameIdx < 0) ?
						(framesLandscape.size() + currentLandscapeFrameIdx) :
						currentLandscapeFrameIdx;
				runFrameTask(lastRotation);
			}
		}
		else
		{
			if (framesPortrait != null && framesPortrait.size() > 1)
			{
				// Same wrap as the landscape list. With 4 portrait frames, index 0 becomes -1 and
				// then 3.
				currentPortraitFrameIdx = --currentPortraitFrameIdx % framesPortrait.size();
				currentPortraitFrameIdx = (currentPortraitFrameIdx < 0) ?
						(framesPortrait.size() + currentPortraitFrameIdx) :
						currentPortraitFrameIdx;
				runFrameTask(lastRotation);
			}
		}
	}

	/** advance to next frame */
	protected void onFramesNavigationButtonNextClicked()
	{
		if (lastRotation == 0 || lastRotation == 180)
		{
			if (framesLandscape != null && framesLandscape.size() > 1)
			{
				// Wraps past the end. With 3 frames, index 2 becomes 3 % 3 = 0.
				currentLandscapeFrameIdx = ++currentLandscapeFrameIdx % framesLandscape.size();
				currentLandscapeFrameIdx = (currentLandscapeFrameIdx < 0) ?
						(framesLandscape.size() + currentLandscapeFrameIdx) :
						currentLandscapeFrameIdx;
				runFrameTask(lastRotation);
			}
		}
		else
		{
			if (framesPortrait != null && framesPortrait.size() > 1)
			{
				currentPortraitFrameIdx = ++currentPortraitFrameIdx % framesPortrait.size();
				currentPortraitFrameIdx = (currentPortraitFrameIdx < 0) ?
						(framesPortrait.size() + currentPortraitFrameIdx) :
						currentPortraitFrameIdx;
				runFrameTask(lastRotation);
			}
		}
	}

	/**
	 * Unlike a rotation change, this always restarts the task, because the frame index has changed
	 * even when the rotation has not.
	 */
	private void runFrameTask(int rotation) {
		if (frameTask != null) {
			frameTask.cancel(false);
		}
		frameTask = new DisplayFrameTask(rotation);
		frameTask.execute();
	}

	/** Switch to the next available camera */
	private void switchCamera()
	{
		mPreview.stopPreviewAndFreeCamera();
		// Cycles through the camera ids. With 2 cameras, id 1 wraps to 0. This is only reachable
		// when more than one camera exists, because the switch listener is only attached in that
		// case.
		cameraCurrentlyLocked = ++cameraCurrentlyLocked % numberOfCameras;
		if (setCamera(cameraCurrentlyLocked)) 
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraCurrentlyLocked, info);
			cameraRotation = info.orientation;
			cameraFacing = info.facing;
		}
	}

	/** See if we can use the given camera */
	private boolean setCamera(int cameraId)
	{
		// open the camera
        boolean canOpenCamera = true;
        try
        {
            Camera camera = Camera.open(cameraId);
    		mPreview.setCamera(camera);
        }
        catch (Exception e)
        {
        	Toast.makeText(this, "Camera is busy or doesn't exist", Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            canOpenCamera = false;
        }
        return canOpenCamera;
	}

	// Displays "shake to take photo" dialog with a hint.
	private void showShakeToTakePictureDialog() {
		if (photoTakingShakeEnabled) {
			final TextView message = getShakeToPhotoMessageView();
			message.setVisibility(View.VISIBLE);
			message.bringToFront();

			// The hint stays visible for 4 seconds. The ticks do nothing.
			new CountDownTimer(4000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					message.setVisibility(View.GONE);
				}
			}.start();
		}
	}
    
	protected void startShutterCountdown() {
		// The flag stops repeated shakes from starting overlapping countdowns while one is
		// running.
		if (photoTakingShakeEnabled && !isShutterCountdownInProgress) {
			isShutterCountdownInProgress = true;
			currentCountdownValue = SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE;
			setShakePhotoTakeCountdownValue(currentCountdownValue);
			final Handler handler = new Handler();
			// 3 shows at once, 2 after 1.5 s, 1 after 3 s, and the photo is taken at 4.5 s.
			handler.postDelayed(new Runnable() {
				public void run() {
					currentCountdownValue--;
					if (currentCountdownValue > 0) {
						setShakePhotoTakeCountdownValue(currentCountdownValue);
						handler.postDelayed(this, 1500);
					} else {
						TextView view = getShakeToPhotoCountdownView();
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						// The flag is cleared before the capture starts. A capture still pending,
						// started by a shutter tap, leaves the shutter unclickable and is not repeated.
						isShutterCountdownInProgress = false;
						if (shutter.isClickable()) {
							onShutterClicked(true);
						}
					}
				}
			}, 1500);
		}
	}
	
	private void setShakePhotoTakeCountdownValue(int value) {
		TextView view = getShakeToPhotoCountdownView();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
			view.setText(Integer.toString(value));
		}
	}
    
	private TextView getShakeToPhotoCountdownView() {
		if (shakeToPhotoCountdownView == null) {
			shakeToPhotoCountdownView = (TextView) findViewById(R.id.shake_to_photo_countdown);
		}
		return shakeToPhotoCountdownView;
	}

	private TextView getShakeToPhotoMessageView() {
		if (shakeToPhotoMessageView == null) {
			shakeToPhotoMessageView = (TextView) findViewById(R.id.shake_to_photo_message);
		}
		return shakeToPhotoMessageView;
	}
    
	private void onShutterClicked(final boolean isShake)
	{
		// Blocks further taps while a capture is in progress.
		shutter.setClickable(false);
		shutter.setImageDrawable(getResources().getDrawable(R.drawable.shutter_open));
		shutter.invalidate();
		
		if (mPreview != null && mPreview.getCamera() != null)
			mPreview.getCamera().takePicture(null, null, new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] data, Camera camera)
				{
	                // The frame is recorded when the picture arrives, so the result matches the
	                // overlay visible at capture time.
	                setResultFrame();
					(isShake ? new SaveShakePhotoTask() : new SavePhotoTask()).execute(data);
				}
			});
	}
	
	/**
	 * Return the selected frame as photo result.
	 */
	private void setResultFrame()
	{
		// Uses the same landscape or portrait split as frame navigation. With no frames for the
		// current orientation, the result is null.
		if (lastRotation == 0 || lastRotation == 180) {
			if (framesLandscape != null && framesLandscape.size() != 0) {
				resultFrame = framesLandscape.get(currentLandscapeFrameIdx);
			} else {
				resultFrame = null;
			}
		} else {
			if (framesPortrait != null && framesPortrait.size() != 0) {
				resultFrame = framesPortrait.get(currentPortraitFrameIdx);
			} else {
				resultFrame = null;
			}
		}
	}
	
	private MediaTag getPortraitFrameMediaTag() {
		// Cached only when found. A null tag is looked up again on each call.
		if (portraitMediaTag == null) {
			portraitMediaTag = appState.loadData().getMediaTag("frame_portrait");
		}
		return portraitMediaTag;
	}
	
	private MediaTag getLandscapeFrameMediaTag() {
		if (landscapeMediaTag == null) {
			landscapeMediaTag = appState.loadData().getMediaTag("frame_landscape");
		}
		return landscapeMediaTag;
	}
	
	private void prepareFrames()
	{
		if (getPortraitFrameMediaTag() == null) {
			Log.w(TAG, "No portrait frame media tag. Using the default portrait frame instead");
		} else {
			framesPortrait = appState.loadData().findMedias(
					new Criteria<Media>() {
						@Override
						public boolean matches(Media candidate) {
							// The getter caches the tag, so each match does not reload it.
							return candidate.getTags().contains(SouvenirCameraPreview.this.getPortraitFrameMediaTag());
						}
					});
			
			if (framesPortrait == null || framesPortrait.isEmpty()) {
				Log.w(TAG, "No portrait frames were found. Using the default portrait frame instead");
			} else {
				// An index passed in that is beyond the list falls back to the first frame.
				currentPortraitFrameIdx = getIntent().getIntExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, 0);
				currentPortraitFrameIdx = (currentPortraitFrameIdx >= framesPortrait.size()) ?
						0 :
						currentPortraitFrameIdx;
			}
		}
		
		if (getLandscapeFrameMediaTag() == null) {
			Log.w(TAG, "No landscape frame media tag. Using the default landscape frame instead");
		} else {
			framesLandscape = appState.loadData().findMedias(
					new Criteria<Media>() {
						@Override
						public boolean matches(Media candidate) {
							return candidate.getTags().contains(SouvenirCameraPreview.this.getLandscapeFrameMediaTag());
						}
					});
			
			if (framesLandscape == null || framesLandscape.isEmpty()) {
				Log.w(TAG, "No landscape frame. Using the default landscape frame instead");
			} else {
				currentLandscapeFrameIdx = getIntent().getIntExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, 0);
				currentLandscapeFrameIdx = (currentLandscapeFrameIdx >= framesLandscape.size()) ?
						0 :
						currentLandscapeFrameIdx;
			}
		}
		
		// Pre-configure the camera with the optimal frame size
        mPreview.setOptimalWidth(getLandscapeFrameWidth());
        mPreview.setOptimalHeight(getLandscapeFrameHeight());
        
		// Starts in landscape because lastRotation is 0 until the shake listener reports a
		// rotation.
		frameTask = new DisplayFrameTask(0); // landscape by default
		frameTask.execute();
		
		// Landscape is assumed until the first rotation is reported.
		setLandscapeFramesNavigationButtonsVisibility();
	}
	
	private void setLandscapeFramesNavigationButtonsVisibility() {
		setFramesNavigationButtonsVisibility(framesLandscape != null && framesLandscape.size() > 1);
	}

	private void setPortraitFramesNavigationButtonsVisibility() {
		setFramesNavigationButtonsVisibility(framesPortrait != null && framesPortrait.size() > 1);
	}
	
	private void setFramesNavigationButtonsVisibility(boolean areVisible) {
		getFramesNavigationButtonNext().setVisibility(areVisible ? View.VISIBLE : View.INVISIBLE);
		getFramesNavigationButtonPrevious().setVisibility(areVisible ? View.VISIBLE : View.INVISIBLE);

	}
	
	private View getFramesNavigationButtonNext() {
		if (framesNavigationButtonNext == null) {
			framesNavigationButtonNext = findViewById(R.id.camera_next_frame_button);
		}
		return framesNavigationButtonNext;
	}

	private View getFramesNavigationButtonPrevious() {
		if (framesNavigationButtonPrev == null) {
			framesNavigationButtonPrev = findViewById(R.id.camera_prev_frame_button);
		}
		return framesNavigationButtonPrev;
	}

    private int getLandscapeFrameWidth() {
    	// getImageLandscape picks the best fit for the current frame index on each call, so the
    	// size follows the selected frame.
    	return (framesLandscape != null && !framesLandscape.isEmpty()) ? getImageLandscape().getWidth() : DEFAULT_FRAME_WIDTH;
	}

	private int getLandscapeFrameHeight() {
		return (framesLandscape != null && !framesLandscape.isEmpty()) ? getImageLandscape().getHeight() : DEFAULT_FRAME_HEIGHT;
	}

	private int getPortraitFrameWidth() {
    	// The portrait defaults swap the landscape constants: width 513, height 682.
    	return (framesPortrait != null && !framesPortrait.isEmpty()) ? getImagePortrait().getWidth() : DEFAULT_FRAME_HEIGHT;
	}

	private int getPortraitFrameHeight() {
		return (framesPortrait != null && !framesPortrait.isEmpty()) ? getImagePortrait().getHeight() : DEFAULT_FRAME_WIDTH;
	}
	
    private Image getImagePortrait() {
    	// Returns null when there are no portrait frames. Callers check the list before using the
    	// result.
    	if (framesPortrait != null && !framesPortrait.isEmpty()) {
            Display display = getWindowManager().getDefaultDisplay();
            imagePortrait = ImageLoader.findBestFit(framesPortrait.get(currentPortraitFrameIdx)
					.getImageList(), display.getWidth(), display.getHeight());
			return imagePortrait;
    	} else {
    		return null;
    	}
	}

	private Image getImageLandscape() {
    	if (framesLandscape != null && !framesLandscape.isEmpty()) {
            Display display = getWindowManager().getDefaultDisplay();
            imageLandscape = ImageLoader.findBestFit(framesLandscape.get(currentLandscapeFrameIdx)
					.getImageList(), display.getWidth(), display.getHeight());
			return imageLandscape;
    	} else {
    		return null;
    	}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause frees the camera, so it is reopened on every resume.
        setCamera(cameraCurrentlyLocked);
        
		try {
			if (shakeListener != null) {
				shakeListener.resume();
			}
		} catch (Exception e) {
			// Failures while resuming the shake listener are ignored
		}
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Frees the camera whenever the activity leaves the foreground.
        mPreview.stopPreviewAndFreeCamera();
        if (shakeListener != null) {
        	shakeListener.pause();
        }
    }

    /**
     * Task that saves the captured photo to the output Uri,
     * then returns the result Intent and finishes the activity.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String>
    {
        @Override
        protected String doInBackground(byte[]... jpeg)
        {
            // Any existing file at the output path is replaced. An IOException is logged, and
            // onPostExecute then gets null and returns RESULT_CANCELED.
            File photo = new File(outputFileUri.getPath());
            if (photo.exists()) {
                photo.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(photo.getPath()))
            {
                fos.write(jpeg[0]);
                return photo.getPath();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception in photoCallback", e);
                Crashlytics.logException(e);
            }
            return (null);
        }

        @Override
        protected void onPostExecute(String result)
        {
            Intent resultIntent = getResultIntent();
            resultIntent.putExtra(EXTRA_SELECTED_FRAME, resultFrame);
            resultIntent.putExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, currentPortraitFrameIdx);
            resultIntent.putExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx);
        	setResult(result != null ? RESULT_OK : RESULT_CANCELED, resultIntent);
        	finish();
        }
        
        protected Intent getResultIntent() {
        	// use getWindowManager() to get the real frame rotation at the moment of taking the photo
            int rotationConstant = getWindowManager().getDefaultDisplay().getRotation();
            int rotation = 0;
            if (rotationConstant == Surface.ROTATION_90) {
            	rotation = 90;
            } else if (rotationConstant == Surface.ROTATION_180) {
            	rotation = 180;
            } else if (rotationConstant == Surface.ROTATION_270) {
            	rotation = 270;
            }

            Intent intent = new Intent();
            // The shake listener's rotation minus the display rotation in degrees. For example,
            // 270 - 90 = 180. The result can be negative: 0 - 270 = -270.
            intent.putExtra(EXTRA_DEVICE_ROTATION, shakeListener.getRotation() - rotation);
            intent.putExtra(EXTRA_CAMERA_ROTATION, cameraRotation);
            intent.putExtra(EXTRA_CAMERA_FACING, cameraFacing);
            intent.putExtra(EXTRA_COVERS_OPTIMALLY, mPreview.isCoveredOptimally());
            // SaveShakePhotoTask overwrites this extra with true after calling this method.
            intent.putExtra(EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, false);
            return intent;
        }
    }
    
    class SaveShakePhotoTask extends SavePhotoTask {
        @Override
        protected void onPostExecute(String result)
        {
            Intent resultIntent = getResultIntent();
            resultIntent.putExtra(EXTRA_SELECTED_FRAME, resultFrame);
            resultIntent.putExtra(EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, true);
            resultIntent.putExtra(EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, currentPortraitFrameIdx);
            resultIntent.putExtra(EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx);
        	setResult(result != null ? RESULT_OK : RESULT_CANCELED, resultIntent);
        	finish();
        }
    	
    }

    class DisplayFrameTask extends AsyncTask<Void, Void, Void> {

		private int rotation;
		private Bitmap frameBitmap;

		public DisplayFrameTask(int rotation) {
			this.rotation = rotation;
			frameBitmap = null;
		}
		
		public int getRotation() {
			return rotation;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				ImageLoader imageLoader = new ImageLoader(SouvenirCameraPreview.this, false);
				Object semaphore = new Object();
				// A one-element array lets the loader callback clear the flag from inside the
				// anonymous class.
				final boolean[] wait = { false };
				if (rotation == 0 || rotation == 180) {
					// landscape mode: use the landscape frame image
					if (framesLandscape != null && !framesLandscape.isEmpty()) {
	                    wait[0] = true;
	                    imageLoader.load(getImageLandscape().getURL(), new ImageLoader.LoadListener() {
	                        public void onLoaded(URL url, Bitmap b) {
	                        	// landscape images should be displayed with no transformations
	                        	frameBitmap = b;
	                        	wait[0] = false;
								synchronized (semaphore) {
									semaphore.notifyAll();
								}
	                        }
	                    });
					} else {
						frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape_frame);
					}
				} else if (rotation == 90 || rotation == 270) {
	                // portrait mode: use the portrait frame image
					if (framesPortrait != null && !framesPortrait.isEmpty()) {
	                    wait[0] = true;
	                    imageLoader.load(getImagePortrait().getURL(), new ImageLoader.LoadListener() {
	                        public void onLoaded(URL url, Bitmap b) {
	                        	// A failed portrait load is only logged and leaves frameBitmap
	                        	// null. A null landscape bitmap is also passed through;
	                        	// onPostExecute skips null.
	                        	if (b == null) {
	                        		Crashlytics.log(Log.ERROR, TAG, "Failed to load frame image: " + url);
	                        	} else {
		                        	rotatePortraitFrame(b);
	                        	}
	                        	wait[0] = false;
								synchronized (semaphore) {
									semaphore.notifyAll();
								}
	                        }

	                    });
					} else {
						Bitmap bitmapNotRotated = BitmapFactory.decodeResource(getResources(),
							R.drawable.portrait_frame);
						rotatePortraitFrame(bitmapNotRotated);
					}
				}
				
				// A cancelled task drops its bitmap, so nothing is handed on for display.
				if (isCancelled()) {
					frameBitmap = null;
				}
				
				// The loop re-checks the flag after each wake-up or 30-second timeout. If the
				// loader finished before this point, the flag is already false and the task
				// returns at once.
				synchronized (semaphore) {
					while (wait[0]) {
						try {
							semaphore.wait(30 * 1000);
						} catch (InterruptedException e) {}
					}
				}
			}
			return null;
		}
		
		/**
		 * This method creates a rotated bitmap of an existing bitmap.
		 *
		 * It rotates the portrait frame image
		 * the 90 degrees clockwise and resizes it to fit the camera view.
		 */
		private void rotatePortraitFrame(Bitmap bitmapNotRotated) {
			if (bitmapNotRotated == null) {
				throw new IllegalArgumentException("bitmapNotRotated is null");
			}

			// rotate the frame image to match the camera preview orientation
			Matrix matrix = new Matrix();
			int srcWidth = getPortraitFrameWidth();
			int srcHeight = getPortraitFrameHeight();
			int destWidth = cameraLayout.getWidth();
			int destHeight = cameraLayout.getHeight();

			// Resize the image, but make sure we preserve the aspect ratio.
			matrix.setRectToRect(new RectF(0, 0, srcWidth, srcHeight),
					new RectF(0, 0, destHeight, destWidth),
					Matrix.ScaleToFit.CENTER);
			matrix.postRotate(90); // rotate 90 degrees

			try {
				// The crop uses the best-fit Image's declared size, not the bitmap's own size. If
				// the declared size exceeds the bitmap, this throws. In that case frameBitmap
				// stays null and the previous overlay remains.
				frameBitmap = Bitmap.createBitmap(bitmapNotRotated, 0, 0,
						srcWidth, srcHeight, matrix, true);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Failed to create a bitmap", e);
				Crashlytics.logException(e);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// With no bitmap, the overlay already on screen is left unchanged.
			if (frameBitmap != null) {
				frameView.setImageBitmap(frameBitmap);
				
				// map frame image to fit the whole layout (camera view)
				Matrix matrix = new Matrix();
				matrix.setRectToRect(new RectF(0, 0, frameBitmap.getWidth(), frameBitmap
						.getHeight()), new RectF(0, 0, cameraLayout.getWidth(),
						cameraLayout.getHeight()), Matrix.ScaleToFit.CENTER);
				// The portrait bitmap was already turned 90 degrees clockwise, so both 90 and 180
				// need an extra half turn about the layout centre. 0 and 270 are shown as they
				// are.
				if (rotation == 180 || rotation == 90) {
					// flip portrait and landscape orientation frames using the same code
					matrix.postRotate(180, cameraLayout.getWidth() / 2,
							cameraLayout.getHeight() / 2);
				}
				frameView.setImageMatrix(matrix);
				frameView.invalidate();
				// The view keeps its own reference to the bitmap; the task's reference is dropped.
				frameBitmap = null;
			}
		}

		@Override
		protected void onCancelled(Void result) {
			// Clears the bitmap of a cancelled task.
			frameBitmap = null;
		}
	}
}
