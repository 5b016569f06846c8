/*
 * Shows a map landing page with HTML directions for the festival and two image buttons: one opens
 * the illustrated map and the other opens MapDisplayActivity. onCreate sets the title from the
 * intent's "title" extra and checks the coarse location permission. Once the permission step ends,
 * whether the permission was granted earlier or just answered, AppState registers this activity as
 * listener and loads data. onAppDataLoad fills the web view, shows the first festival map as a
 * thumbnail or hides it, and wires both buttons. onStart re-registers the listener and starts the
 * DataSynchronizer service, and onStop unregisters it.
 */
package com.miretra.mea2.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MapLandingActivity extends ActionBarFragmentActivity implements
    AppData.AppDataListener, AppState.OnAppDataLoadedListener {
  private static final String TAG = MapLandingActivity.class.getCanonicalName();
  private static final int LOCATION_PERMISSIONS_REQUEST = 11;

  private AppState appState;
  /**
   * Loads the map thumbnail; it is created in onCreate, before any data load can use it.
   */
  private ImageLoader imageLoader = null;

  @Override
  public void onCreate(final Bundle savedInstance) {
    super.onCreate(savedInstance);

    imageLoader = new ImageLoader(this);
    appState = new AppState(this);
    setContentView(R.layout.activity_map_landing);

    // The title is read from these extras for both the Winterlude bar and the action bar.
    final Bundle b = getIntent().getExtras();

    if (getAppType() == Festival.AppType.WINTERLUDE) {
      initWinterludeNavigationBar();
      setAppTitleBarText(b.getString("title"));

    } else {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      setTitle(b.getString("title"));
    }

    requestPermissions();
  }

  private void requestPermissions() {
    // Without the permission the system dialog is shown; if it is already granted, data loads
    // right away.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSIONS_REQUEST);
    } else {
      onPermissionsRequestComplete();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case LOCATION_PERMISSIONS_REQUEST:
        // Data loads whatever the user answered, because grantResults is not examined.
        onPermissionsRequestComplete();
        break;
    }
  }

  private void onPermissionsRequestComplete() {
    appState.initLanguage();
    // Registers with addListener as well as passing itself to loadData; onStart adds it again and
    // onStop removes it.
    appState.addListener(this);

    appState.loadData(this);
  }

  private void initWinterludeNavigationBar() {
    findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
    findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

    initNavigationBar();
    hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
    showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
    showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (appState != null) {
      appState.initLanguage();
      appState.addListener(this);
    }

    // Update data
    final Intent serviceIntent = new Intent(getApplicationContext(), DataSynchronizer.class);
    // Starts the DataSynchronizer service on every start of the screen.
    startService(serviceIntent);
  }

  @Override
  public void onStop() {
    super.onStop();
    appState.removeListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean retValue = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        retValue = true;
        break;

      default:
    }

    if (!retValue) {
      retValue = super.onOptionsItemSelected(item);
    }

    return retValue;
  }

  @Override
  public void onAppDataChanged(DataUpdateResult result) {}

  @Override
  public void onAppDataLoad(final AppData appData) {
    super.onAppDataLoad(appData);

    final Festival festival = appData.getFestival();

    final WebView view = (WebView) findViewById(R.id.map_directions);
    // The directions HTML is decoded as UTF-8, loaded with a null base URL and no history URL.
    view.getSettings().setDefaultTextEncodingName("utf-8");
    view.loadDataWithBaseURL(null, festival.getDirections(), "text/html", "utf-8", null);

    final List<Image> maps = festival.getMaps();
    // Only the first map image is used; a null or empty list leaves mapImage null and hides the
    // button.
    final Image mapImage = (maps == null || maps.isEmpty()) ? null : maps.get(0);

    final ImageView imageView = (ImageView) findViewById(R.id.graphical_map_button);

    if (mapImage == null) {
      imageView.setVisibility(View.GONE);

    } else {
      // Requests a 200 by 200 resized version of the map for the thumbnail.
      imageLoader.loadInto(mapImage.getResizedURL(200, 200), imageView);

      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Each tap on the thumbnail counts one illustrated-map view before the activity opens.
          appState.getStats().getCounter(Counter.Type.MAP_IMAGE).increment();

          final Intent intent = new Intent(getApplicationContext(), IllustratedMapActivity.class);
          startActivityForResult(intent, LandingActivity.REQUEST_SHOW_ACTIVITY);
        }
      });
    }

    final ImageView button = (ImageView) findViewById(R.id.google_map_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        Intent i = new Intent(getApplicationContext(), MapDisplayActivity.class);
        // Forwards this screen's "ordering" extra, which MapDisplayActivity hands to its places
        // tab. No title is set, so that screen falls back to google_map_title.
        MapButtonConfig.Ordering ordering = (MapButtonConfig.Ordering) getIntent().getSerializableExtra("ordering");
        i.putExtra("ordering", ordering);

        startActivityForResult(i, LandingActivity.REQUEST_SHOW_ACTIVITY);
      }
    });
  }
}
