/*
 * Asks Google's User Messaging Platform for consent and turns the stored IAB TCF values into a
 * Cmp.Authority. initCMPAuthority and reviseCMPAuthority both wait for an activity from
 * SGActivityExecutor and then show a form. Each then resolves with readAuthority's result, even
 * when the form reported an error. Only a failed consent info update rejects. onInitModule
 * registers this object as the handle SGCMPExecutor calls.
 */
package com.welrevio.googleumpadapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.welrevio.core.SGException;
import com.welrevio.core.classs.Cmp;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.SGCMPExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

/**
 * Google UMP consent module. It registers itself as the CMP handle; the authority is read from the
 * IAB TCF values that the consent form leaves in the app's default SharedPreferences.
 */
public class GoogleUmpAdapter extends SGModuleBase implements SGCMPExecutor.Handle {
    private final static String TAG = "GoogleUmpAdapter";

    @Override
    public void onInitModule() {
        SGLog.info(TAG, "onInitModule");
        SGCMPExecutor.registerHandle(this);
    }

    @Override
    public SGPromise<Cmp.Authority> initCMPAuthority() {
        SGLog.info(TAG, "initCMPAuthority");
        // 更新同意信息，需要时弹出同意表单，然后读取授权
        return SGActivityExecutor.getActivityAsync().thenPromise(activity -> new SGPromise<>((resolve, reject) -> {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // On update success, the form is loaded and shown only if UMP requires it. On failure,
            // the promise rejects with the request error's code and message, and no authority is
            // read.
            consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                        logFormError("consentForm", formError);
                        // Resolving inside the form callback means the authority is read after the
                        // form has closed, so it reflects the user's latest choice.
                        resolve.accept(readAuthority(activity));
                    }),
                    requestError -> reject.accept(new SGException(requestError.getErrorCode(), requestError.getMessage())));
        }));
    }

    @Override
    public SGPromise<Cmp.Authority> reviseCMPAuthority() {
        SGLog.info(TAG, "reviseCMPAuthority");
        // 弹出隐私选项表单，关闭后重新读取授权
        return SGActivityExecutor.getActivityAsync().thenPromise(activity -> new SGPromise<>((resolve, reject) ->
                UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                    logFormError("privacyOptionsForm", formError);
                    // The privacy options form is shown without a prior consent update, and the
                    // values are read again once it is dismissed.
                    resolve.accept(readAuthority(activity));
                })));
    }

    /**
     * A form error leaves the stored consent as it was, so the authority is still read afterwards.
     */
    private void logFormError(String form, FormError formError) {
        if (formError != null) {
            SGLog.warn(TAG, form + " err:" + formError.getErrorCode() + " " + formError.getMessage());
        }
    }

    /**
     * IABTCF_gdprApplies 为1时处于欧洲经济区，授权取自 IABTCF_PurposeConsents 的目的3、4、7
     * (第n位为'1'即授权，缺少的位视为未授权)；GDPR不适用时全部授权。
     */
    private Cmp.Authority readAuthority(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as 0, so an app with no stored TCF data is treated as outside GDPR
        // and gets full authority.
        if (preferences.getInt("IABTCF_gdprApplies", 0) != 1) {
            return new Cmp.Authority(true);
        }
        // With no stored purpose string, the empty default makes every purpose below count as
        // denied.
        String purposes = preferences.getString("IABTCF_PurposeConsents", "");
        Cmp.Authority authority = new Cmp.Authority(false);
        authority.isEEA = true;
        authority.createProfilesForPersonalisedAdvertising = isPurposeGranted(purposes, 3);
        authority.useProfilesToSelectPersonalisedAdvertising = isPurposeGranted(purposes, 4);
        authority.measureAdvertisingPerformance = isPurposeGranted(purposes, 7);
        return authority;
    }

    private boolean isPurposeGranted(String purposes, int purpose) {
        // Purpose n is the character at index n-1. For "1101001", purpose 3 reads index 2 = '0'
        // (denied), 4 reads index 3 = '1' and 7 reads index 6 = '1'. A five-character string
        // denies purpose 7 because the length check fails before charAt.
        return purposes.length() >= purpose && purposes.charAt(purpose - 1) == '1';
    }
}
