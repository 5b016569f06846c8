package com.miretra.mea2.models;

import android.content.Context;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Configuration of one festival app as exposed to the rest of the code; a festival can have a
 * parent and a list of child summaries.
 */
public interface Festival {

  /**
   * Marker value of -1 kept as a named constant so callers compare against it rather than a bare
   * literal.
   */
  public static long DEFAULT_CHILD_CLOSEST = -1L;

  public long getId();

  public String getTitle();

  public String getSubtitle();

  public String getShortTitle();

  public URL getURL();

  public String getPackage();

  public Festival.AppType getAppType();

  public String getDescription();

  public Theme getTheme();

  public String getAdmission();

  public Image getIcon();

  public String getTicketDescription();

  public List<Image> getLandingScreenBackgrounds();

  public long getLandingScreenBackgroundsHash();

  public List<Image> getSplashScreenBackgrounds();

  public List<Image> getMaps();

  public boolean isAndroidLaunchVideosOutside();

  /**
   * If false use splash screen.
   *
   * @return true/false
   */
  public boolean isActiveWelcomePageEnabled();

  public int getAppAutoselectTimeout();

  public URL getRssURL();

  /**
   * String identifying MEA's array artez properties.
   */
  public String getArtezEventId();

  /**
   * For Android sets where (top, bottom or none) to put the index number for sequentially paged pages.
   */
  public String getAndroidSequentialPageControlsPosition();

  public String getDirections();

  public String getTicketPhoneNumber();

  public URL getTicketURL();

  public long getDefaultChildApp();

  public String getChildSelectionHeading();

  public String getChildSelectionDescription();

  public String getTweetMessage();

  public String getFacebookShareMessage();

  public String getFacebookAppId();

  public URL getFacebookShareURL();

  public long getCheckinStationaryInterval();
  
  public long getCheckinMovingInterval();

  public long getCheckinLifetime();

  public String getCheckinNotCheckedIn();

  public String getCheckinAnonymousMessage();

  /**
   * @return image used to plot anonymous checkins
   */
  public Image getCheckinAnonymousMarker();

  /**
   * @return message describing state of Wham City Lights
   */
  public String getWhamCityLightsUnavailableMessageFrench();

  /**
   * @return message describing state of Wham City Lights
   */
  public String getWhamCityLightsUnavailableMessageEnglish();

  public String getCheckinFacebookShareMessage();
  
  public String getCheckinFacebookMessage();

  public URL getCheckinFacebookShareUrl();

  public String getCheckinUnavailable();

  public List<TimeRange> getCheckinTimeRanges();

  public Festival.AuthType getAuthType();

  public String getPassword();

  public String getPasswordAlertTitle();

  public String getAuthWelcomeMessage();

  public String getAuthLoginPreamble();

  public String getAuthLoginLabel();

  public String getAuthLogoutLabel();

  public String getAuthEmailLabel();

  public String getAuthUserNameLabel();

  public String getAuthPasswordLabel();

  public String getAuthUploadAvatarLabel();

  public String getAuthFacebookLabel();
  
  public String getAuthLinkedInLabel();
  
  public boolean featureEnabled(Feature feature);

  /**
   * Boxed Integer, so callers must allow for a null result.
   */
  public Integer getButtonTitleColour();

  public String[] getLanguages();

  public long getAuthPageTagId();

  public DateTimeZone getTimezone();

  public String getAlertCode();

  public String getAuthShowMeLabel();

  public String getAuthGuestLabel();

  public String getAuthEmailPendingVerificationMessage();

  public String getAuthFailureMessage();

  public String getAuthSelfChoiceMessage();

  public String getAuthSelfChoiceConfirmMessage();

  public boolean isAuthAskForEmail();

  public boolean isAuthSkip();

  public int getWelcomeAutoContinueSeconds();

  public boolean isCheckinEnabled();

  public boolean isSouvenirCamContestEnabled();

  public String getSouvenirCamContestDestinationEmail();

  public String getSouvenirCamContestEmailSubject();

  public String getSouvenirCamContestEmailBody();

  public String getSouvenirCamContestButtonText();

  public Date getWhamCityLightsStart();

  public Date getWhamCityLightsEnd();

  public Festival getParent();

  public List<Festival.Child> getChildren();

  /**
   * Will only select children layout if this delegate is matched, then just auto-launch default child App If one
   * specified.
   */
  public boolean isAlwaysChooseChildrenOnStartup();

  public boolean isAlwaysChooseDefaultChildApp();

  /**
   * Takes a Context, unlike the other getters, so it can only be called where an Android Context
   * is at hand.
   */
  public List<IFestivalPlacesCoordinates> getChildrenPlaces(Context con);

  public String getPhotoShareMessage();

  public List<LeaderboardItem> getLeaderboard();

  /**
   * 'optionalChatAuthByTrust': true,
   */
  public boolean isChatAuthByTrustEnabled();

  public String getSurveysAlertMessage();

  public String getSurveysAlertTitle();

  public URL getExternalMapURL();

  public String getSurveyFinishedHTMLPattern();

  /**
   * Each constant carries the string used for it in the configuration JSON, which is not always
   * its Java name.
   */
  public enum AuthType {
    NONE("none"), API("api"), INTERNAL("internal"), EXTERNAL("external");
    private String jsonKey;

    AuthType(String key) {
      this.jsonKey = key;
    }

    public String getJsonKey() {
      return jsonKey;
    }

    /**
     * Matches the JSON key ignoring case, so "API" and "api" both give API. A null or unknown key
     * returns null rather than throwing, so callers must check the result.
     */
    public static AuthType parse(String key) {
      if (key != null) {
        for (AuthType value : AuthType.values()) {
          if (key.equalsIgnoreCase(value.getJsonKey())) {
            return value;
          }
        }
      }
      return null;
    }
  }

  /**
   * Same key scheme as AuthType; only the two keys listed here are recognised.
   */
  public enum AppType {
    WINTERLUDE("winterlude"), CANADA_DAY("canada_day");
    private String jsonKey;

    AppType(String key) {
      this.jsonKey = key;
    }

    public String getJsonKey() {
      return jsonKey;
    }

    /**
     * Case-insensitive lookup; null or unrecognised keys give null.
     */
    public static AppType parse(String key) {
      if (key != null) {
        for (AppType value : AppType.values()) {
          if (key.equalsIgnoreCase(value.getJsonKey())) {
            return value;
          }
        }
      }
      return null;
    }
  }

  /**
   * Theme has no getJsonKey accessor; parse reads the private field directly, which the enum's own
   * code may do.
   */
  public enum Theme {
    BLACK("black"), WHITE("white"), GREY("grey"), WINTERLUDE("winterlude");
    
    private String jsonKey;

    Theme(String key) {
      this.jsonKey = key;
    }

    /**
     * Case-insensitive lookup; null or unknown theme names give null, not a default theme.
     */
    public static Theme parse(String key) {
      if (key != null) {
        for (Theme value : Theme.values()) {
          if (key.equalsIgnoreCase(value.jsonKey)) {
            return value;
          }
        }
      }
      return null;
    }
  }

  /**
   * Keys are hyphenated and some differ from the constant name, for example SLIDESHOW is
   * "slideshow-rotation". Look features up with parse, never with valueOf or name().
   */
  public static enum Feature {

    FAVORITE_PAGES("favorite-pages"),
    /**
     * If true, events can be favorited, otherwise only pages.
     */
    FAVORITE_EVENTS("favorite-events"),
    /**
     * If true, places can be favorited.
     */
    FAVORITE_PLACES("favorite-places"),
    /**
     * If true, allow user to add individual notes to favorited pages and events.
     */
    MOBILE_NOTES("mobile-notes"),
    /**
     * If true and if an image rotates on a page, it will slide from one image to the next.
     */
    SLIDESHOW("slideshow-rotation"),
    API_LOCKDOWN("api-lockdown"),
    /**
     * If true, enables shake-to-take-photo.
     */
    PHOTO_TAKING_SHAKE("photo-taking-shake"),
    CUSTOM_LANDING_IMAGE("custom-landing-image"),
    /**
     * If true, allow showing fullscreen button on landing image. Requires customLandingImage to be true.
     */
    CUSTOM_LANDING_IMAGE_W_FULLSCREEN("custom-landing-image-w-fullscreen"),
    /**
     * Use Google Maps for maps.
     */
    MAP_GOOGLE("map-google"),
    /**
     * Determine which mobile Apps to expose
     */
    MOBILE_IPHONE("mobile-iphone"),
    MOBILE_WEBSITE("mobile-website"),
    MOBILE_ANDROID("mobile-android"),
    MOBILE_BLACKBERRY("mobile-blackberry"),
    SHARING_FACEBOOK("sharing-facebook"),
    SHARING_TWITTER("sharing-twitter"),
    /**
     * This feature enables receiving geo-tagged notifications.
     */
    PUSH_LOCATION_FOR_NOTIFICATIONS("push-location-for-notifications"),
    QUIZ("quiz"),
    LANDSCAPE_LAYOUTS("landscape-layouts");

    private String jsonKey;

    Feature(String key) {
      this.jsonKey = key;
    }

    /**
     * Returns null for a null or unknown key, so a feature string the app does not know is dropped
     * silently.
     */
    public static Feature parse(String key) {
      if (key != null) {
        for (Feature value : Feature.values()) {
          if (key.equalsIgnoreCase(value.jsonKey)) {
            return value;
          }
        }
      }
      return null;
    }
  }

  public boolean shouldDisplayButtonLabels();

  /**
   * Lightweight summary of a child festival: id, title, background images and an averaged place
   * position.
   */
  public static interface Child {
    public String getTitle();

    public long getId();

    public List<Image> getLandingScreenBackgrounds();

    public List<Image> getSplashScreenBackgrounds();

    public double getAveragePlaceLatitude();

    public double getAveragePlaceLongitude();
  }

}
