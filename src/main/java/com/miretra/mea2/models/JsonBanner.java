/*
 * Exposes a banner whose fields are read from its wrapped JSON object through the inherited
 * accessors when each getter is called. Sponsor and button ids in the JSON are resolved against
 * appData at call time, so results follow what appData holds then. Parse failures in those id
 * lists are logged and sent to Crashlytics, and the getter returns the list it had built rather
 * than throwing.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBanner extends AbstractJsonObject implements Banner {
  
  private static final String TAG = JsonBanner.class.getName();
  private static final String ID = "id";
  private static final String WEIGHT = "weight";
  private static final String DURATION = "duration";
  private static final String SPONSOR_IDS = "sponsorIds";
  private static final String BUTTON_IDS = "buttonIds";
  private static final String TARGET = "target";
  private static final String TITLE = "title";
  private static final String ACTION = "action";
  private static final String INTERNAL = "internal";
  private static final String IMAGES = "images";
  private static final String FOR_EVERYWHERE = "forEverywhere";
  private static final String FOR_HOMESCREEN = "forHomeScreen";
  private static final String STATUS = "status";
  private static final String BACKGROUND_COLOR = "backgroundColor";

  public JsonBanner(JSONObject json, AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong(ID);
  }

  @Override
  public long getWeight() {
    return getLong(WEIGHT);
  }

  @Override
  public long getDuration() {
    return getLong(DURATION);
  }

  @Override
  public List<Sponsor> getSponsors() {
    List<Sponsor> sponsorList = new ArrayList<Sponsor>();
    try {
      // A missing or non-array sponsorIds throws here, so the error is logged and an empty list
      // comes back; there is no presence check as in getButtons.
      JSONArray sponsorIds = json.getJSONArray(SPONSOR_IDS);
      if (sponsorIds.length() > 0) {
        int n = sponsorIds.length();
        for (int i = 0; i < n; i++) {
          int id = sponsorIds.getInt(i);
          // Ids that have no sponsor in appData are dropped, so the list can be shorter than
          // sponsorIds.
          Sponsor sponsor = appData.getSponsor(id);
          if (sponsor != null) {
            sponsorList.add(sponsor);
          }
        }
      }
    }
    catch (JSONException e) {
      Log.e(TAG, "Error Parsing sponsorIds from banner");
      Crashlytics.logException(e);
    }
    return sponsorList;
  }

  @Override
  public List<Button> getButtons() {
    List<Button> result = new ArrayList<Button>();
    try {
      if (JSONUtils.hasValidProperty(json, BUTTON_IDS)) {
        JSONArray buttonIds = json.getJSONArray(BUTTON_IDS);
        // Access all buttons and find them that matches buttonIds
        List<Button> buttons = appData.getButtons();
        // Each id scans the whole button list, so results follow the order of buttonIds, and an id
        // listed twice adds its button twice.
        for (int i = 0; i < buttonIds.length(); i++) {
          long id = buttonIds.getLong(i);
          for (int j = 0; j < buttons.size(); j++) {
            Button button = buttons.get(j);
            if (button != null && id == button.getId()) {
              result.add(button);
            }
          }
        }
      }
    }
    catch (Exception e) {
      // The catch covers any exception, so a failure partway returns only the buttons matched
      // before it.
      Log.e(TAG, "Error Parsing buttonIds from banner");
      Crashlytics.logException(e);
    }
    return result;
  }

  @Override
  public Target getTarget() {
    return Target.fromStringValue(getString(TARGET));
  }

  @Override
  public String getTitle() {
    return getString(TITLE);
  }

  @Override
  public String getAction() {
    return getString(ACTION);
  }

  @Override
  public boolean isInternal() {
    // Defaults to false when the key is absent.
    return getBoolean(INTERNAL, false);
  }

  @Override
  public List<Image> getImages() {
    List<Image> images = new ArrayList<Image>();
    // Each call builds new JsonImage wrappers that share this banner's appData.
    for (JSONObject jsonImg : getNonEmptyObjectIteratorProperty(IMAGES)) {
      images.add(new JsonImage(jsonImg, appData));
    }
    return images;
  }

  @Override
  public boolean isForEverywhere() {
    return getBoolean(FOR_EVERYWHERE);
  }

  @Override
  public boolean isForHomeScreen() {
    return getBoolean(FOR_HOMESCREEN);
  }

  @Override
  public long getStatus() {
    return getLong(STATUS);
  }

  @Override
  public Integer getBackgroundColor() {
    if (JSONUtils.hasValidProperty(this.json, BACKGROUND_COLOR)) {
      try {
        // The value is parsed as hexadecimal without a prefix, so "FF0000" gives 16711680, while
        // "#FF0000", or an eight-digit value such as "FFFF0000" that exceeds int range, throws
        // NumberFormatException and yields null.
        return Integer.valueOf(this.json.getString(BACKGROUND_COLOR), 16);
      }
      catch (JSONException e) {
        return null;
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }
}
