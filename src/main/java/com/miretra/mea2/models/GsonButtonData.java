/*
 * Gson fills instructions from the JSON key of that name, and the getter returns it unchanged.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonButtonData implements ButtonData {
  @SerializedName("instructions")
  private String instructions;

  @Override
  public String getInstructions() {
    return instructions;
  }
}
