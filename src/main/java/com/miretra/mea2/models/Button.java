/*
 * Declares a configurable app button: its title, icon, weight, position, target platforms,
 * visibility rules and the function it performs, with one typed configuration getter per kind of
 * function. Nested enums map the lower-case string keys used in the data to constants. Each parse
 * method compares case-insensitively and returns null for null or unrecognised input, so callers
 * must handle null.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.configurations.AlertsButtonConfig;
import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.MoreButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public interface Button {
	
	/**
	 * The SerializedName values equal each constant's jsonKey, so Gson deserialisation and parse
	 * accept the same strings.
	 */
	enum DisplayTo {
		@SerializedName("authed")
		AUTHED("authed"),
		@SerializedName("guest")
		GUEST("guest"),
		@SerializedName("everyone")
		EVERYONE("everyone");
		
		private String jsonKey;

		private DisplayTo(final String jsonKey) {
			this.jsonKey = jsonKey;
		}
		
		public String getJsonKey() {
			return jsonKey;
		}
		
		public static DisplayTo parse(final String jsonKey) {
			if (null != jsonKey) {
				for (DisplayTo to : DisplayTo.values()) {
					if (jsonKey.equalsIgnoreCase(to.jsonKey)) {
						return to;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Only "any" and "all" are recognised; parse returns null for anything else, including null.
	 */
	enum AuthUserTagStrategy {
        ANY("any"),
        ALL("all");

        private String jsonKey;

        AuthUserTagStrategy(final String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }

        public static AuthUserTagStrategy parse(final String jsonKey) {
            if (null != jsonKey) {
                for (AuthUserTagStrategy to : AuthUserTagStrategy.values()) {
                    if (jsonKey.equalsIgnoreCase(to.jsonKey)) {
                        return to;
                    }
                }
            }
            return null;
        }
    }

	/**
	 * Unlike Banner.Target, this set has no catch-all constant and uses "webapp" and "apple" as
	 * keys.
	 */
	public enum Target {
		ANDROID("android"), WEBAPP("webapp"), BLACKBERRY("blackberry"), APPLE("apple");
		
		private String target;

		private Target(final String target) {
			this.target = target;
		}

		public String getTarget() {
			return target;
		}

		public static Target parse(final String value) {
			if (null != value) {
				for (Target target : Target.values()) {
					if (value.equalsIgnoreCase(target.target)) {
						return target;
					}
				}
			}
			return null;
		}
	}

	/**
	 * SETTINGS is a placement value alongside TOP, MIDDLE and BOTTOM, and all four are parsed from
	 * their lower-case names.
	 */
	public enum Position {
		TOP("top"), MIDDLE("middle"), BOTTOM("bottom"), SETTINGS("settings");
		
		private String position;

		private Position(final String position) {
			this.position = position;
		}

		public String getPosition() {
			return position;
		}

		public static Position parse(final String positionValue) {
			if (null != positionValue) {
				for (Position position : Position.values()) {
					if (positionValue.equalsIgnoreCase(position.position)) {
						return position;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Keys are hyphenated where the constant has an underscore, for example "page-list" gives
	 * PAGE_LIST and "qr-scanner" gives QR_SCANNER. CHILD_SELECTION is keyed by "children", so a
	 * key cannot be derived from the constant name.
	 */
	enum Function {
		CALENDAR("calendar"),
		PAGE("page"),
		PAGE_LIST("page-list"),
		NEWS("news"),
		SOUVENIR_CAM("souvenir-cam"),
		MAP("map"),
		LINK("link"),
		ADMISSION("admission"),
		SPONSORS("sponsors"),
		SPONSOR("sponsor"),
		INFO("info"),
		CHECKIN("checkin"),
		WHAM_CITY_LIGHTS("wham-city-lights"),
		ARTEZ("artez"),
		MORE("more"),
		REFRESH("refresh"),
		SETTINGS("settings"),
		TRACKER("tracker"),
		CHILD_SELECTION("children"),
		ALERTS("alerts"),
		SLIDESHOW("slideshow"),
		RSS("rss"),
		LOGIN("login"),
		LOGOUT("logout"),
		QR_SCANNER("qr-scanner"),
		QUIZ("quiz"),
		FAVORITES_CALENDAR("favorites-calendar");

		private String function;

		private Function(final String function) {
			this.function = function;
		}
		
		public String getFunction() {
			return function;
		}
		
		public static Function fromFunctionName(final String functionName) {
			if (null != functionName) {
				for (Function function : Function.values()) {
					if (functionName.equalsIgnoreCase(function.function)) {
						return function;
					}
				}
			}
			return null;
		}
	}

	long getId();

	String getTitle();

	List<ButtonFilter> getFilters();

	Image getIcon();

	long getWeight();

	Position getPosition();

	Function getFunction();

	ButtonData getData();

	/**
	 * Targets come as a list, so a button can name several platforms at once.
	 */
	List<Target> getTargets();

	List<IDetailButton> getDetailButtons();

	AuthUserTagStrategy getAuthUserTagStrategy();

	String getAuthUserTagPrefix();

	DisplayTo getDisplayTo();

	String getAccessCode();

	String getFavoritesLabel();

	boolean isConnections();

	boolean isSearchable();

	boolean isDisplayFirstPhotoInline();

	PageButtonConfig getPageConfig();

	PageListButtonConfig getPageListConfig();

	ScannerButtonConfig getScannerConfig();

	ArtezButtonConfig getArtezConfig();

	MoreButtonConfig getMoreButtonConfig();

	MapButtonConfig getMapConfig();

	CalendarButtonConfig getCalendarConfig();

	LinkButtonConfig getLinkConfig();

	RssButtonConfig getRssConfig();

	AlertsButtonConfig getAlertsButtonConfig();

	QuizButtonConfig getQuizConfig();

    boolean isAndroidButton();

    boolean hasLandscapeSlideshow();
	
	/**
	 * Returns a background color for the header.
	 * 
	 * @return background color
	 */
	int getHeaderBackground();

}
