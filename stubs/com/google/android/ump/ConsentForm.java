// Stand-in for UMP's ConsentForm: only its dismissed listener is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed (or was not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
