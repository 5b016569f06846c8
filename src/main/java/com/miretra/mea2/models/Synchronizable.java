package com.miretra.mea2.models;

/** Local data that is pushed to the server now and then. */
public interface Synchronizable {
    boolean synchronize() throws SynchronizeException;
}
