/* Stand-in for socialauth's user profile (sign-in service, not rebuilt): the name the user signed in with. */
package org.brickred.socialauth;

public class Profile {
    private final String fullName;

    public Profile(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFirstName() {
        return null;
    }

    public String getLastName() {
        return null;
    }

    public String getProfileImageURL() {
        return null;
    }
}
