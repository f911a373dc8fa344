/*
 * Stand-in for the SIP library's distribution settings (com.normetix): this distribution's
 * account wizard is the app's own, com.calrevex.app.wizard.Calrevex.
 */
package com.normetix.utils;

import com.calrevex.app.wizard.Calrevex;
import com.normetix.wizards.WizardUtils;

public final class CustomDistribution {

    private CustomDistribution() {
    }

    public static WizardUtils.WizardInfo getCustomDistributionWizard() {
        return new WizardUtils.WizardInfo("CALREVEX", Calrevex.class);
    }
}
