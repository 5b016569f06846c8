/* Stand-in for socialauth-android's sign-in dialog listener (sign-in service, not rebuilt). */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
