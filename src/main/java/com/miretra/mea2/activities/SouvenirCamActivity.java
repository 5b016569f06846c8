/*
 * Lets the user take a photo in a separate camera preview screen, then lays a decorative frame
 * over it and shows, saves and shares the result. onCreate asks for camera and storage
 * permissions. Once they are granted, onPermissionsGranted builds the layout and starts the
 * preview for a result. onActivityResult reads the rotation, camera facing and chosen frame, then
 * runs an ImageOverlayAsyncTask that decodes, downsamples, rotates and mirrors the photo, centres
 * it on a frame-sized canvas, draws the frame over it, writes a JPEG and displays it. The share
 * and contest actions send that JPEG through savedImageUri, while the gallery action scans the
 * newest file in the output folder.
 */
package com.miretra.mea2.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.NavigationBarActivity.NavigationBarButton;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Festival.AppType;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.JsonMedia;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.IOUtils;
import com.miretra.util.IOUtils.MediaType;
import com.miretra.util.ImageLoader;
import com.miretra.util.ImageLoader.LoadListener;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Activity to manage the SouvenirCam and integrate it into the application
 */
public class SouvenirCamActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
MediaScannerConnectionClient, AppState.OnAppDataLoadedListener
{
	/** Request code used to launch the camera activity */
	private static final int SOUVENIR_CAM_RESULT = 0;
	/**
	 * Request code for the runtime permission dialog; onRequestPermissionsResult acts only on this
	 * value.
	 */
	private static final int PERMISSIONS_REQUEST = 11;

	private static final String TAG = SouvenirCamActivity.class.getCanonicalName();

	/** The preview/result view */
	private ImageView imageView = null;

	/** URI where the camera takes pictures */
	private Uri cameraImageUri = null;

	/**
	 * Frame chosen in the preview and returned as EXTRA_SELECTED_FRAME. When it is null, the
	 * overlay task draws the bundled frame for the orientation and uses the default frame size.
	 */
	private Media frameMedia;
	/**
	 * Set on the task's background thread by savePicture and reset to null when the write fails.
	 * Share and the contest email do nothing useful until it is non-null.
	 */
	private Uri savedImageUri = null;

	/**
	 * Frame positions reported by the preview and sent back by launchCameraActivity, so the
	 * preview reopens on the same frames.
	 */
	private int currentLandscapeFrameIdx;
	private int currentPortraitFrameIdx;
	/**
	 * Delay in milliseconds, as postDelayed expects, before a shake-taken picture gives way to the
	 * preview again; 3000 is three seconds.
	 */
	protected static final long SHAKE_PICTURE_DISPLAY_DELAY = 3000;

	/**
	 * Set by every menu item and navigation bar button, and read by the delayed runnable posted
	 * after a shake photo.
	 */
	private boolean autoReturnToPhotoPreviewCanceled;

	/**
	 * Exists only between saveLastTakenPhotoToGallery and onScanCompleted, which disconnects it
	 * and sets it back to null.
	 */
	private MediaScannerConnection mediaScanner;

	/** the path the mediaScanner scans */
	private String mediaScannerPath;

	private AppState appState;

	/** dialog displayed by the ImageOverlayAsyncTask when it is doing its work */

	private ProgressDialog dialog = null;
	/**
	 * Kept because onPermissionsGranted can run later from the permission callback, after
	 * onCreate's parameter has gone out of scope.
	 */
	private Bundle savedInstanceState;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Layout setup waits until permissions are known, so onCreate itself only stores state and
		// asks.
		this.savedInstanceState = savedInstanceState;
		appState = new AppState(this);

		// Request permissions: camera and store files
		requestPermissions();
	}

	/**
	 * Collects only the permissions not yet granted. If none are missing, setup continues at once;
	 * otherwise it resumes in onRequestPermissionsResult.
	 */
	private void requestPermissions() {
		List<String> deniedPermissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			deniedPermissions.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!deniedPermissions.isEmpty()) {
			String[] requestPermissionsArray = deniedPermissions.toArray(new String[0]);
			ActivityCompat.requestPermissions(this, requestPermissionsArray, PERMISSIONS_REQUEST);
		}
		else {
			onPermissionsGranted();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST: {

				// Any refusal finishes the activity, and so does an interrupted request, whose
				// grantResults array is empty.
				boolean allPermissionsGranted = grantResults.length > 0;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
						break;
					}
				}
				if (allPermissionsGranted) {
					onPermissionsGranted();

				} else {
					// Permission denied, exit
					Toast.makeText(this, R.string.camera_and_storage_permissions_required, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			}

		}
	}

	/**
	 * Builds the screen after permissions are granted. The title comes from the "title" extra when
	 * present, otherwise from the default string. WINTERLUDE apps get the custom navigation and
	 * title bars; other apps go fullscreen with an up button.
	 */
	private void onPermissionsGranted() {
		setContentView(R.layout.activity_souvenir);

		String title = getIntent().getStringExtra("title");
		if (title == null) {
			title = getString(R.string.souvenir_cam_title);
		}

		if (getAppType() == AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(title);
		}
		else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(title);
		}

		imageView = (ImageView) findViewById(R.id.framed_image);

		// The preview writes its capture to this URI, and the overlay task reads the same path
		// back, so both ends must share it.
		cameraImageUri = IOUtils.getOutputMediaFileUri(this, MediaType.IMAGE, true);
		// The camera starts here only on a fresh creation, not when the activity is re-created
		// with saved state.
		if (savedInstanceState == null) {
			launchCameraActivity();
		}
	}
	
	private void initWinterludeNavigationBar() {

		// Show navigation bar
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		initNavigationBar();

		hideNavbarButton(NavigationBarButton.Settings);
		showNavbarButton(NavigationBarButton.Search);
		showNavbarButton(NavigationBarButton.Home);

		View navbarButton = findViewById(R.id.navbar_button_camera_container);
		if (navbarButton != null) {
			navbarButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each navigation bar action cancels a pending automatic return to the preview
					// before doing its own work.
					autoReturnToPhotoPreviewCanceled = true;
					onButtonCameraClicked();
				}
			});
		}

		navbarButton = findViewById(R.id.navbar_button_gallery_container);
		if (navbarButton != null) {
			navbarButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					autoReturnToPhotoPreviewCanceled = true;
					onButtonGalleryClicked();
				}
			});
		}

		navbarButton = findViewById(R.id.navbar_button_share_container);
		if (navbarButton != null) {
			navbarButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					autoReturnToPhotoPreviewCanceled = true;
					onButtonShareClicked();
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = true;
		// Set before the switch, so every item cancels the automatic return, including items
		// passed on to the superclass.
		autoReturnToPhotoPreviewCanceled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.share:
			onButtonShareClicked();
			break;
		case R.id.open_gallery:
			onButtonGalleryClicked();
			break;
		case R.id.camera:
			onButtonCameraClicked();
			break;
		default:
			isConsumed = super.onOptionsItemSelected(item);
			break;

		}

		return isConsumed;
	}

	/**
	 * Shares the composed JPEG through a chooser. The festival's share message is attached as text
	 * only when one is set; with no saved image, a toast appears instead.
	 */
	private void onButtonShareClicked() {

		if (savedImageUri != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			String shareMessage = appState.loadData().getFestival().getPhotoShareMessage();
			if (shareMessage != null)
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			String chooserTitle = getString(R.string.dialog_share_photo);
			Intent chosenIntent = Intent.createChooser(shareIntent, chooserTitle);
			startActivity(chosenIntent);
			// Counted as soon as the chooser opens, whether or not the user finishes sharing.
			appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_OTHER).increment();
		}
		else {
			Toast.makeText(this, getString(R.string.message_error_photo_share), Toast.LENGTH_SHORT).show();
		}
	}

	private void onButtonGalleryClicked() {
		saveLastTakenPhotoToGallery();
	}

	private void onButtonCameraClicked() {

		launchCameraActivity();
	}

	/**
	 * Saves the last picture taken to the Android gallery
	 */
	private void saveLastTakenPhotoToGallery()
	{
		// Get the output folder
		dialog = ProgressDialog.show(SouvenirCamActivity.this, null, getString(R.string.dialog_processing_photo), true, false);
		// The progress dialog opens before any check, so each exit path must cancel it: the early
		// return, the empty folder, or onScanCompleted.
		File outputFolder = IOUtils.getOutputMediaFolder(this, false);
		//No path = no picture taken yet
		if( !outputFolder.exists() )
		{
			dialog.cancel();
			return;
		}

		// Scan the folder to trigger the "pictures are available" of android
		String[] pictures = outputFolder.list();
		//No pictures ? Nothing to do
		if( pictures == null || 0 == pictures.length )
		{
			dialog.cancel();
		}
		else
		{
			// The listing comes in no set order; the time-stamped names sort the last taken last.
			Arrays.sort(pictures);
			// Trigger the MediaScannerConnectionClient
			mediaScannerPath = outputFolder.getAbsolutePath() + "/" + pictures[pictures.length-1];
			// The activity is its own scanner client. connect leads to onMediaScannerConnected,
			// which starts the scan, and the scan ends in onScanCompleted.
			mediaScanner = new MediaScannerConnection(this, this);
			mediaScanner.connect();
		}
	}

	/**
	 * mediaScannerPath has already been set by saveLastTakenPhotoToGallery before connect was
	 * called.
	 */
	@Override
	public void onMediaScannerConnected()
	{
		// Scan the file
		mediaScanner.scanFile(mediaScannerPath, "image/jpeg");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

		// Called when the scan finishes. A null uri means the file was not indexed, so only the
		// dialog is closed.
		dialog.cancel();

		try {
			//If a pic has been scanned, open the android gallery
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// No application can handle gallery view
					Toast.makeText(this, R.string.message_gallery_error, Toast.LENGTH_SHORT)
					.show();
				}
			}
		} finally {
			// In a finally block, so the connection is released even if opening the viewer throws
			// something other than ActivityNotFoundException.
			mediaScanner.disconnect();
			mediaScanner = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_souvenir, menu);
		return true;
	}

	/**
	 * Any result other than RESULT_OK finishes this activity, so backing out of the camera also
	 * leaves this screen. Only the camera request code is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		appState.initLanguage();
		switch ( resultCode )
		{
		case RESULT_OK:
		{
			switch ( requestCode )
			{
			case SOUVENIR_CAM_RESULT:

				//Get the selected frame, if any (might be existing frame, new frame, no frame)
				if (intent != null) {
					frameMedia = intent.getParcelableExtra(SouvenirCameraPreview.EXTRA_SELECTED_FRAME);
				}

				/*
				 * Leave fullscreen mode
				 */
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				appState.loadData(this);

				// Fallbacks used when the preview omits an extra: device rotation 0, sensor
				// orientation 90 and the back camera.
				int rotation = intent.getIntExtra( SouvenirCameraPreview.EXTRA_DEVICE_ROTATION, 0 );
				int cameraSensorOrientation = intent.getIntExtra( SouvenirCameraPreview.EXTRA_CAMERA_ROTATION, 90 );
				int cameraFacing = intent.getIntExtra( SouvenirCameraPreview.EXTRA_CAMERA_FACING , Camera.CameraInfo.CAMERA_FACING_BACK );

				//Hide the image view in case there was a picture
				imageView.setVisibility(View.INVISIBLE);

				//And display a progress while the image composition begins
				dialog = ProgressDialog.show(SouvenirCamActivity.this, null, getString(R.string.dialog_processing_photo), true, false);

				// 1 means portrait and 2 means landscape. The task reads this code in
				// loadDefaultFrame, getFrameWidth and getFrameHeight.
				int frameOrientation;
				if (rotation == 0 || rotation == 180) {
					 // Portrait
					frameOrientation = 1;
				}
				else {
					// Landscape
					frameOrientation = 2;
				}

				/*
				 * Now apply the Frame/Shape
				 */
				// front camera is mirrored?
				if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// The front sensor's angle is taken the other way round: 270 becomes 90, and 0
					// stays 0.
					cameraSensorOrientation = (360 - cameraSensorOrientation) % 360;
				}
				// The total rotation applied to the photo. For example, device rotation 90 plus
				// back-sensor 90 gives 180, and 270 plus 90 wraps to 0.
				rotation = (rotation + cameraSensorOrientation) % 360;
				// Stored so the next launchCameraActivity reopens the preview on these frames.
				currentPortraitFrameIdx = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, 0);
				currentLandscapeFrameIdx = intent.getIntExtra(SouvenirCameraPreview.EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, 0);

				//ImageOverlayAsyncTask is a minimal asynchronous task that will scale the photo, apply the overlay, and display the result all in one
				if (intent.getBooleanExtra(
						SouvenirCameraPreview.EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE,
						false)) {
					// Clears the cancel flag so the delayed relaunch runs, unless a menu item or a
					// navigation bar button is chosen, or the activity finishes, within the delay.
					autoReturnToPhotoPreviewCanceled = false;
					// Subclass used for shake shots. It calls super first to close the dialog and
					// show the image, then also inserts the image into MediaStore and schedules
					// the return to the preview.
					new ImageOverlayAsyncTask(cameraImageUri.getPath(), frameOrientation, rotation, cameraFacing) {
						@Override
						protected void onPostExecute(Bitmap bmp) {
							super.onPostExecute(bmp);

							savePhotoToGallery(bmp);

							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									// Skips the relaunch if a user action set the cancel flag
									// during the delay or if the activity is finishing.
									if (!autoReturnToPhotoPreviewCanceled && !isFinishing()) {
										launchCameraActivity();
									}
								}
							}, SHAKE_PICTURE_DISPLAY_DELAY);
						}
					}.execute();
				}
				else {
					new ImageOverlayAsyncTask(cameraImageUri.getPath(), frameOrientation, rotation, cameraFacing).execute();
				}
				break;
			}
			break;
		}
		default:
			//In all other cases, get backward. In the case of the camera, if the user cancels the picture, then the camera activity should finish too
			finish();

		}
	}

	/**
	 * Adds the bitmap to the system MediaStore with fixed title and description strings. This is
	 * separate from the JPEG that savePicture writes to the output folder.
	 */
	protected void savePhotoToGallery(Bitmap bmp) {

		MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "shake_1",
				"Canal");

	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The listener is registered only between onStart and onStop, so data-loaded callbacks
		// reach this screen only while it is started.
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}
	
	/**
	 * Opens the SouvenirCam
	 */
	private void launchCameraActivity()
	{

		// Passes the shared capture URI and the current frame positions to the preview and waits
		// for its result in onActivityResult.
		final Intent intent = new Intent( this, SouvenirCameraPreview.class );
		intent.putExtra( MediaStore.EXTRA_OUTPUT, cameraImageUri );
		intent.putExtra( SouvenirCameraPreview.EXTRA_CURRENT_PORTRAIT_FRAME_INDEX, currentPortraitFrameIdx );
		intent.putExtra( SouvenirCameraPreview.EXTRA_CURRENT_LANDSCAPE_FRAME_INDEX, currentLandscapeFrameIdx );
		startActivityForResult( intent, SOUVENIR_CAM_RESULT );
	}

	/**
	 * Runs on each app-data load. It gives a JsonMedia frame its AppData, counts a PHOTO_ADD, and
	 * shows the contest button when the festival enables it.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		if (frameMedia != null && frameMedia instanceof JsonMedia) {
			((JsonMedia)frameMedia).setAppData(appData);
		}
		appState.getStats().getCounter(Counter.Type.PHOTO_ADD).increment();
		final Festival festival = appData.getFestival();

		if (festival.isSouvenirCamContestEnabled()) {
			Button souvenirContestButton = (Button) findViewById(R.id.button_souvenir_cam_contest);
			souvenirContestButton.setText(festival.getSouvenirCamContestButtonText());
			souvenirContestButton.setVisibility(View.VISIBLE);
			// The listener is set again on each load and reads the festival captured from that
			// load.
			souvenirContestButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking before a composed image has been saved does nothing.
					if (savedImageUri != null) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
								festival.getSouvenirCamContestDestinationEmail()
						});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, festival.getSouvenirCamContestEmailSubject());
						// The festival's body is HTML and is turned into styled text for the email
						// app.
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(festival.getSouvenirCamContestEmailBody()));
						emailIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
						emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						try {
							startActivity(emailIntent);
							appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_EMAIL).increment();
						}
						catch (ActivityNotFoundException ex) {
							Log.e(TAG, "Could not find an email app for photo contest");
							Crashlytics.logException(ex);
						}
					}
				}
			});
		}
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}

	/**
	 * Minimal asynchronous task to apply the frame/shape on the image
	 */
	private class ImageOverlayAsyncTask extends AsyncTask<Void, Void, Bitmap>
	{
		/**
		 * Filled by loadFrame, then recycled and set to null right after it is drawn.
		 */
		private Bitmap frame;
		private String path;
		private int frameOrientationType;
		private int rotation;
		/**
		 * Kept as a field so the anonymous Criteria objects below can read it.
		 */
		private MediaTag mediaTag;
		/**
		 * Best-fit image of frameMedia for the display size, worked out once for each task.
		 */
		private Image frameImage;
		private int cameraFacing;

		/**
		 * Minimal constructor
		 */
		public ImageOverlayAsyncTask(final String path, int frameOrientationType, int rotation, int cameraFacing)
		{
			this.path = path;
			this.frameOrientationType = frameOrientationType;
			this.rotation = rotation;
			this.cameraFacing = cameraFacing;
		}

		/**
		 * Runs off the UI thread: loads the transformed photo, centres it on a canvas the size of
		 * the frame, overlays the frame and saves the JPEG. It returns null only when the photo
		 * cannot be loaded.
		 */
		@Override
		protected Bitmap doInBackground(Void... args)
		{
			if (frameMedia == null) {
				Log.w(TAG, "Unable to find Frame");
			}

			// Scale camera photo image
			final Bitmap photo = loadCameraImage();
			if (photo == null) {
				return null;
			}
			// The canvas takes the frame's size, and the photo is centred on it. For example, a
			// 600x800 frame with a 600x450 photo gives left 0 and top 175.
			final Bitmap result = Bitmap.createBitmap( getFrameWidth(), getFrameHeight(), photo.getConfig() );
			final Canvas canvas = new Canvas( result );
			final int left = (getFrameWidth() - photo.getWidth()) / 2;
			final int top = (getFrameHeight() - photo.getHeight()) / 2;
			canvas.drawBitmap( photo, left, top, null );
			// Recycled once drawn, because only the canvas copy is needed from here on.
			photo.recycle();

			// Load frame image
			loadFrame();

			// Draw frame on canvas
			if ( frame != null )
			{
				// The identity matrix draws the frame at the origin at its own size, over the
				// photo.
				canvas.drawBitmap( frame, new Matrix(), null );
				frame.recycle();
				frame = null;
			}
			else {
				Log.e(TAG, "Unable to load frame image");
			}

			// Save image combined
			savePicture(result);

			// The same bitmap that was written to disk goes to onPostExecute for display.
			return result;
		}

		/**
		 * Picks the frame bitmap. With no chosen frame, no image URL, or a null download, it falls
		 * back to the bundled frame for the orientation.
		 */
		private void loadFrame() {
			if (frameMedia == null) {
				frame = loadDefaultFrame();
			}
			else {
				URL url = getFrameImage().getSafeURL();
				if (url == null) {
					Log.w(TAG, "Media does not have an associated image url");
					frame = loadDefaultFrame();
				}
				else {
					ImageLoader imageLoader = new ImageLoader(SouvenirCamActivity.this, false);
					imageLoader.load(url, new LoadListener() {

						@Override
						public void onLoaded(URL url, Bitmap bmp) {
							if (bmp != null) {
								frame = bmp;
							}
							else {
								frame = loadDefaultFrame();
							}
						}
					});
				}
			}
		}

		/**
		 * Returns null when no frame was chosen. Otherwise it caches the image from frameMedia's
		 * list that ImageLoader rates best for the display's width and height.
		 */
		private Image getFrameImage() {
			if (frameMedia == null) {
				return null;
			}
			if (frameImage == null) {
				Display display = getWindowManager().getDefaultDisplay();
				frameImage = ImageLoader.findBestFit(frameMedia.getImageList(), display.getWidth(), display.getHeight());
			}
			return frameImage;
		}

		/**
		 * Chooses the bundled portrait frame for code 1 and the landscape frame for any other
		 * code.
		 */
		private Bitmap loadDefaultFrame() {
			Bitmap defaultFrame;
			if( frameOrientationType == 1 )
			{
				defaultFrame = BitmapFactory.decodeResource( SouvenirCamActivity.this.getResources(), R.drawable.portrait_frame );
			}
			else
			{
				defaultFrame = BitmapFactory.decodeResource( SouvenirCamActivity.this.getResources(), R.drawable.landscape_frame );
			}
			return defaultFrame;
		}

		/**
		 * Decodes in two passes. The first reads only the bounds to choose a power-of-two sample
		 * size; the second decodes at that size, and the result is scaled, rotated and mirrored in
		 * a single createBitmap. Any exception is logged and yields null.
		 */
		private Bitmap loadCameraImage() {
			try {

				// Load the file size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream stream = new FileInputStream( path );
				BitmapFactory.decodeStream( stream, null, options );
				stream.close();

				// Compute sample size
				int sampleSize = 1;
				int readWidth = options.outWidth;
				int readHeight = options.outHeight;

				// Retrieve the frame size
				int suggestedSize = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				// Fallback targets of 682x513. The tag lookups only check that a tagged frame
				// exists; the sizes are read from getFrameImage, so only when a frame was chosen.
				int maxFrameHeight = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
				if( frameOrientationType == 1 )
				{
					mediaTag = appState.loadData().getMediaTag("frame_portrait");
					if (mediaTag != null) {
						Media taggedFrame = appState.loadData().findMedia(new Criteria<Media>() {

							@Override
							public boolean matches(Media t) {
								return t.getTags().contains(mediaTag);
							}
						});
						if (taggedFrame != null && frameMedia != null) {
							Image image = getFrameImage();
							// A portrait frame's sizes go in swapped, so the target box is
							// landscape-shaped until the portrait-photo swap below restores it.
							suggestedSize = image.getHeight();
							maxFrameHeight = image.getWidth();
						}
					}
				}
				else
				{
					mediaTag = appState.loadData().getMediaTag("frame_landscape");
					if (mediaTag != null) {
						Media taggedFrame = appState.loadData().findMedia(new Criteria<Media>() {

							@Override
							public boolean matches(Media t) {
								return t.getTags().contains(mediaTag);
							}
						});
						if (taggedFrame != null && frameMedia != null) {
							Image image = getFrameImage();
							suggestedSize = image.getWidth();
							maxFrameHeight = image.getHeight();
						}
					}
				}

				// Invert if portrait
				if ( readHeight > readWidth )
				{
					// A photo taller than wide swaps the target box. For example, targets 800 by
					// 600 become 600 by 800 for a 3000x4000 photo.
					final int bck = suggestedSize;
					suggestedSize = maxFrameHeight;
					maxFrameHeight = bck;
				}

				// Both sides are halved and sampleSize doubled, then compared against the targets
				// times sampleSize times 2. With a 4000x3000 photo and a 600x450 target: 4000 >
				// 1200 gives sampleSize 2 and width 2000, then 2000 > 2400 fails and 1500 > 1800
				// fails, so decoding uses a sample size of 2.
				while(    (readWidth > suggestedSize * sampleSize * 2)
						|| (readHeight > maxFrameHeight * sampleSize * 2) )
				{
					sampleSize *= 2;
					readWidth /= 2;
					readHeight /= 2;
				}

				// Now read the image
				options.inJustDecodeBounds = false;
				// With inSampleSize set, outWidth and outHeight hold the reduced size after
				// decoding, and the matrix below uses those.
				options.inSampleSize = sampleSize;
				stream = new FileInputStream( path );

				final Bitmap photo = BitmapFactory.decodeStream( stream, null, options );
				stream.close();

				// Compute transform matrix to rotate/scale
				Matrix transform = new Matrix();
				// CENTER keeps the aspect ratio and fits the photo inside the target box.
				transform.setRectToRect( new RectF(0, 0, options.outWidth, options.outHeight),
						new RectF(0, 0, suggestedSize, maxFrameHeight), ScaleToFit.CENTER );

				if ( rotation != 0 )
				{
					// The rotation is applied after scaling. createBitmap with this matrix sizes
					// the output to the transformed bounds, so rotating about the origin still
					// gives a whole image.
					transform.postRotate( rotation );
				}
				
				if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					Matrix flipFrontCam = new Matrix();
					flipFrontCam.preScale(-1.0f, 1.0f);
					// preConcat applies the horizontal mirror first, in source coordinates, ahead
					// of the scale and rotation.
					transform.preConcat(flipFrontCam);
				}

				// Create final photo
				return Bitmap.createBitmap(photo, 0, 0, options.outWidth, options.outHeight, transform, true);
			}
			catch (Exception e) {
				// Any failure ends the task with no image. The image view stays hidden, and only
				// the dialog is closed.
				Log.e(TAG, "Unable to scale photo", e);
				Crashlytics.logException(e);
				return null;
			}
		}

		/**
		 * Runs on the background thread. It writes the composed image as a JPEG to a new output
		 * URI and clears savedImageUri when the write fails.
		 */
		private void savePicture(final Bitmap image) {
			// Now save the result to disk, in the standard folder
			FileOutputStream out = null;

			try
			{
				// A new URI is taken for each save, so earlier composed photos are kept beside the
				// new one.
				savedImageUri = IOUtils.getOutputMediaFileUri(SouvenirCamActivity.this, MediaType.IMAGE, false);
				final File sourceFile = new File( savedImageUri.getPath());
				out = new FileOutputStream(sourceFile);
				// Written as JPEG at the highest quality setting, 100. A failed write leaves nothing
				// to share or enter, as does an exception below.
				if (!image.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					savedImageUri = null;
				}
				// Flushed before the close in the finally block. An exception here still clears
				// the URI in the catch.
				out.flush();
			}
			catch(Exception e)
			{
				android.util.Log.e("SouvenirCamActivity", "Could not write image to disk", e);
				savedImageUri = null;
				Crashlytics.logException(e);
			}
			finally {
				// A failure to close is ignored, since the result of the write has already been
				// decided.
				if ( out != null )
				{
					try
					{
						out.close();
					}
					catch( IOException e )
					{}
				}
			}


		}

		/**
		 * Uses the default size when no frame was chosen or no network is available:
		 * DEFAULT_FRAME_WIDTH across for landscape and the two defaults swapped for portrait.
		 * Otherwise it uses the best-fit frame image's width.
		 */
		private int getFrameWidth() {
			int width;
			if (frameMedia == null || !NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
				if (frameOrientationType == 2) {
					width = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				}
				else {
					width = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
				}
			}
			else {
				width = getFrameImage().getWidth();
			}

			return width;
		}

		/**
		 * Mirror of getFrameWidth for the height, with the same offline and no-frame fallbacks.
		 */
		private int getFrameHeight() {
			int height;
			if (frameMedia == null || !NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
				if (frameOrientationType == 2) {
					height = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
				}
				else {
					height = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				}
			}
			else {
				height = getFrameImage().getHeight();
			}

			return height;
		}

		/**
		 * Runs on the UI thread and always closes the progress dialog. A null bitmap leaves the
		 * image view hidden, as onActivityResult left it.
		 */
		@Override
		protected void onPostExecute(Bitmap bmp) {
			dialog.cancel();
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
			}
		}

	}
}
