package com.miretra.mea2.services;

import retrofit.mime.TypedString;

/**
 * A request body of JSON text.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }
}
