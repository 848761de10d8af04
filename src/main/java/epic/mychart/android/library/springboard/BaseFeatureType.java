/*
 * Each constant holds a string resource id, and getName looks it up in the given context, so the
 * name comes out in that context's current language.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * Built-in features of the app, each with the name it is shown by.
 */
public enum BaseFeatureType {
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing_accounts_list),
    PATIENT_ESTIMATES(R.string.wp_feature_patient_estimates);

    private final int nameResource;

    BaseFeatureType(int nameResource) {
        this.nameResource = nameResource;
    }

    public String getName(Context context) {
        return context.getString(nameResource);
    }
}
