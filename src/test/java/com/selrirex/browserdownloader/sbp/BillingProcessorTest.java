package com.selrirex.browserdownloader.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingProcessorTest {

    @Test
    public void answersThatNothingIsOwned() {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<List<String>> owned = new ArrayList<>();
        // A one-element array lets the handler reach the processor, which is built after it.
        final BillingProcessor[] bp = new BillingProcessor[1];
        bp[0] = new BillingProcessor(RuntimeEnvironment.getApplication(), new BillingProcessor.IBillingHandler() {
            public void onProductPurchased(String productId) {
                events.add("purchased " + productId);
            }

            public void onPurchaseHistoryRestored() {
                events.add("restored");
            }

            public void onBillingError(int errorCode, Throwable error) {
                events.add("error " + errorCode);
            }

            public void onBillingInitialized() {
                events.add("initialized");
                bp[0].listOwnedProducts(owned::add);
            }

            public void onInitSKUPrices(String productId, String price) {
            }

            public void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails) {
            }
        });
        bp[0].initialize();
        // listOwnedProducts answers asynchronously. Once the outer list is non-empty the answer
        // has arrived, even when that answer holds no products.
        TestSupport.waitFor(() -> !owned.isEmpty());

        assertEquals(List.of("restored", "initialized"), events);
        assertTrue(owned.get(0).isEmpty());
        // Buying ends unpaid: the stand-in's flow is cancelled by the user.
        bp[0].purchase(null, "remove_ads");
        // The cancel is posted to the main looper, so the test waits for the third event.
        TestSupport.waitFor(() -> events.size() == 3);
        assertEquals("error " + BillingClient.BillingResponseCode.USER_CANCELED, events.get(2));
    }
}
