/*
 * Holds the alerts button's display-channels option and carries it across Android parcels as one
 * Gson JSON string: writeToParcel writes it, and CREATOR rebuilds it through the parcel
 * constructor.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.models.configurations.AlertsButtonConfig;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GsonAlertsButtonConfig implements AlertsButtonConfig {

  @SerializedName("displayChannels")
  private AlertsButtonConfig.DisplayChannelsOption displayChannels;

  /**
   * Reads back the single string that writeToParcel wrote, parses it into a throwaway instance and
   * copies its one field, so the two must stay in step.
   */
  protected GsonAlertsButtonConfig(Parcel in) {
    GsonAlertsButtonConfig tmp = new Gson().fromJson(in.readString(), GsonAlertsButtonConfig.class);
    displayChannels = tmp.getDisplayChannelsOption();
  }

  public static final Parcelable.Creator<GsonAlertsButtonConfig> CREATOR = new Parcelable.Creator<GsonAlertsButtonConfig>() {
    @Override
    public GsonAlertsButtonConfig createFromParcel(Parcel in) {
      return new GsonAlertsButtonConfig(in);
    }

    @Override
    public GsonAlertsButtonConfig[] newArray(int size) {
      return new GsonAlertsButtonConfig[size];
    }
  };

  @Override
  public AlertsButtonConfig.DisplayChannelsOption getDisplayChannelsOption() {
    return displayChannels;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(new Gson().toJson(this));
  }
}
