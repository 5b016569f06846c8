/*
 * Declares an information item that carries a text body.
 */
package com.miretra.mea2.models;

public interface InformationPage extends InformationItem {
    String getBody();
}
