package com.welnetra.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// PurchaseManager is intended to be instantiated, not used statically.
// - To determine which products are okay, PurchaseManager must be initialized w/ the current expected set
//   of available productIDs.
// - To determine if a product has been purchased, use purchaseOkayForProductID() with a product ID.
// - To find out if purchases are "okay" (at least one has been purchased),
//   we search through the list from init - so only use those productIDs.
// - Simulation mode is enabled automatically when running on an emulator ("sdk" device model).
// - Use subscriptionYearForProductID to extract year subscription from product ID. If year == 0,
//   product is not a "season" subscription.

public class PurchaseManager extends EventDispatcher {
    public static final String PurchaseSuccessful = "InAppPurchaseManager_PurchaseSuccessful";
    public static final String RestoreFailed = "InAppPurchaseManager_RestoreFailed";
    public static final String PurchaseFailed = "InAppPurchaseManager_PurchaseFailed";
    public static final String RestoreSuccessful = "InAppPurchaseManager_RestoreSuccessful";
    public static final String SubscriptionExpired = "InAppPurchaseManager_SubscriptionExpired";
    public static final String TransactionCompleted = "PurchaseManager_TransactionCompleted";
    public static final String ProductDetailsAvailable = "PurchaseManager_ProductDetailsAvailable";
    public static final String PurchasingDisabled = "PurchaseManager_PurchasingDisabled";
    public static final String PurchaseReturned = "PurchaseManager_PurchaseReturned";

    public boolean multiplePurchasesOkay = false;

    private BillingClient billingClient = null;
    private String name = "";
    private ArrayList<String> availableProductIDs = null;
    private boolean canMakePurchases = false;
    private boolean initialized = false;
    private Hashtable<String, SkuDetails> skuDetails = new Hashtable();
    private String pendingProductID;
    private boolean processingPurchaseOrRestore = false;
    private long lastQueryTimestamp = 0;

    // For simulating purchases.
    public static boolean sSimulated = Build.MODEL.toLowerCase().contains("sdk");
    public static boolean sDebug = false;
    private PurchaseAlertListener purchaseAlertListener = new PurchaseAlertListener();
    public static boolean sConsumeOnLaunch = false;
    public static boolean sIgnoreInitialRestore = false;

    // !!! DEBUG ONLY!!!
    public static boolean sSimulatedRestoreFailsFirstTime = false;

    public PurchaseManager(String name_) {
        name = name_;
        loadLastAvailableProducts();
    }

    public void init(Context context, ArrayList<String> productIDs) {
        if (sDebug) LogUtils.log("Billing: Initializing..." + (sSimulated ? " (Simulated)" : ""));
        if (productIDs == null || productIDs.size() == 0) return;
        if (initialized) return;
        initialized = true;
        availableProductIDs = productIDs;
        saveLastAvailableProducts();

        if (sConsumeOnLaunch) {
            deletePurchases();
        }

        if (sSimulated) {
            if (sDebug) LogUtils.log("PurchaseManager.init() (Simulated)");
            createSimulatedDetails();
            canMakePurchases = true;
        }
        else {
            if (sDebug) LogUtils.log("PurchaseManager.init(): starting BillingClient");
            startBillingClient(context);
        }
    }

    // Note: If you delete purchases, when init is called again (on Launch),
    // all previous purchases will appear as if new.  This is usually distasteful.
    // Only do this if you know what you are doing.
    public void deletePurchases() {
        if (! initialized) return;
        if (availableProductIDs == null || availableProductIDs.size() == 0) return;
        for (String id : availableProductIDs) {
            UserDefaults.getInstance().deleteKey(id + "_purchased");
        }

        dispatchEvent(new Event(TransactionCompleted));
    }

    // Re-checks purchases when the app is activated.
    public void activated() {
        if (! initialized) return;
        if (sSimulated) return;

        // Only check for purchases at most once an hour.
        if (lastQueryTimestamp > 0
        && System.currentTimeMillis() < lastQueryTimestamp + Conversions.hoursToMilliseconds(1.0)) return;
        lastQueryTimestamp = System.currentTimeMillis();

        queryPurchases(false);
    }

    // Use this method to mark a code redeemed and it's corresponding purchase "okay"
    // for a given productID.  The redeemed key will be used to restore previous purchases, so
    // that you don't erase a user's redeemed codes.
    public void redeemCodeForProductID(String productID) {
        setPurchaseOkayForProductID(productID);
        UserDefaults.getInstance().setBoolean(productID + "_redeemed", true);
    }

    public boolean codeRedeemedForProductID(String productID) {
        return UserDefaults.getInstance().getBoolean(productID + "_redeemed", false);
    }

    // Pro, Basic, etc should all be considered upgrades.
    public boolean isSeasonUpgradeForProductID(String name) {
        return subscriptionYearForProductID(name) > 0;
    }

    // Assume that all subscriptions have a 4 digit year in the productID.
    // Return the year included in the productID for upgrades. Return 0 for
    // non-subscriptions.
    public int subscriptionYearForProductID(String productID) {
        if (productID == null || productID.length() == 0) return 0;

        Pattern pattern = Pattern.compile("([0-9][0-9][0-9][0-9])");
        Matcher matcher = pattern.matcher(productID);
        if (matcher.find()) return Integer.parseInt(matcher.group());
        return 0;
    }

    public boolean isRecurringSubscriptionForProductID(String productID) {
        return isYearlySubscriptionForProductID(productID) || isMonthlySubscriptionForProductID(productID);
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isMonthlySubscriptionForProductID(String productID) {
        return productID.contains("monthly") || productID.contains("montly");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isYearlySubscriptionForProductID(String productID) {
        return productID.contains("yearly");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isBasicUpgrade(String productID) {
        if (productID == null || productID.length() == 0) return false;
        return productID.contains("basic");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isTeamUpgrade(String productID) {
        if (productID == null || productID.length() == 0) return false;
        return productID.contains("team");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isProUpgrade(String productID) {
        if (productID == null || productID.length() == 0) return false;
        return productID.contains("team")
        || productID.contains("spazio")
        || productID.contains("velo");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    private boolean isTip(Purchase purchase) {
        if (isSuperTip(purchase)) return false;
        ArrayList<String> skus = purchase.getSkus();
        for (String sku : skus) {
            if (isTip(sku)) return true;
        }
        return false;
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isTip(String productID) {
        if (isSuperTip(productID)) return false;
        if (productID == null || productID.length() == 0) return false;
        return productID.contains("tip");
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    private boolean isSuperTip(Purchase purchase) {
        ArrayList<String> skus = purchase.getSkus();
        for (String sku : skus) {
            if (isSuperTip(sku)) return true;
        }
        return false;
    }

    // Simple strings that can only be used in very specific circumstances where the
    // productIDs are very controlled.
    public boolean isSuperTip(String productID) {
        if (productID == null || productID.length() == 0) return false;
        return productID.contains("super_tip");
    }

    public boolean canMakePurchases() {
        return canMakePurchases;
    }

    public boolean canMakePurchasesForProductID(String productID) {
        return canMakePurchases && getSkuDetailsForProductID(productID) != null;
    }

    public boolean purchaseOkay() {
        if (availableProductIDs == null || availableProductIDs.size() == 0) return false;
        for (String productID : availableProductIDs) {
            if (purchaseOkayForProductID(productID)) return true;
        }
        return false;
    }

    public boolean megaPurchaseOkay() {
        if (availableProductIDs == null || availableProductIDs.size() == 0) return false;
        for (String productID : availableProductIDs) {
            if (isTeamUpgrade(productID) && purchaseOkayForProductID(productID)) return true;
        }
        return false;
    }

    public boolean purchaseOkayForProductID(String productID) {
        if (availableProductIDs == null || availableProductIDs.size() == 0) return false;
        return UserDefaults.getInstance().getBoolean(productID + "_purchased", false);
    }

    public void setPurchaseOkayForProductID(String productID) {
        if (productID == null || productID.length() == 0) return;
        if (availableProductIDs == null || availableProductIDs.size() == 0) return;

        if (sDebug) LogUtils.log("Billing: Marking purchase as okay: " + productID + (sSimulated ? " (Simulated)" : ""));
        UserDefaults.getInstance().setBoolean(productID + "_purchased", true);
    }

    public void setPurchaseNotOkayForProductID(String productID) {
        if (productID == null || productID.length() == 0) return;

        if (sDebug) LogUtils.log("Billing: Marking purchase as NOT okay: " + productID + (sSimulated ? " (Simulated)" : ""));
        UserDefaults.getInstance().setBoolean(productID + "_purchased", false);
    }

    /**
     * Retrieves a list of purchases made so far from the BillingClient
     * and restores them - marking restored purchases as purchased.
     * @return Returns true only when a simulated restore was started.
     */
    public boolean restorePurchases() {
        if (! initialized) return false;
        if (availableProductIDs == null || availableProductIDs.size() == 0) return false;
        if (processingPurchaseOrRestore) return false;
        if (sSimulated) return simulatedRestore();
        queryPurchases(true);
        return false;
    }

    /**
     * Purchase an item.
     * @param activity Activity for presenting the purchase UI flow
     * @param productId ProductId in the shop
     */
    public boolean makePurchaseForProductID(Activity activity, String productId) {
        return makePurchaseForProductID(activity, productId, null);
    }

    public boolean makePurchaseForProductID(Activity activity, String productId, String oldPurchaseToken) {
        try {
            if (! initialized) {
                return false;
            }

            if (! canMakePurchasesForProductID(productId)) {
                return false;
            }

            if (! multiplePurchasesOkay && purchaseOkayForProductID(productId)) {
                return false;
            }

            if (processingPurchaseOrRestore) return false;

            if (sDebug) LogUtils.log("Billing: Launching purchase flow." + (sSimulated ? " (Simulated)" : ""));
            if (sSimulated) return simulatedPurchase(activity, productId);

            SkuDetails skuDetails = getSkuDetailsForProductID(productId);
            if (skuDetails == null) return false;

            // Launch the Google Play purchase flow. Results are delivered to purchasesUpdatedListener.
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails);

            // For subscription updates, the old purchase token must be supplied.
            if (oldPurchaseToken != null && oldPurchaseToken.length() > 0) {
                // Replacement mode 1: replace the old subscription immediately, with time proration.
                BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams
                    .newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .setSubscriptionReplacementMode(1)
                    .build();
                builder.setSubscriptionUpdateParams(updateParams);
            }
            BillingFlowParams flowParams = builder.build();
            BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return false;

            pendingProductID = productId;
            processingPurchaseOrRestore = true;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }


    private SkuDetails getSkuDetailsForProductID(String productID) {
        return skuDetails.get(productID);
    }

    public String getPriceForProductID(String productID) {
        return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getPrice() : null;
    }

    public String getIntroductoryPriceForProductID(String productID) {
        return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getIntroductoryPrice() : null;
    }

    public String getTitleForProductID(String productID) {
        return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getTitle() : null;
    }

    public String getDescriptionForProductID(String productID) {
        return getSkuDetailsForProductID(productID) != null ? getSkuDetailsForProductID(productID).getDescription() : null;
    }

    private void loadLastAvailableProducts() {
        ArrayList<String> result = new ArrayList<>();
        String string = UserDefaults.getInstance().getString(getAvailableProductsCacheKey(), null);
        if (string == null || string.length() <= 0) return;

        ArrayList<String> array = new ArrayList<>();
        String[] lines = string.split(",");
        for (String line : lines) {
            result.add(line);
        }
        availableProductIDs = result;
    }

    private void saveLastAvailableProducts() {
        String string = "";
        if (availableProductIDs != null && availableProductIDs.size() > 0) {
            for (String productID : availableProductIDs) {
                string = StringUtils.appendWithSeparator(string, productID, ",");
            }
        }
        UserDefaults.getInstance().setString(getAvailableProductsCacheKey(), string);
    }

    private String getAvailableProductsCacheKey() {
        return name + "_availableProductIDs";
    }

    /**
     * Creates the BillingClient and connects to the billing service.
     */
    private void startBillingClient(Context context) {
        billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build();

        // startConnection is asynchronous; the result arrives in the listener below.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The billing client is ready. You can query purchases here.
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (sDebug) LogUtils.log("PurchaseManager.onBillingSetupFinished() OK.");
                    canMakePurchases = true;
                    billingClientConnected();
                }
                else {
                    if (sDebug) LogUtils.log("PurchaseManager.onBillingSetupFinished() not OK: " + billingResult);
                    canMakePurchases = false;
                    dispatchEventOnMainThread(PurchasingDisabled);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (sDebug) LogUtils.log("PurchaseManager.onBillingServiceDisconnected()");
                canMakePurchases = false;
                dispatchEventOnMainThread(PurchasingDisabled);
            }
        });
    }

    private void billingClientConnected() {
        // Now that we are connected, we can query for sku info.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(availableProductIDs).setType(getSkuType());
        billingClient.querySkuDetailsAsync(builder.build(), skuDetailsResponseListener);

        // Also query existing purchases; results arrive asynchronously.
        queryPurchases(false);
    }

    private String getSkuType() {
        return (availableProductIDs != null && availableProductIDs.size() > 0 && isRecurringSubscriptionForProductID(availableProductIDs.get(0))) ?
        BillingClient.SkuType.SUBS :
        BillingClient.SkuType.INAPP;
    }

    // Check for owned purchases and update the stored purchase state accordingly.
    private void queryPurchases(final boolean thisQueryIsAttemptedRestore) {
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchases(purchases, thisQueryIsAttemptedRestore);
                }
            }
        };
        billingClient.queryPurchasesAsync(getSkuType(), listener);
    }

    private void processPurchases(List<Purchase> purchases, boolean thisQueryIsAttemptedRestore) {
        boolean purchasedOrRestoredSomething = false;
        boolean returnedSomething = false;
        boolean expired = false;

        for (String productID : availableProductIDs) {
            Purchase purchase = findPurchaseForProductID(purchases, productID);

            if (purchase != null) {
                // For debugging - tip should be purchased and charged every time. So normally, never okay.
                if (sConsumeOnLaunch) {
                    consumePurchase(purchase);
                    continue;
                }

                // Mark as purchased
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // For debugging only
                    if (sIgnoreInitialRestore) {
                        sIgnoreInitialRestore = false;
                        return;
                    }

                    // Deliver the item
                    if (!purchaseOkayForProductID(productID)) {
                        setPurchaseOkayForProductID(productID);
                        purchasedOrRestoredSomething = true;
                    }

                    // Consume, after delay.
                    if (isTip(productID) || isSuperTip(purchase)) consumePurchaseAfterDelay(purchase);
                } else {
                    if (purchaseOkayForProductID(productID) && !codeRedeemedForProductID(productID)) {
                        // Purchase was returned. Mark not okay.
                        setPurchaseNotOkayForProductID(productID);
                        returnedSomething = true;
                    }
                }
            }
            // Mark as expired
            else if (isRecurringSubscriptionForProductID(productID) && purchaseOkayForProductID(productID) && !codeRedeemedForProductID(productID)) {
                // Mark as not purchased.
                setPurchaseNotOkayForProductID(productID);
                expired = true;
            }
        }

        if (purchasedOrRestoredSomething) {
            if (sDebug) LogUtils.log("Billing: Purchase Restored.");
            restoreCompleted();
        }
        else if (thisQueryIsAttemptedRestore) {
            if (sDebug) LogUtils.log("Billing: Restore Failed.");
            restoreFailed();
        }
        else if (returnedSomething) {
            if (sDebug) LogUtils.log("Billing: Purchase Returned.");
            dispatchEventOnMainThread(PurchaseReturned);
            dispatchEventOnMainThread(TransactionCompleted);
        }
        else if (expired) {
            if (sDebug) LogUtils.log("Billing: Purchase Expired.");
            dispatchEventOnMainThread(SubscriptionExpired);
            dispatchEventOnMainThread(TransactionCompleted);
        }
    }

    /**
     * Acknowledges a purchase if it has not been acknowledged yet.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) return;

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        });
    }

    // Consumes the purchase after a one second delay, so it can be purchased again.
    private void consumePurchaseAfterDelay(Purchase purchase) {
        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            public void run() {
                consumePurchase(purchase);
            }
        }, 1000);
    }

    // Consumes the purchase; retries after a delay if the call fails with an error.
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        ConsumeResponseListener responseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    consumePurchaseAfterDelay(purchase);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, responseListener);
    }




    // Stores the fetched SkuDetails for the available products.
    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                if (sDebug) LogUtils.log("PurchaseManager.onSkuDetailsResponse() not OK: " + billingResult.getResponseCode());
                canMakePurchases = false;
                dispatchEventOnMainThread(PurchasingDisabled);
                return;
            }

            if (sDebug) LogUtils.log("PurchaseManager.onSkuDetailsResponse() OK.");
            for (String productID : availableProductIDs) {
                SkuDetails details = findDetailsForProductID(skuDetailsList, productID);
                if (details != null) {
                    skuDetails.put(productID, details);
                }
            }
            dispatchEventOnMainThread(ProductDetailsAvailable);
        }
    };

    private SkuDetails findDetailsForProductID(List<SkuDetails> list, String productID) {
        for (int i = 0; i < list.size(); ++i) {
            SkuDetails details = list.get(i);
            if (details.getSku().equalsIgnoreCase(productID)) return details;
        }
        return null;
    }

    private ArrayList<Purchase> findPurchasesForProductID(List<Purchase> list, String productID) {
        ArrayList<Purchase> result = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            Purchase purchase = list.get(i);
            ArrayList<String> skus = purchase.getSkus();
            for (String sku : skus) {
                if (sku.equalsIgnoreCase(productID))
                    result.add(purchase);
            }
        }
        return result;
    }

    private Purchase findPurchaseForProductID(List<Purchase> list, String productID) {
        for (int i = 0; i < list.size(); ++i) {
            Purchase purchase = list.get(i);
            ArrayList<String> skus = purchase.getSkus();
            for (String sku : skus) {
                if (sku.equalsIgnoreCase(productID))
                    return purchase;
            }
        }
        return null;
    }

    private void purchaseCompleted() {
        processingPurchaseOrRestore = false;
        setPurchaseOkayForProductID(pendingProductID);
        pendingProductID = null;
        dispatchEventOnMainThread(new Event(PurchaseSuccessful));
        dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void purchaseFailed() {
        processingPurchaseOrRestore = false;
        pendingProductID = null;
        dispatchEventOnMainThread(new Event(PurchaseFailed));
        dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void restoreCompleted() {
        processingPurchaseOrRestore = false;
        dispatchEventOnMainThread(new Event(RestoreSuccessful));
        dispatchEventOnMainThread(new Event(TransactionCompleted));
    }

    private void restoreFailed() {
        processingPurchaseOrRestore = false;
        dispatchEvent(new Event(RestoreFailed));
        dispatchEvent(new Event(TransactionCompleted));
    }

    // simulation stuff
    private void createSimulatedDetails() {
        for (String name : availableProductIDs) {
            try {
                boolean isTeam = isTeamUpgrade(name);
                boolean isBasic = isBasicUpgrade(name);
                boolean isPro = isProUpgrade(name);
                boolean isYearly = isYearlySubscriptionForProductID(name);
                boolean isMonthly = isMonthlySubscriptionForProductID(name);
                boolean isTip = isTip(name);
                boolean isSuperTip = isSuperTip(name);

                String title = null;
                if (isSuperTip) title = "Dinner For Milo";
                else if (isTip) title = "Coffee For Milo";
                else if (isTeam) title = "Tour Tracker TEAM";
                else if (isBasic) title = "Tour Tracker BASIC";
                else title = "Tour Tracker PRO";

                JSONObject object = new JSONObject();
                object.put("productId", name);
                object.put("type", isRecurringSubscriptionForProductID(name) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                object.put("title", title);
                object.put("description", title + " Upgrade");

                String price = "$2.99";
                if (isSuperTip) price = "$19.99";
                else if (isTip) price = "$4.99";
                else if (isTeam) price = "$7.99";
                else if (isPro) price = "$4.99";
                else if (isBasic) price = "$1.99";
                object.put("price", price);

                String introductoryPrice = "$2.99";
                if (isTeam) introductoryPrice = "$4.99";
                else if (!isPro) introductoryPrice = isBasic ? "" : "$0.99";
                object.put("introductoryPrice", introductoryPrice);

                skuDetails.put(name, new SkuDetails(object.toString()));
            }
            catch (JSONException e) {
                // Skip it.
            }
        }
    }

    private boolean simulatedRestore() {
        processingPurchaseOrRestore = true;
        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            public void run() {
                if (sSimulatedRestoreFailsFirstTime) {
                    sSimulatedRestoreFailsFirstTime = false;
                    restoreFailed();
                }
                else {
                    setPurchaseOkayForProductID(availableProductIDs.get(0));
                    restoreCompleted();
                }
            }
        }, 3000);
        return true;
    }

    private boolean simulatedPurchase(Activity activity, String productID) {
        pendingProductID = productID;
        processingPurchaseOrRestore = true;
        purchaseAlertListener.activity = activity;

        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            public void run() {
                String title = getTitleForProductID(productID);
                String price = getPriceForProductID(productID);
                String message = title != null && price != null ? "Purchase " + title + " for " + price + "?" : "Purchase " + productID + "?";
                Alert.showYesNoAlert(activity, message, purchaseAlertListener);}
        }, 1000);

        return true;
    }

    private class PurchaseAlertListener implements IEventListener {
        public Activity activity;
        public void handleEvent(Event event) {
            processingPurchaseOrRestore = false;

            if (event.type.equals(Alert.YesClicked)) {
                TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                    public void run() {purchaseCompleted();}
                }, 1000);
            }
            else purchaseFailed();
        }
    }

    // Receives the results of purchase flows.
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() OK.");
                Purchase purchase = (purchases != null && purchases.size() > 0) ? purchases.get(0) : null;
                if (purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // Not yet paid (e.g. pending); the item is delivered later by queryPurchases once purchased.
                    if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() purchase not in PURCHASED state.");
                    processingPurchaseOrRestore = false;
                    pendingProductID = null;
                    dispatchEventOnMainThread(new Event(TransactionCompleted));
                    return;
                }
                purchaseCompleted();
                if (purchase != null) {
                    // Tips are consumed so they can be bought again; everything else is acknowledged.
                    if (isTip(purchase) || isSuperTip(purchase)) consumePurchase(purchase);
                    else acknowledgePurchase(purchase);
                }
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() ITEM_ALREADY_OWNED.");
                purchaseCompleted();
            }
            else {
                if (sDebug) LogUtils.log("PurchaseManager.onPurchasesUpdated() not OK: " + result);
                purchaseFailed();
            }
        }
    };




}
