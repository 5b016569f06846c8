package com.miretra.mea2.models.checkin;

/** The page a delegate is checked in to the chat as (or a group chat registration). */
public class DelegatesChatCheckInInfo {

    private long selfPageId;
    private String pageTite;
    private String profileImageUrl;

    public long getSelfPageId() {
        return selfPageId;
    }

    public void setSelfPageId(long selfPageId) {
        this.selfPageId = selfPageId;
    }

    public String getPageTite() {
        return pageTite;
    }

    public void setPageTite(String pageTite) {
        this.pageTite = pageTite;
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
        return selfPageId == info.selfPageId && equal(pageTite, info.pageTite)
                && equal(profileImageUrl, info.profileImageUrl);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(selfPageId).hashCode();
    }
}
