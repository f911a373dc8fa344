/*
 * Stand-in for the SIP library's wizard registry (com.normetix).
 */
package com.normetix.wizards;

public final class WizardUtils {

    private WizardUtils() {
    }

    public static class WizardInfo {
        public final String id;
        public final Class<?> classObject;

        public WizardInfo(String id, Class<?> classObject) {
            this.id = id;
            this.classObject = classObject;
        }
    }
}
