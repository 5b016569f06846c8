/*
 * Declares the extra data attached to a button, which exposes only instruction text.
 */
package com.miretra.mea2.models;

public interface ButtonData {

	String getInstructions();

}
