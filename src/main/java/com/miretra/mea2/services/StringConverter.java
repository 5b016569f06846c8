package com.miretra.mea2.services;

import com.miretra.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Hands response bodies over as plain strings (null for an empty body) and sends strings as they are.
 */
public class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        if (body == null) {
            return null;
        }
        try {
            InputStream in = body.in();
            try {
                String text = new String(IOUtils.readFullBytes(in), "UTF-8");
                return text.isEmpty() ? null : text;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        if (object instanceof TypedOutput) {
            return (TypedOutput) object;
        }
        return new TypedString(String.valueOf(object));
    }
}
