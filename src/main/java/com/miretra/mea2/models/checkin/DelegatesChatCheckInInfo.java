/*
 * Holds a delegate's chat check-in (page id, page title, profile image URL) as a mutable Gson bean
 * filled through its setters; two check-ins are equal when all three values match.
 */
package com.miretra.mea2.models.checkin;

import com.google.gson.annotations.SerializedName;

/** The page a delegate is checked in to the chat as (or a group chat registration). */
public class DelegatesChatCheckInInfo {

    private long selfPageId;
    /** Saved under its earlier name, so check-ins already stored still read. */
    @SerializedName("pageTite")
    private String pageTitle;
    private String profileImageUrl;

    public long getSelfPageId() {
        return selfPageId;
    }

    public void setSelfPageId(long selfPageId) {
        this.selfPageId = selfPageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DelegatesChatCheckInInfo)) {
            return false;
        }
        DelegatesChatCheckInInfo info = (DelegatesChatCheckInInfo) other;
        // Strings go through equal so that two null titles or URLs count as the same; a null or
        // foreign other gives false.
        return selfPageId == info.selfPageId && equal(pageTitle, info.pageTitle)
                && equal(profileImageUrl, info.profileImageUrl);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only the page id is hashed, which agrees with equals because equal objects always share
        // that id.
        return Long.valueOf(selfPageId).hashCode();
    }
}
