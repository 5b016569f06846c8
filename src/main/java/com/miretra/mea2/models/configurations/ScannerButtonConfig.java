package com.miretra.mea2.models.configurations;

import android.os.Parcelable;

import com.miretra.mea2.models.AppData;

import java.util.List;

/** The configuration of a QR scanner button. Colours are null when not given. */
public interface ScannerButtonConfig extends Parcelable {
    void setAppData(AppData appData);

    Integer getBgColor();

    String getTopTitle();

    Integer getTopTitleColor();

    String getBottomText();

    Integer getBottomTextColor();

    /** Milliseconds during which the same code is not taken again */
    Integer getDuplicateTimeout();

    boolean isSoundEnabled();

    boolean openUrlsEnabled();

    boolean openUrlsExternally();

    /** The vCard fields kept from a scanned card, in this order; null keeps every line */
    List<String> getVcardFields();
}
