/*
 * Keeps a fixed list of in-app products read from XML, connects a billing client, loads product
 * details and owned purchases, runs one purchase at a time, and counts granted purchases that
 * native code has not yet finished. Billing callbacks do not call native code for purchase
 * results; postResult queues them and update(), called repeatedly with elapsed time, passes the
 * queue to nativeCallbackPurchaseComplete. update() also retries setup, refreshes details when its
 * countdown runs out, and queries purchases again whenever needsRefresh is set. init must run
 * first: it parses the XML, loads saved counts, and starts setup, whose success queries details,
 * which in turn queries purchases and sets initState. Each per-product pendingCount rises when a
 * consume or acknowledge succeeds, falls through finishPurchase or finishPendingPurchase, and is
 * written to a private file after each change.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Google Play Billing IAP device.
 *
 * Native purchase callbacks are queued into pendingCallbacks and flushed
 * per-frame from update().
 */
public class GoogleIAPDevice implements PurchasesUpdatedListener, PurchasesResponseListener {

    /**
     * Becomes Initialized only after a detail query in which every product received display
     * details; isLoaded also requires setupResultCode 0.
     */
    enum InitState { NotInitialized, Initialized }

    /**
     * Results cross to native code as ordinals, so reordering or inserting constants changes the
     * integers native code receives.
     */
    enum PurchaseResult {
        OK,
        NetworkUnavailable,
        PurchaseInProgress,
        Failed,
        Cancelled,
        PendingPayment,
        Restored,
    }

    /**
     * getPurchaseState returns these ordinals, so STATE_PURCHASED is 0 and STATE_NOT_PURCHASED is
     * 1.
     */
    enum PurchaseState {
        STATE_PURCHASED,
        STATE_NOT_PURCHASED,
    }

    // -- Inner classes --

    static class ProductRecord {
        /**
         * Id from the XML; findProductById returns the first record with this id.
         */
        public int productId;
        public String sku;
        public boolean consumable;
        /**
         * Set to STATE_PURCHASED only for non-consumables after a successful consume or
         * acknowledge, and never set back in this class.
         */
        public PurchaseState purchaseState;
        /**
         * Details entry from the query; startPurchase refuses a product while this is null, and
         * launchBillingFlow builds the flow from it.
         */
        public ProductDetails skuDetails;
        /**
         * Display values copied from the same entry; while null, getPrice and getDescription
         * return "Not Available" and initState cannot stay Initialized.
         */
        public SkuInfo details;
        /**
         * Grants recorded by onConsumeResponse and not yet finished by native code; persisted
         * through savePendingCounts.
         */
        public int pendingCount;
        /**
         * Set when a verified purchase for this SKU reports d() of 2; cleared when one reports 1,
         * on a successful consume, and for all products at the start of onQueryPurchasesResponse().
         */
        public boolean pending;

        /**
         * Saved counts are applied after construction by loadSavedCounts, which matches on
         * productId.
         */
        public ProductRecord(int productId, String sku, boolean consumable) {
            this.productId = productId;
            this.sku = sku;
            this.consumable = consumable;
            this.purchaseState = PurchaseState.STATE_NOT_PURCHASED;
            this.skuDetails = null;
            this.details = null;
            this.pendingCount = 0;
            this.pending = false;
        }
    }

    /**
     * Filled by querySkuDetails only when the entry has an offer; getPrice and getDescription read
     * price and description.
     */
    static class SkuInfo {
        public String title;
        public String description;
        public String price;
        public float priceAmount;
        public String currencyCode;
    }

    /** Lightweight struct for a deferred native purchase callback. */
    static class CallbackEvent {
        /**
         * resultCode holds a PurchaseResult ordinal, not a billing response code.
         */
        public int productId;
        public int resultCode;

        public CallbackEvent(int productId, int resultCode) {
            this.productId = productId;
            this.resultCode = resultCode;
        }
    }

    // -- State --

    public final Activity activity;
    /**
     * Checked for null before use in most methods; destroy nulls it only when d() returns true.
     */
    public BillingClient billingClient;
    /**
     * True only after a setup callback reported 0; the disconnect callback and resetState clear
     * it, and startPurchase and onQueryPurchasesResponse() both test it.
     */
    public boolean connected;
    /**
     * Keeps update() from starting a second setup while one is waiting for its callback.
     */
    public boolean setupInProgress;
    /**
     * Stays -1 until a setup callback reports; resetState puts it back to -1, so isLoaded is false
     * until a new setup reports 0.
     */
    public int setupResultCode = -1;
    // Active purchase tracking
    public ProductRecord purchasingProduct = null;
    /**
     * A Purchase stays here from handlePurchase until onConsumeResponse removes it, so a second
     * report of an equal Purchase is not consumed twice.
     */
    public final Set processingPurchases = new HashSet();

    // Product registry
    public final List products = new ArrayList();

    // Native purchase callbacks queued for dispatch from update().
    public final List pendingCallbacks = new ArrayList();

    // Counter snapshot for getNumPendingPurchases() -> getPendingPurchaseProductId() iteration
    public final List pendingPurchaseIds = new ArrayList();

    // Retry / refresh timers
    public float refreshCountdown = DateUtils.HOUR_IN_MILLIS;
    /**
     * Counts down only while a network is available; when it reaches zero while disconnected and
     * no setup is running, setup starts again.
     */
    public float setupRetryCountdown = 10000.0f;
    public InitState initState = InitState.NotInitialized;

    // Pending persistence
    public File saveFile = null;
    /**
     * Set by skipped, deferred and failed purchase paths; update() clears it and calls
     * queryPurchases once loaded, connected and no purchase is in flight.
     */
    public boolean needsRefresh = false;

    /**
     * No connection is made here; the client stays idle until init calls startBillingSetup.
     */
    public GoogleIAPDevice(Activity activity) {
        this.activity = activity;

        // getDir with mode 0 gives an app-private directory; the count file inside it shares the
        // name.
        this.saveFile = new File(activity.getDir("ioiap", 0), "ioiap");

        Log.d("IAPDevice", "Creating Billing client.");
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void onPause() {
    }

    /**
     * Handles a batch of purchase updates, branching on its response code. On 0 each purchase is checked:
     * no SKUs or a bad signature skips it, d() of 2 marks its products pending, and d() of 1 sends
     * it to handlePurchase, which reports the active product's result later. On 1 the fallback
     * result becomes Cancelled; on 7 it stays Failed; on other codes it becomes Cancelled only if
     * the active product was pending. Example: the user backs out, c() is 1, and the active
     * product X gets postResult(X.productId, Cancelled) at the end.
     */
    @Override
    public synchronized void onPurchasesUpdated(BillingResult result, List purchases) {
        int resultCode = result.getResponseCode();
        Log.d("IAPDevice", "onPurchasesUpdated " + resultCode);

        // Used only by the final fallback post, so any path that already reported the active
        // product must have cleared purchasingProduct.
        PurchaseResult compatResult = PurchaseResult.Failed;
        // Set when a completed purchase belongs to the active product; onConsumeResponse then
        // posts its result, and the fallback must not post a second one.
        boolean activePurchaseHandled = false;

        if (resultCode == 0) {
            if (purchases != null) {
                Iterator pi = purchases.iterator();
                while (pi.hasNext()) {
                    Purchase purchase = (Purchase) pi.next();
                    List skuList = purchase.getProducts();
                    if (skuList.isEmpty()) {
                        Log.e("IAPDevice", "Purchase with no skus.");
                        // A later purchase query may report this purchase with its SKUs.
                        needsRefresh = true;
                        continue;
                    }

                    if (!Security.verifyPurchase(
                            "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                            purchase.getOriginalJson(), purchase.getSignature())) {
                        Log.w("IAPDevice", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                        // Signature failure — mark this purchase as failed so the user is
                        // not silently stuck in-progress. Check all SKUs for a match.
                        Iterator failSkuIt = skuList.iterator();
                        while (failSkuIt.hasNext()) {
                            ProductRecord failProduct = findProductBySku((String) failSkuIt.next());
                            // Only the active purchase is failed here; any other known SKUs in the
                            // purchase are left unchanged.
                            if (failProduct != null && failProduct == purchasingProduct) {
                                purchasingProduct = null;
                                postResult(failProduct.productId, PurchaseResult.Failed);
                            }
                        }
                        continue;
                    }

                    Log.d("IAPDevice", "Got a verified purchase: " + purchase);

                    // Pending purchases - do not unlock
                    if (purchase.getPurchaseState() == 2) {
                        // Each known SKU is flagged pending; if one is the active product it
                        // reports PendingPayment and frees purchasingProduct, so a new purchase
                        // can start.
                        Iterator ssi2 = skuList.iterator();
                        while (ssi2.hasNext()) {
                            ProductRecord p2 = findProductBySku((String) ssi2.next());
                            if (p2 != null) {
                                p2.pending = true;
                                if (p2 == purchasingProduct) {
                                    purchasingProduct = null;
                                    postResult(p2.productId, PurchaseResult.PendingPayment);
                                }
                            }
                        }
                        continue;
                    }

                    // Completed purchase
                    if (purchase.getPurchaseState() == 1) {
                        // With several known SKUs the last one's flag wins; when no SKU is known
                        // the default true leads handlePurchase to consume the purchase.
                        boolean isPurchasingProduct = false;
                        boolean isConsumable = true;
                        Iterator ssi2 = skuList.iterator();
                        while (ssi2.hasNext()) {
                            ProductRecord p2 = findProductBySku((String) ssi2.next());
                            if (p2 != null) {
                                p2.pending = false;
                                if (p2 == purchasingProduct) {
                                    isPurchasingProduct = true;
                                }
                                isConsumable = p2.consumable;
                            }
                        }
                        if (isPurchasingProduct) {
                            activePurchaseHandled = true;
                        }
                        // The third argument tells onConsumeResponse to post the result for the
                        // active product once the consume or acknowledge finishes.
                        handlePurchase(purchase, isConsumable, isPurchasingProduct);
                        continue;
                    }

                    // Any other d() value is only logged and touches no product.
                    Log.w("IAPDevice", "Got a purchase with invalid state");
                }
            } else {
                Log.d("IAPDevice", "Null Purchase List Returned from OK response!");
            }
        } else if (resultCode == 1) {
            Log.d("IAPDevice", "Purchase user canceled");
            compatResult = PurchaseResult.Cancelled;
        } else if (resultCode == 7) {
            // compatResult stays Failed, so an active purchase ends with Failed through the
            // fallback below.
            Log.d("IAPDevice", "Purchase already owned canceled");
        } else {
            // All other error codes: a purchase that was pending payment counts as cancelled.
            if (purchasingProduct != null && purchasingProduct.pending) {
                compatResult = PurchaseResult.Cancelled;
                needsRefresh = true;
            }
            Log.d("IAPDevice", "Purchase update error code " + resultCode);
        }

        // Report the outcome if the active purchase wasn't handled above
        if (!activePurchaseHandled && purchasingProduct != null) {
            int productId = purchasingProduct.productId;
            purchasingProduct = null;
            postResult(productId, compatResult);
        }
    }

    /**
     * Reconciles a full purchase list with the products. It returns early, asking for a refresh,
     * when the client is gone or the response code is not 0; otherwise it recomputes pending flags and
     * consumes or acknowledges completed purchases. Results from here never post for the active
     * product.
     */
    @Override
    public synchronized void onQueryPurchasesResponse(BillingResult result, List purchaseList) {
        if (billingClient == null || result.getResponseCode() != 0) {
            Log.w("IAPDevice", "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            needsRefresh = true;
            return;
        }

        // Clearing first means only purchases still listed with d() of 2 stay pending after this
        // pass.
        Iterator pit = products.iterator();
        while (pit.hasNext()) {
            ProductRecord p = (ProductRecord) pit.next();
            p.pending = false;
        }

        Iterator it = purchaseList.iterator();
        while (it.hasNext()) {
            Purchase purchase = (Purchase) it.next();
            List skuList = purchase.getProducts();
            if (skuList.isEmpty()) {
                Log.e("IAPDevice", "Purchase with no skus.");
                continue;
            }

            if (!Security.verifyPurchase(
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                    purchase.getOriginalJson(), purchase.getSignature())) {
                Log.w("IAPDevice", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                continue;
            }

            // Pending purchases - do not unlock yet
            if (purchase.getPurchaseState() == 2) {
                Iterator ssi = skuList.iterator();
                while (ssi.hasNext()) {
                    ProductRecord p = findProductBySku((String) ssi.next());
                    if (p != null) {
                        p.pending = true;
                    }
                }
                continue;
            }

            // Completed purchase
            if (purchase.getPurchaseState() == 1) {
                // Deferred purchases are picked up when update() next sees needsRefresh under the
                // same conditions: connected and no purchase in flight.
                if (!connected || purchasingProduct != null) {
                    // Not connected or a purchase is in flight: query again later.
                    needsRefresh = true;
                    continue;
                }
                // Consume/acknowledge immediately; the first known product decides consumability
                boolean isConsumable = true;
                Iterator ssi = skuList.iterator();
                while (ssi.hasNext()) {
                    ProductRecord p = findProductBySku((String) ssi.next());
                    if (p != null) {
                        p.pending = false;
                        isConsumable = p.consumable;
                        break;
                    }
                }

                // A successful result still raises pendingCount, but no result is posted because
                // this path is not the active purchase.
                handlePurchase(purchase, isConsumable, false);
            }
        }
    }

    /**
     * Indexes the snapshot built by getNumPendingPurchases, which is not rebuilt here. Example:
     * counts A=2 and B=1 give snapshot [A, A, B]; finishPendingPurchase(2) drops B to 0 and saves,
     * while the snapshot still lists B until getNumPendingPurchases runs again.
     */
    void finishPendingPurchase(int index) {
        Log.d("IAPDevice", "flow finishPendingPurchase");

        if (index < 0 || index >= pendingPurchaseIds.size()) {
            Log.e("IAPDevice", "Invalid pending purchase index " + index);
            return;
        }

        int productId = ((Integer) pendingPurchaseIds.get(index)).intValue();
        ProductRecord product = findProductById(productId);
        if (product == null) {
            Log.e("IAPDevice", "Can't find IAP with id " + productId);
            return;
        }

        // Floor at zero.
        synchronized (products) {
            // The check keeps the count from going negative, and the file is written only when the
            // count changed.
            int count = product.pendingCount;
            if (count > 0) {
                product.pendingCount = count - 1;
                savePendingCounts();
            }
        }
    }

    /**
     * Same decrement as finishPendingPurchase, but by product id with no snapshot; an unknown id
     * is only logged.
     */
    void finishPurchase(int productId) {
        Log.d("IAPDevice", "flow finishPurchase");

        ProductRecord product = findProductById(productId);
        if (product == null) {
            Log.e("IAPDevice", "Can't find IAP with id " + productId);
            return;
        }

        // Floor at zero.
        synchronized (products) {
            int count = product.pendingCount;
            if (count > 0) {
                product.pendingCount = count - 1;
                savePendingCounts();
            }
        }
    }

    /**
     * Checks run in order: connection and network, known product, loaded details, no purchase in
     * flight; each failure posts its result, which reaches native code on the next update().
     */
    void startPurchase(int productId) {
        if (!connected || !isNetworkAvailable()) {
            postResult(productId, PurchaseResult.NetworkUnavailable);
            return;
        }

        ProductRecord product = findProductById(productId);
        if (product == null) {
            Log.e("IAPDevice", "Can't find IAP with id " + productId);
            postResult(productId, PurchaseResult.Failed);
            return;
        }

        // Testing and claiming purchasingProduct under this lock stops two callers from both
        // starting a flow; the flow itself launches after the lock is released.
        synchronized (this) {
            if (product.skuDetails == null) {
                Log.e("IAPDevice", "IAP not synchronized with Google services " + productId);
                postResult(productId, PurchaseResult.Failed);
                return;
            }

            Log.d("IAPDevice", "flow startPurchase");

            if (purchasingProduct != null) {
                postResult(productId, PurchaseResult.PurchaseInProgress);
                return;
            }

            // Set before the flow launches, so a purchase update that arrives during
            // launchBillingFlow already sees the active product.
            purchasingProduct = product;
        }

        launchBillingFlow(product);
    }

    /**
     * With no restore support reported, restorePurchases just reports OK.
     */
    boolean hasRestorePurchases() {
        return false;
    }

    void restorePurchases() {
        // Unlike purchase results, this calls native code directly on the calling thread instead
        // of going through the queue.
        nativeCallbackRestoreComplete(PurchaseResult.OK.ordinal());
    }

    //  Native callback declarations

    native void nativeCallbackPurchaseComplete(int productId, int result);
    native void nativeCallbackRestoreComplete(int result);

    /** Snapshots the pending purchase ids for index-based access. */
    int getNumPendingPurchases() {
        // The snapshot is rebuilt on every call; a product with pendingCount 3 adds three entries
        // of its id.
        pendingPurchaseIds.clear();
        synchronized (products) {
            Iterator it = products.iterator();
            while (it.hasNext()) {
                ProductRecord product = (ProductRecord) it.next();
                for (int i = 0; i < product.pendingCount; i++) {
                    pendingPurchaseIds.add(Integer.valueOf(product.productId));
                }
            }
        }
        return pendingPurchaseIds.size();
    }

    /**
     * Returns 0 for an out-of-range index, which looks the same as a product whose id is 0.
     */
    int getPendingPurchaseProductId(int index) {
        if (index < 0 || index >= pendingPurchaseIds.size()) return 0;
        return ((Integer) pendingPurchaseIds.get(index)).intValue();
    }

    /**
     * Setup may have succeeded while initState is still NotInitialized, for example when some
     * product got no details.
     */
    boolean isLoaded() {
        return setupResultCode == 0
            && initState == InitState.Initialized;
    }

    /**
     * Example: a non-consumable with pendingCount 1 reports not purchased until finishPurchase
     * lowers the count to 0, then reports its purchaseState; consumables always report not
     * purchased.
     */
    int getPurchaseState(int productId) {
        synchronized (products) {
            ProductRecord product = findProductById(productId);
            if (product == null) {
                Log.e("IAPDevice", "Can't find IAP with id " + productId);
                return PurchaseState.STATE_NOT_PURCHASED.ordinal();
            }

            // Consumables and products with pending grants report not-purchased
            boolean purchased = !product.consumable && product.pendingCount <= 0;

            return purchased ? product.purchaseState.ordinal() : PurchaseState.STATE_NOT_PURCHASED.ordinal();
        }
    }

    /**
     * Returns the price string as the store formatted it, not priceAmount.
     */
    String getPrice(int productId) {
        synchronized (products) {
            ProductRecord product = findProductById(productId);
            if (product == null) {
                Log.e("IAPDevice", "Can't find IAP with id " + productId);
                return "Not Available";
            }

            if (product.details == null) {
                Log.e("IAPDevice", "IAP data for product '" + product.sku + "' not available");
                return "Not Available";
            }

            return product.details.price;
        }
    }

    /**
     * Both null cases return the same "Not Available" text as getPrice.
     */
    String getDescription(int productId) {
        synchronized (products) {
            ProductRecord product = findProductById(productId);
            if (product == null) {
                Log.e("IAPDevice", "Can't find IAP with id " + productId);
                return "Not Available";
            }

            if (product.details == null) {
                Log.e("IAPDevice", "IAP data for product '" + product.sku + "' not available");
                return "Not Available";
            }

            return product.details.description;
        }
    }

    //    Initialization

    public boolean init(String iapXml) {
        // A loaded device returns true without parsing again.
        if (isLoaded()) return true;
        // On a parse failure, records added before the failing element stay in the list and no
        // setup starts.
        if (!parseIapXml(iapXml)) return false;
        // Counts load after parsing because loadSavedCounts applies them only to products already
        // in the list.
        loadSavedCounts();
        startBillingSetup();
        return true;
    }

    /**
     * The client is ended and dropped only when d() returns true; otherwise it is kept.
     */
    public synchronized void destroy() {
        Log.d("IAPDevice", "Destroying the manager.");

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    //  XML PARSING

    private boolean parseIapXml(String data) {
        // Namespaces are not used by the IAP XML.
        try {
            // Expects a root inAppPurchases whose inAppPurchase children carry productId,
            // isConsumable and androidProductId; other elements and all nested content are
            // skipped.
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(data));

            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, "", "inAppPurchases");

            // The loop stops at the first end tag seen at this level, which is the root's closing
            // tag because skipElement consumes each child's own end tag.
            while (xpp.next() != XmlPullParser.END_TAG) {
                if (xpp.getEventType() != XmlPullParser.START_TAG) continue;
                if (xpp.getName().equals("inAppPurchase")) {
                    // A missing or non-numeric productId throws and the general catch below
                    // returns false; a missing isConsumable parses as false.
                    int productId = Integer.parseInt(xpp.getAttributeValue("", "productId"));
                    boolean consumable = Boolean.parseBoolean(xpp.getAttributeValue("", "isConsumable"));
                    String sku = xpp.getAttributeValue("", "androidProductId");

                    products.add(new ProductRecord(productId, sku, consumable));

                    // skipElement leaves the parser on this element's end tag, which the require
                    // on the next line checks.
                    skipElement(xpp);
                    xpp.require(XmlPullParser.END_TAG, "", "inAppPurchase");
                } else {
                    skipElement(xpp);
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("IAPDevice", "Error parsing iap xml!");
            return false;
        } catch (Exception e) {
            Log.e("IAPDevice", "Error reading IAP xml! " + e.getMessage());
            return false;
        }

        return true;
    }

    //  Billing operations

    private void startBillingSetup() {
        // With no client, nothing starts and update() keeps retrying on its countdown.
        if (billingClient == null) {
            setupInProgress = false;
            return;
        }

        setupInProgress = true;

        try {
            // Both listener methods lock on the device, so their state changes cannot interleave
            // with update() or purchase callbacks.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    synchronized (GoogleIAPDevice.this) {
                        int responseCode = result.getResponseCode();
                        Log.d("IAPDevice", "Setup finished. Response code: " + responseCode);

                        setupInProgress = false;
                        setupResultCode = responseCode;

                        // Only success marks the device connected and queries details; other codes
                        // leave connected false, so update() retries once its countdown runs out.
                        if (responseCode == 0) {
                            refreshCountdown = DateUtils.HOUR_IN_MILLIS;
                            connected = true;
                            refreshProductDetails();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Connection lost; update() retries the setup.
                    synchronized (GoogleIAPDevice.this) {
                        connected = false;
                        setupInProgress = false;
                    }
                }
            });
        } catch (Exception e) {
            // Clearing the flag lets update() try again.
            Log.e("IAPDevice", e.getMessage());
            setupInProgress = false;
        }
    }

    /**
     * Products with an empty SKU are left out; they can never get details, so initState cannot
     * stay Initialized while one exists.
     */
    private void refreshProductDetails() {
        if (billingClient != null) {
            List productList = new ArrayList();
            Iterator it = products.iterator();
            while (it.hasNext()) {
                ProductRecord p = (ProductRecord) it.next();
                if (!p.sku.isEmpty()) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(p.sku).setProductType("inapp").build());
                }
            }

            // With nothing to query no callback runs, so initState stays NotInitialized.
            if (!productList.isEmpty()) {
                querySkuDetails(productList);
            }
        }
    }

    /**
     * Fills details for each returned entry and then queries owned purchases, so product records
     * are ready before purchases are matched against them.
     */
    private void querySkuDetails(List productList) {
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList);
        billingClient.queryProductDetailsAsync(builder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult queryResult, QueryProductDetailsResult detailsResult) {
                synchronized (GoogleIAPDevice.this) {
                    if (queryResult.getResponseCode() == 0) {
                        Iterator it = detailsResult.getProductDetailsList().iterator();
                        while (it.hasNext()) {
                            ProductDetails skuEntry = (ProductDetails) it.next();
                            ProductRecord product = findProductBySku(skuEntry.getProductId());
                            if (product == null) {
                                Log.w("IAPDevice", "querySkuDetailsAsync(): Product '" + skuEntry.getProductId() + "' was not found.");
                                continue;
                            }

                            // An entry with no one-time offer leaves its product without details, which
                            // keeps initState NotInitialized below.
                            ProductDetails.OneTimePurchaseOfferDetails offer = skuEntry.getOneTimePurchaseOfferDetails();
                            if (offer != null) {
                                product.details = new SkuInfo();
                                product.skuDetails = skuEntry;
                                product.details.title = skuEntry.getTitle();
                                product.details.description = skuEntry.getDescription();
                                product.details.price = offer.getFormattedPrice();
                                // The amount is divided by 1000 as a long, then by 1000.0.
                                // Example: 1990000 becomes 1990, then 1.99; 1990500 also gives
                                // 1.99, since the first division drops the remainder.
                                product.details.priceAmount = (float) (offer.getPriceAmountMicros() / 1000L / 1000.0);
                                product.details.currencyCode = offer.getPriceCurrencyCode();
                            }
                        }

                        // Clear the refresh flag and query owned purchases
                        needsRefresh = false;
                        // Purchases are queried even when some product lacks details.
                        queryPurchases();
                        // Set first and then set back if any product still has no details.
                        initState = InitState.Initialized;

                        // Confirm that all static SKUs got details from Google Play Billing
                        Iterator allProducts = products.iterator();
                        while (allProducts.hasNext()) {
                            ProductRecord p = (ProductRecord) allProducts.next();
                            if (p.details == null) {
                                initState = InitState.NotInitialized;
                                return;
                            }
                        }
                    } else {
                        // A failed query leaves the device not loaded until a later refresh
                        // succeeds.
                        initState = InitState.NotInitialized;
                    }
                }
            }
        });
    }

    private void queryPurchases() {
        if (billingClient == null) return;
        // Only in-app purchases are queried, and this object receives the result.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), this);
    }

    //  Purchase handling

    private void launchBillingFlow(ProductRecord product) {
        // Each failure branch below clears purchasingProduct before posting, so the next
        // startPurchase is not blocked.
        if (billingClient == null) {
            PurchaseResult result = PurchaseResult.Failed;
            purchasingProduct = null;
            postResult(product.productId, result);
            return;
        }

        try {
            // The flow is built from the stored details entry alone, which is why startPurchase
            // rejects products without one.
            ImmutableList details = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.skuDetails).build()
            );

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(details)
                .build();

            // A 0 response means the flow started; the purchase outcome then arrives through onPurchasesUpdated(),
            // which posts the result.
            BillingResult responseResult = billingClient.launchBillingFlow(activity, flowParams);
            int responseCode = responseResult.getResponseCode();
            if (responseCode != 0) {
                // Non-OK responses: the outcome is reported on the next update().
                if (responseCode == 7) {
                    Log.d("IAPDevice", "Purchase response ITEM_ALREADY_OWNED");
                    needsRefresh = true;
                    PurchaseResult result = PurchaseResult.Failed;
                    purchasingProduct = null;
                    postResult(product.productId, result);
                } else if (responseCode == 2 || responseCode == 12) {
                    Log.d("IAPDevice", "Purchase response SERVICE_UNAVAILABLE");
                    needsRefresh = true;
                    PurchaseResult result = PurchaseResult.NetworkUnavailable;
                    purchasingProduct = null;
                    postResult(product.productId, result);
                } else {
                    Log.d("IAPDevice", "Purchase response error: " + responseCode);
                    needsRefresh = true;
                    PurchaseResult result = PurchaseResult.Failed;
                    purchasingProduct = null;
                    postResult(product.productId, result);
                }
            }
            // Purchase still in progress waiting for user input — purchasingProduct is already set
        } catch (Exception e) {
            // Any exception while building or launching is reported as Failed, and purchases are
            // queried again later.
            Log.e("IAPDevice", "makePurchase(): launchBillingFlow failed: " + e);
            needsRefresh = true;
            PurchaseResult result = PurchaseResult.Failed;
            purchasingProduct = null;
            postResult(product.productId, result);
        }
    }

    /**
     * Consumables are consumed; non-consumables are acknowledged unless g() is already true, in
     * which case a result with code 0 is built locally and passed with restoring set.
     * isActivePurchase decides whether onConsumeResponse posts the active product's result.
     */
    private void handlePurchase(final Purchase purchase, boolean consumable, final boolean isActivePurchase) {
        // Guard against duplicate processing; report PurchaseInProgress if this was the active purchase
        if (!processingPurchases.add(purchase)) {
            if (isActivePurchase && purchasingProduct != null) {
                int productId = purchasingProduct.productId;
                purchasingProduct = null;
                PurchaseResult result = PurchaseResult.PurchaseInProgress;
                postResult(productId, result);
            }
            return;
        }

        if (consumable) {
            Log.d("IAPDevice", "start consuming.");
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            // The callback runs later; onConsumeResponse is synchronized, so it serializes with
            // other callbacks.
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    GoogleIAPDevice.this.onConsumeResponse(result, purchaseToken, purchase, false, isActivePurchase);
                }
            });
        } else {
            Log.d("IAPDevice", "start acknowledging.");
            if (purchase.isAcknowledged()) {
                // Already acknowledged
                BillingResult result = BillingResult.newBuilder().setResponseCode(0).build();
                // With restoring true, onConsumeResponse reports Restored and does not raise
                // pendingCount.
                onConsumeResponse(result, purchase.getPurchaseToken(), purchase, true, isActivePurchase);
            } else {
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        onConsumeResponse(result, purchase.getPurchaseToken(), purchase, false, isActivePurchase);
                    }
                });
            }
        }
    }

    // Handles the result of a consume or acknowledge.
    public synchronized void onConsumeResponse(BillingResult result, String purchaseToken,
                                                 Purchase purchase, boolean restoring, boolean isActivePurchase) {
        // Maps the result of a consume or acknowledge to a PurchaseResult and records the grant.
        // Example: the first successful consume of a consumable raises pendingCount from 0 to 1,
        // saves it, keeps the state not purchased, and reports OK; buying it again gives 2. A
        // non-consumable already marked purchased reports Restored without raising the count.
        int responseCode = result.getResponseCode();
        Log.d("IAPDevice", "Consume response " + responseCode);

        // Removed before the result is checked, so a failed consume does not block a later query
        // from trying again.
        processingPurchases.remove(purchase);

        PurchaseResult compatResult = PurchaseResult.Failed;

        if (responseCode == 0) {
            if (restoring) {
                compatResult = PurchaseResult.Restored;
            } else {
                compatResult = PurchaseResult.OK;
            }

            List skuList = purchase.getProducts();
            Iterator sit = skuList.iterator();
            while (sit.hasNext()) {
                ProductRecord p = findProductBySku((String) sit.next());
                if (p == null) continue;

                synchronized (products) {
                    // The count rises only from the not-purchased state, so a non-consumable is
                    // counted once, while a consumable stays not purchased and is counted on every
                    // success.
                    if (p.purchaseState == PurchaseState.STATE_NOT_PURCHASED) {
                        if (!restoring) {
                            p.pendingCount++;
                            savePendingCounts();
                        }
                        if (!p.consumable) {
                            p.purchaseState = PurchaseState.STATE_PURCHASED;
                        }
                    } else {
                        compatResult = PurchaseResult.Restored;
                    }
                    p.pending = false;
                }

                // Report the purchase to AppsFlyer when the product has a currency code.
                SkuInfo detail = p.details;
                // An event is sent only when the product has details with a currency code; the
                // revenue value is the formatted price string.
                if (detail != null && detail.currencyCode != null) {
                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("af_revenue", detail.price);
                    eventValues.put("af_content_type", "coins");
                    eventValues.put("af_content_id", p.sku);
                    // Both order_id and af_receipt_id take the purchase's order id.
                    eventValues.put("order_id", purchase.getOrderId());
                    eventValues.put("af_receipt_id", purchase.getOrderId());
                    eventValues.put("af_currency", "USD");
                    AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "af_purchase", eventValues);
                }

            }

        } else if (responseCode == 2 || responseCode == 12) {
            // A refresh is requested so the purchase comes back from a later query and is consumed
            // again.
            compatResult = PurchaseResult.NetworkUnavailable;
            needsRefresh = true;
        } else {
            // Any other code keeps Failed and requests a refresh.
            needsRefresh = true;
        }

        // Purchases from onQueryPurchasesResponse() or from other products never post a result here; only the active
        // purchase is reported.
        if (isActivePurchase && purchasingProduct != null) {
            int productId = purchasingProduct.productId;
            purchasingProduct = null;
            postResult(productId, compatResult);
        }
    }

    //  QUERIES

    // Per-frame maintenance: setup retries, product refresh, purchase queries and callback dispatch.
    synchronized void update(float deltaTime) {
        // deltaTime is subtracted from both countdowns; they are reset to their start values when
        // they fire, not carried over.
        try {
            if (isNetworkAvailable()) {
                setupRetryCountdown -= deltaTime;
                // Example: with the countdown at 10000 and deltaTime 16 per call, a retry starts
                // after 625 calls, as long as the network stays available.
                if (!connected && !setupInProgress && setupRetryCountdown <= 0.0f) {
                    setupRetryCountdown = 10000.0f;
                    startBillingSetup();
                }

                refreshCountdown -= deltaTime;
                if (connected && refreshCountdown <= 0.0f) {
                    refreshCountdown = DateUtils.HOUR_IN_MILLIS;
                    refreshProductDetails();
                }

                // Waiting until no purchase is in flight matches the condition onQueryPurchasesResponse() uses, so
                // queried purchases are processed instead of deferred again.
                if (isLoaded() && connected && needsRefresh && purchasingProduct == null) {
                    needsRefresh = false;
                    queryPurchases();
                }
            } else {
                // No network: retry setup as soon as it returns and re-query purchases then.
                setupRetryCountdown = 0.0f;
                needsRefresh = true;
            }
        } catch (Exception e) {
            // Reset connection state so the setup is retried.
            Log.e("IAPDevice", "update(): billing maintenance failed, will retry next frame: " + e);
            // connected is cleared, so the next pass retries setup once the countdown runs out.
            resetState();
        }

        // Outside the try block, so queued results are still delivered when maintenance throws.
        dispatchResults();
    }

    /**
     * update() still holds this object's lock while native callbacks run.
     */
    private void dispatchResults() {
        // Copy and clear the queue under its lock, then call into native code without holding it.
        ArrayList snapshot;
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.isEmpty()) return;
            // Results posted while the snapshot is being dispatched go into the now empty queue
            // and are delivered on the next update().
            snapshot = new ArrayList(pendingCallbacks);
            pendingCallbacks.clear();
        }

        Iterator it = snapshot.iterator();
        while (it.hasNext()) {
            CallbackEvent event = (CallbackEvent) it.next();
            nativeCallbackPurchaseComplete(event.productId, event.resultCode);
        }
    }

    //  Utility

    /** Reset the connection state after an exception so the setup is retried. */
    private void resetState() {
        // initState is not touched, so once a new setup reports 0 the device counts as loaded
        // again without a new detail query.
        connected = false;
        setupInProgress = false;
        setupResultCode = -1;
        setupRetryCountdown = 10000.0f;
        needsRefresh = true;
    }

    /** Queue a native callback for game-thread dispatch. Safe to call from any thread. */
    private void postResult(int productId, PurchaseResult result) {
        synchronized (pendingCallbacks) {
            // Any thread may post; only dispatchResults reads the queue.
            pendingCallbacks.add(new CallbackEvent(productId, result.ordinal()));
        }
    }

    private boolean isNetworkAvailable() {
        // A non-null active network means some network is up, not that the billing service can be
        // reached.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetwork() != null;
    }

    /**
     * Linear scan returning the first record whose SKU equals the argument, or null when none
     * matches.
     */
    private ProductRecord findProductBySku(String sku) {
        Iterator it = products.iterator();
        while (it.hasNext()) {
            ProductRecord product = (ProductRecord) it.next();
            if (product.sku.equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Linear scan; with duplicate ids, later records are never found.
     */
    private ProductRecord findProductById(int productId) {
        Iterator it = products.iterator();
        while (it.hasNext()) {
            ProductRecord product = (ProductRecord) it.next();
            if (product.productId == productId) {
                return product;
            }
        }
        return null;
    }

    /**
     * The size is read once and cast to int; further reads fill the array when the first read
     * returns fewer bytes. Returns null if an IOException is thrown.
     */
    private byte[] readFileBytes(File file) {
        int fileSize = (int) file.length();
        byte[] output = new byte[fileSize];
        byte[] temp = new byte[fileSize];

        try {
            FileInputStream fis = new FileInputStream(file);
            int bytesRead = fis.read(output, 0, fileSize);
            if (bytesRead < fileSize) {
                for (int remainingBytes = fileSize - bytesRead; remainingBytes > 0; remainingBytes -= bytesRead) {
                    bytesRead = fis.read(temp, 0, remainingBytes);
                    System.arraycopy(temp, 0, output, fileSize - remainingBytes, bytesRead);
                }
            }
            fis.close();
        } catch (IOException e) {
            Log.e("IAPDevice", "fullyReadFileToBytes() failed, status " + e.getMessage());
            return null;
        }

        return output;
    }

    // Self-inverse XOR masks — same operation decodes and encodes. Obfuscation, not encryption;
    // defeats casual pattern scans but not reverse engineering.
    private byte[] xorBytes(byte[] data) {
        // Changes the array in place and returns it; positions whose index mod 3 is 0, 1 or 2 each
        // use their own fixed mask.
        if (data == null || data.length == 0) return data;
        final byte seed1 = (byte)0xd5;
        final byte seed2 = (byte)0xca;
        final byte seed3 = (byte)0x64;
        for (int i = 0; i < data.length; i += 3) data[i] = (byte)(data[i] ^ seed1);
        for (int i = 1; i < data.length; i += 3) data[i] = (byte)(data[i] ^ seed2);
        for (int i = 2; i < data.length; i += 3) data[i] = (byte)(data[i] ^ seed3);
        return data;
    }

    /** Binary format: [int: productCount] repeated: { [int: productId] [int: pendingCount] }
     *  XOR-encoded on disk. Only products with a positive pending count are written. */
    private void savePendingCounts() {
        // Lock products so the snapshot is consistent.
        synchronized (products) {
            // Example: only product 5 with count 2 is active, so the buffer is 12 bytes holding 1,
            // 5, 2 as big-endian ints, which are then masked and written over the file.
            int activeCount = 0;
            for (Iterator it = products.iterator(); it.hasNext(); ) {
                if (((ProductRecord) it.next()).pendingCount > 0) activeCount++;
            }
            // 4 bytes header + 8 bytes per active product (4 id + 4 count). allocate() zero-fills.
            ByteBuffer buf = ByteBuffer.allocate(4 + activeCount * 8);
            buf.putInt(activeCount);
            for (Iterator it = products.iterator(); it.hasNext(); ) {
                ProductRecord p = (ProductRecord) it.next();
                if (p.pendingCount > 0) {
                    buf.putInt(p.productId);
                    buf.putInt(p.pendingCount);
                }
            }
            // The write result is ignored; on failure the in-memory counts stay and the next save
            // writes them again.
            writeFile(saveFile, xorBytes(buf.array()));
        }
    }

    private void loadSavedCounts() {
        synchronized (products) {
            // Without a file every count keeps its constructor value of zero.
            if (!saveFile.exists()) return; // No saved counts yet.

            byte[] content = readFileBytes(saveFile);
            if (content != null) {
                xorBytes(content);
                try {
                    // A malformed record throws BufferUnderflowException and ends the load.
                    ByteBuffer buf = ByteBuffer.wrap(content);
                    // The record count comes from the file; each record overwrites the matching
                    // product's count, and ids with no matching product are skipped.
                    int numProducts = buf.getInt();
                    for (int i = 0; i < numProducts; i++) {
                        int productId = buf.getInt();
                        int count = buf.getInt();
                        ProductRecord product = findProductById(productId);
                        if (product != null) {
                            product.pendingCount = count;
                        }
                    }
                } catch (Exception e) {
                    // Malformed data: keep the counts read so far.
                }
            }
        }
    }

    //  XML helper

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must be called on a start tag. Example: for <a><b/></a> the depth goes 1, 2 at b's
        // start, 1 at b's end, 0 at a's end, leaving the parser on a's end tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int result = parser.next();
            switch (result) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    //  Activity result forwarding

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Play Billing handles the result itself; nothing to do here.
        synchronized (this) {
        }
        // Always returns false.
        return false;
    }

    /**
     * Replaces the file's contents; null data writes an empty file. A failure is logged and
     * returns false.
     */
    private boolean writeFile(File file, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (data == null) {
                fos.write(new byte[0]);
            } else {
                fos.write(data);
            }
            fos.close();
            return true;
        } catch (Exception e) {
            Log.v("IAPDevice", "writeFile(): can't write savegame.");
            return false;
        }
    }

    /** Marks purchase data as stale so update() queries purchases again. */
    public void requestRefresh() {
        // Clearing the flag belongs to update(), which queries purchases on its next pass once
        // loaded, connected and no purchase is in flight.
        needsRefresh = true;
    }
}
