/* Stand-in for socialauth-android's error (sign-in service, not rebuilt). */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message) {
        super(message);
    }
}
