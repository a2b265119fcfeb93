package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Walks one product through a price lookup, failed and successful purchases, a restore and
 * consumption, checking the JavaScript call each step sends to the page.
 */
public class BillingTest extends AppTest {

    private String last() {
        return loaded(webMain).get(loaded(webMain).size() - 1);
    }

    @Test
    public void detailsPurchaseRestoreAndConsumeAnswerThePage() throws Exception {
        start();
        bridge.initInAppPurchases();
        BillingClient.addProduct(new SkuDetails("{productId: 'guide', type: 'inapp', price: '2,99 €', price_currency_code: 'EUR'}"));
        bridge.retrieveProductDetails("guide", "details");
        assertEquals("details({id: 'guide',price: '2,99 €',priceCurrencyCode: 'EUR',introductoryPrice: ''})", last());

        int before = loaded(webMain).size();
        bridge.purchaseProduct("guide", "unpaid");
        bridge.purchaseProduct("unknown", "unknown");
        // Before payment, and for an unknown sku, no call reaches the page.
        assertEquals(before, loaded(webMain).size());

        BillingClient.pay("guide");
        bridge.purchaseProduct("guide", "bought");
        assertTrue(last().matches("bought\\('[-0-9a-f]{36}'\\)"));
        // bought(' is 8 characters and the token is 36, so the token sits between 8 and 44.
        String token = last().substring(8, 44);

        bridge.restoreProducts("restored");
        // restored( is 9 characters, and dropping it and the final parenthesis leaves the JSON
        // array.
        JSONArray restored = new JSONArray(last().substring(9, last().length() - 1));
        assertEquals(token, restored.getJSONObject(0).getString("purchaseToken"));
        assertEquals("guide", restored.getJSONObject(0).getString("productId"));

        bridge.consumeProduct(token);
        bridge.restoreProducts("again");
        // Once consumed, the purchase no longer shows up in a restore.
        assertEquals("again([])", last());
    }
}
