/*
 * STAND-IN for the billing library (billing 3 API subset that CtrlMain and BillingManager call); the
 * app store is not rebuilt. See BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
