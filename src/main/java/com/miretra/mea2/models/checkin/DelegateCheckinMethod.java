package com.miretra.mea2.models.checkin;

import com.miretra.mea.app.R;

/** How a delegate proves to be the owner of a page when checking in to the chat. */
public enum DelegateCheckinMethod {
    TRUSTED(R.string.delegate_checkin_method_trusted),
    EMAIL(R.string.delegate_checkin_method_email);

    private final int descriptionResId;

    DelegateCheckinMethod(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }
}
