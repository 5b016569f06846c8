package com.miretra.mea2.models;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Iterates the elements of a JSON array as the same JSONObject instances; null for an element that
 * is not an object. A null array iterates nothing.
 */
public class JsonObjectArrayIterator implements Iterable<JSONObject>, Iterator<JSONObject> {

    private final JSONArray array;
    private int index;

    public JsonObjectArrayIterator(JSONArray array) {
        this.array = array;
    }

    @Override
    public Iterator<JSONObject> iterator() {
        return new JsonObjectArrayIterator(array);
    }

    @Override
    public boolean hasNext() {
        return array != null && index < array.length();
    }

    @Override
    public JSONObject next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return array.optJSONObject(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
