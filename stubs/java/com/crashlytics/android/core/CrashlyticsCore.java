/* Stand-in for the Crashlytics core kit (not served by any registry): holds only the disabled flag. */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
