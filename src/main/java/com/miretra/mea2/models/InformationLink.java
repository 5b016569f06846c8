/*
 * Declares an information item that opens a URL.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface InformationLink extends InformationItem {
    URL getURL();
}
