/*
 * Gson fills these raw string and int fields from the page list JSON keys, and each getter
 * converts its raw value on demand. Enum strings go through the matching fromStringValue lookup,
 * which returns null for unknown text. Flags count as on only for the exact string "1" or the int
 * 1.
 */
package com.miretra.mea2.models.configurations;

import com.google.gson.annotations.SerializedName;

public class GsonPageListButtonConfig implements PageListButtonConfig {

    @SerializedName("ordering")
    private String ordering;
    @SerializedName("tagIds")
    private long[] tagIds;
    @SerializedName("source")
    private String source;
    @SerializedName("chat")
    private String chat;
    @SerializedName("displayGroupHeaders")
    private String displayGroupHeaders;
    @SerializedName("chatTabbed")
    private String chatTabbed;
    @SerializedName("firstTab")
    private String firstTab;
    @SerializedName("forceLoginForChat")
    private String forceLoginForChat;
    /**
     * The JSON key is "displayImageThumbnails"; a missing key leaves the int at 0, which reads as
     * disabled.
     */
    @SerializedName("displayImageThumbnails")
    private int displayThumbnailImages;
    @SerializedName("tagStrip")
    private String tagStrip;

    @Override
    public Ordering getOrdering() {
        // Unknown or missing text yields null; e.g. "Weight" matches WEIGHT because case is
        // ignored, while "weights" gives null.
        return Ordering.fromStringValue(ordering);
    }

    @Override
    public long[] getTagIds() {
        return tagIds;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public ChatType getChat() {
        return ChatType.fromStringValue(chat);
    }

    @Override
    public boolean isDisplayGroupHeaders() {
        // Only the exact string "1" counts, so "true", " 1" or a null field all give false.
        return displayGroupHeaders != null &&
                displayGroupHeaders.equals("1");
    }

    @Override
    public boolean isChatTabbed() {
        return chatTabbed != null &&
                chatTabbed.equals("1");
    }

    @Override
    public TabType getFirstTab() {
        // Unlike the other lookups, TabType matches case-sensitively, so "chat" gives CHAT but
        // "Chat" gives null.
        return TabType.fromStringValue(firstTab);
    }

    @Override
    public boolean isForceLoginForChat() {
        return forceLoginForChat != null &&
                forceLoginForChat.equals("1");
    }

    @Override
    public boolean isListThumbnailsEnabled() {
        return displayThumbnailImages == 1;
    }
}
