package com.miretra.mea2.models;

/** A condition on items of the app data; null stands for "all items". */
public interface Criteria<T> {
    boolean matches(T item);
}
