/* Stand-in for socialauth-android's async result listener (sign-in service, not rebuilt). */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
