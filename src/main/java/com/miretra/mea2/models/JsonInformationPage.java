/*
 * Information item whose body text is read from the "description" key of its JSON record, not from
 * a "body" key.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonInformationPage extends AbstractInformationItem implements InformationPage {

    protected JsonInformationPage(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public String getBody() {
        return getString("description");
    }
}
