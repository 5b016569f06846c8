/*
 * Information item whose target address is read from the "url" key of its JSON record through the
 * inherited getURL helper.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonInformationLink extends AbstractInformationItem implements InformationLink {

    protected JsonInformationLink(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public URL getURL() {
        return getURL("url");
    }
}
