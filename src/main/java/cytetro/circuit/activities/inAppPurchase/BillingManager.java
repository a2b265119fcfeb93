/*
 * Wraps the Play Billing client for one activity and turns its asynchronous answers into
 * BillingUpdatesListener calls. Every request goes through executerRequete. It runs the request at
 * once when connected, or else first opens a connection and runs the request from the setup
 * callback. A lost connection clears connecte, so the next request reconnects. Purchases launched
 * by initiatePurchaseFlow come back through onPurchasesUpdated, the client listener set in the
 * constructor. Restore, prices and consumption each answer through their own callbacks.
 */
package cytetro.circuit.activities.inAppPurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Achats intégrés : relie le client de facturation au BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onItemPurchased(Purchase purchase);

        void onItemsRestored(List<Purchase> inventory);

        void onConsumeFinished(String token, int result);

        void errorBuyItem(int responseCode);

        void onDetailsRetrieved(SkuDetails details);
    }

    private Activity activity;
    private BillingUpdatesListener listener;
    private BillingClient billingClient;
    /**
     * True only after a setup reported OK, and until the service disconnects.
     */
    private boolean connecte = false;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Pending purchases are enabled on the client, but onPurchasesUpdated passes on only those
        // already PURCHASED.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // A null request only opens the connection early; the setup callback skips running it.
        executerRequete(null);
    }

    /**
     * Lance la requête tout de suite si le client est connecté, sinon une fois connecté.
     */
    private void executerRequete(final Runnable requete) {
        if (connecte) {
            requete.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK code leaves connecte false and drops the waiting request without
                // running it. Only the log records the failure.
                connecte = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!connecte) {
                    Log.e(TAG, "Connexion impossible : " + billingResult.getResponseCode());
                } else if (requete != null) {
                    requete.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecte = false;
            }
        });
    }

    /**
     * Cherche le produit puis lance son achat ; le résultat arrive dans onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String sku, ArrayList<String> oldSkus, final String billingType) {
        requeteDetails(Collections.singletonList(sku), billingType, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // An error code, a null list or an empty list all count as not found. Each reaches
                // errorBuyItem with the response code, which is OK in the empty-list case.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.e(TAG, "Produit introuvable : " + sku);
                    listener.errorBuyItem(billingResult.getResponseCode());
                    return;
                }
                // Only the first details is used, since the query asked for a single sku.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                // The outcome, success or cancellation, arrives later in onPurchasesUpdated, not
                // here.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any failure, including the user cancelling, reaches errorBuyItem with its code. A null
        // list alongside OK is treated as a failure too.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.errorBuyItem(billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped, so a purchase that is still awaiting payment makes no
            // call.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener.onItemPurchased(purchase);
            }
        }
    }

    public void restorePurchases() {
        executerRequete(new Runnable() {
            @Override
            public void run() {
                // queryPurchases answers synchronously and covers only INAPP products, so
                // subscriptions are never restored.
                Purchase.PurchasesResult resultat = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> achats = resultat.getPurchasesList();
                // A null list becomes an empty one, so the listener always gets a list.
                listener.onItemsRestored(achats != null ? achats : new ArrayList<Purchase>());
            }
        });
    }

    public void getItemsPrice(List<String> skus) {
        requeteDetails(skus, BillingClient.SkuType.INAPP, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The response code is not checked. Each details found is passed on in its own
                // call, and a null list makes no call at all.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        listener.onDetailsRetrieved(details);
                    }
                }
            }
        });
    }

    public void consumeAsync(final String token) {
        executerRequete(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    /**
     * Shared by purchase and price lookups. Like any other request, the query waits for a
     * connection.
     */
    private void requeteDetails(final List<String> skus, final String type, final SkuDetailsResponseListener reponse) {
        executerRequete(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
                billingClient.querySkuDetailsAsync(params, reponse);
            }
        });
    }
}
