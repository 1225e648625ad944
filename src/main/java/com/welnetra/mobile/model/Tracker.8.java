package com.welnetra.mobile.model;
import android.app.Activity;
import android.content.Context;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import java.util.ArrayList;
import java.util.Date;

public class Tracker extends EventDispatcher
{

    public static String BasicSubscriptionProductID = "basicSubscriptionPurchaseID";
    public static String FreeTrialLength = "freeTrialLength";
    public static String MegaSubscriptionProductID = "megaSubscriptionPurchaseID";
    public static String ProSubscriptionProductID = "subscriptionPurchaseID";
    public static String SubscriptionYear = "subscriptionYear";

    public boolean haveInitializedSubscriptionPurchase;
    public boolean haveInitializedTipPurchase;

    public Config config = null;

    public Tour tour = null;

    public boolean userCanSeeOldTours = true;

    public boolean simulateTrialExpired = false;

    public boolean ignoreSubscriptions = false;

    //Makes it so you can see a fantasy team progress/ranking, view and start notifications even if you don't have an active subscription
    public boolean userCanSeeFantasyFree = false;
    public boolean userCanSeeNotificationsFree = false;

    public boolean fantasyRequiresMega = true;


    public boolean loginRequired = false;



    // 0 = not bought, 1 = buying, 3 = bought, 4 = free trial
    private int subscriptionPurchaseStatus = 0;



    public Context context;

    boolean paramsHasLoaded;

    private PurchaseManager videoPurchaseManager;
    private PurchaseManager subscriptionPurchaseManager;
    private PurchaseManager tipPurchaseManager;


    public boolean userCanSeeLiveData() {

        return liveUpdatesEnabled;
    }

    private boolean liveUpdatesEnabled;



    public ArrayList<KeyValueDictionary> getSponsorRegions() {
        String sponsorsInfo = getParamStringForKey("sponsors_info", null);
        if (sponsorsInfo == null) {
            sponsorsInfo = config.regions;
        }
        if ((sponsorsInfo != null) && (sponsorsInfo.length() != 0)) {
            return StringUtils.arrayOfDictionariesFromInfoString(sponsorsInfo);
        }
        return null;
    }


    public String getTipProductID() {
        return getParamStringForKey("tip_productid_android", config.tipProductID);
    }

    public boolean canPurchaseSuperTip() {
        return tipPurchaseManager.canMakePurchasesForProductID(getSuperTipProductID());
    }

    public boolean purchaseSuperTip(Activity activity) {
        return tipPurchaseManager.makePurchaseForProductID(activity, getSuperTipProductID());
    }

    public String getSuperTipProductID() {
        return getParamStringForKey("super_tip_productid_android", config.superTipProductID);
    }

    public boolean canPurchaseTip() {
        return tipPurchaseManager.canMakePurchasesForProductID(getTipProductID());
    }

    public boolean purchaseTip(Activity activity) {
        return tipPurchaseManager.makePurchaseForProductID(activity, getTipProductID());
    }

    private void initTipPurchasing() {
        if (!paramsHasLoaded) {
            return;
        }
        if (haveInitializedTipPurchase) {
            return;
        }
        haveInitializedTipPurchase = true;
        String tipProductID = getTipProductID();
        if (tipProductID.length() == 0) {
            return;
        }
        ArrayList<String> productIDs = new ArrayList<>();
        productIDs.add(tipProductID);
        if (getSuperTipProductID().length() > 0) {
            productIDs.add(getSuperTipProductID());
        }
        tipPurchaseManager.init(context, productIDs);
    }


    public int getSubscriptionYear() {
        int subscriptionYear = config.subscriptionYear;
        // fall back to the current year when the config has none
        return getParamIntForKey(SubscriptionYear, (subscriptionYear <= 0) ? (new Date().getYear() + 1900) : subscriptionYear);
    }



    public ArrayList<String> subscriptionProductIDs() {

        ArrayList<String> res = new ArrayList<>();
        if (proSubscriptionProductID().length() > 0) {
            res.add(proSubscriptionProductID());
            if (megaSubscriptionProductID().length() > 0) {
                res.add(megaSubscriptionProductID());
            }
            if (basicSubscriptionProductID().length() > 0) {
                res.add(basicSubscriptionProductID());
            }

        }
        return res;
    }


    public boolean subscriptionRequired() {
        if (simulateTrialExpired) {
            return true;
        }

        if (config.checkForSubscriptionPurchase && (proSubscriptionProductID().length() > 0)) {
            return true;
        }
        if (loginRequired) {
            return true;
        }
        return false;
    }



    public boolean someSubscriptionPurchased() {
        if (simulateTrialExpired) {
            return false;
        }
        if (subscriptionCoveredByOutside()) {
            return true;
        }
        return megaSubscriptionPurchased() || proSubscriptionPurchased() || basicSubscriptionPurchased();

    }


    public String basicSubscriptionProductID() {
        return getParamStringForKey(BasicSubscriptionProductID, config.basicSubscriptionProductID);
    }
    public boolean basicSubscriptionEnabled() {
        return subscriptionEnabledProductID(basicSubscriptionProductID());
    }
    private boolean subscriptionEnabledProductID(String productID) {
        return ((productID != null) && (productID.length() > 0));
    }
    public boolean basicSubscriptionPurchased() {
        return subscriptionPurchaseManager.purchaseOkayForProductID(basicSubscriptionProductID());
    }
    public boolean canPurchaseBasicSubscription() {
        return canPurchaseSubscriptionForProductID(basicSubscriptionProductID());
    }
    public boolean purchaseBasicSubscription() {
        return purchaseSubscriptionForProductID(basicSubscriptionProductID());
    }



    public String proSubscriptionProductID() {
        return getParamStringForKey(ProSubscriptionProductID, config.proSubscriptionProductID);
    }

    public boolean proSubscriptionEnbaled() {
        return (proSubscriptionProductID() != null) && (proSubscriptionProductID().length() > 0);
    }


    public boolean proSubscriptionPurchased() {
        if (subscriptionCoveredByOutside()) {
            return !megaSubscriptionEnabled(); //if we have a pro covered by external subscription, the megasubscription is not covered
        }
        return subscriptionPurchaseManager.purchaseOkayForProductID(proSubscriptionProductID());
    }





    public boolean subscriptionCoveredBySponsor() {
        if (simulateTrialExpired) {
            return false;
        }

        return subscriptionAuthorizedWithoutPurchase();
    }


    public boolean canPurchaseSubscriptions() {
        return subscriptionPurchaseManager.canMakePurchases();
    }
    public boolean canPurchaseSubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.canMakePurchasesForProductID(productID);
    }

    public boolean canPurchaseProSubscription() {
        return canPurchaseSubscriptionForProductID(proSubscriptionProductID());
    }

    public boolean purchaseProSubscription() {
        return purchaseSubscriptionForProductID(proSubscriptionProductID());
    }

    public boolean purchaseSubscriptionForProductID(String productID) {
        return purchaseSubscriptionForProductID(productID, null);
    }

    public boolean purchaseSubscriptionForProductID(String productID, String offer) {

        if (subscriptionPurchaseManager.purchaseOkayForProductID(productID)) { //already bought that one
            return false;
        }

        Activity activity = BaseApplication.getInstance().getRootActivity();
        return subscriptionPurchaseManager.makePurchaseForProductID(activity, productID, offer);

    }


    public boolean restorePurchase() {
        boolean res = subscriptionPurchaseManager.restorePurchases();
        return res;
    }


    public void redeemCode() {
        if (megaSubscriptionEnabled()) {
            subscriptionPurchaseManager.redeemCodeForProductID(megaSubscriptionProductID());
        }
        else {
            subscriptionPurchaseManager.redeemCodeForProductID(proSubscriptionProductID());
        }
        setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }


    public void authorizeSubscriptionWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("SubscriptionAuthorizedWithoutPurchase", true);
        setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    public boolean subscriptionAuthorizedWithoutPurchase() {
        return UserDefaults.getInstance().getBoolean("SubscriptionAuthorizedWithoutPurchase", false);
    }



    public int getSubscriptionPurchaseStatus() {
        return subscriptionPurchaseStatus;
    }



    public void setSubscriptionPurchaseStatus(int subscriptionPurchaseStatus) {

        this.subscriptionPurchaseStatus = subscriptionPurchaseStatus;

        if (tour == null) {
            setLiveUpdatesEnabled(true);
        }
        else {
            if (tour.isFreeRace()) {
                setLiveUpdatesEnabled(true);
            }
            else if (tour.isOverInRealTime && userCanSeeOldTours) {
                setLiveUpdatesEnabled(true);
            }
            else if (ignoreSubscriptions) {
                setLiveUpdatesEnabled(true);
            }
            else if (this.subscriptionPurchaseStatus == 3) {
                if (megaSubscriptionEnabled()) {

                    if (megaSubscriptionPurchased()) {
                        setLiveUpdatesEnabled(true);
                    }
                    else if (proSubscriptionPurchased() && !tour.isBonusRace()) { //pro subscription also unlocks any non-bonus race
                        setLiveUpdatesEnabled(true);
                    }
                    else if (proSubscriptionPurchased() && tour.isBonusRace() && (tour.tour_id == getFirstLiveTourID())) {
                        setLiveUpdatesEnabled(true);
                    }

                    else {
                        setLiveUpdatesEnabled(false);
                    }

                }
                else {
                    if (proSubscriptionPurchased()) {
                        setLiveUpdatesEnabled(true);
                    }
                    else {
                        setLiveUpdatesEnabled(false);
                    }
                }

                if ((tour != null) && (!userCanSeeFantasyFree)) {
                    if (fantasyRequiresMega) {
                        if (megaSubscriptionPurchased()) {
                            tour.fantasyInfo.unsuspendTeam();
                        }
                    }
                    else {
                        if (proOrMegaSubscriptionPurchased()) {
                            tour.fantasyInfo.unsuspendTeam();
                        }
                    }
                }

                if (!userCanSeeNotificationsFree) {
                    dispatchEvent("Tracker_UnsuspendNotifications");
                }

            }
            else if (this.subscriptionPurchaseStatus == 4) {
                setLiveUpdatesEnabled(true);
            }
            else if (this.subscriptionPurchaseStatus == 1) {
                if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
                    setLiveUpdatesEnabled(true);
                }
                else {
                    setLiveUpdatesEnabled(false);
                }
            }
            else if (this.subscriptionPurchaseStatus == 0) {
                if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
                    setLiveUpdatesEnabled(true);
                }
                else {
                    setLiveUpdatesEnabled(false);
                }
            }
        }
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseUpdated"));
    }


    public void deletePurchases() {

        subscriptionPurchaseManager.deletePurchases();
        videoPurchaseManager.deletePurchases();

        haveInitializedSubscriptionPurchase = false;
        setPurchaseHasBeenMadeAtSomePoint(false);
        setSubscriptionCoveredByOutsideExpirationTime(0);
        initSubscriptionPurchasing();
        dispatchEventOnMainThread("Tracker_SubscriptionTransactionCompleted");
    }



    public boolean userNeedsToBuySubscription() {

        if (simulateTrialExpired) {
            return true;
        }

        if (!subscriptionRequired()) {
            return false;
        }


        if (subscriptionPurchaseStatus == 3) {
            return false;
        }




        return true;
    }

    public boolean userNeedsToBuyMegaSubscription() {

        if (simulateTrialExpired) {
            return true;
        }

        if (!subscriptionRequired()) {
            return false;
        }
        if (!megaSubscriptionEnabled()) {
            return false;
        }


        if (megaSubscriptionPurchased()) {
            return false;
        }




        return true;
    }


    public void setHaveOfferedSecondTrial(boolean haveOffered) {
        UserDefaults.getInstance().setBoolean("haveOfferedSecondTrial2025", haveOffered);
    }

    public boolean getHaveOfferedSecondTrial() {
        return UserDefaults.getInstance().getBoolean("haveOfferedSecondTrial2025", false);
    }

    public boolean userUsingFreeTrial() {
        if (simulateTrialExpired) {
            return false;
        }
        return subscriptionPurchaseStatus == 4;
    }

    public boolean freeTrialExpired() {
        if (simulateTrialExpired) {
            return true;
        }
        return (daysOfFreeCoverageOffered() > 0) && (daysOfFreeCoverageLeft() <= 0);
    }

    public long daysSinceFreeTrialExpired() {
        if (simulateTrialExpired) {
            return 666L;
        }
        if (getTimeFreeTrialExpired() == 0L) {
            return 0L;
        }
        return Conversions.millisecondsToDays(System.currentTimeMillis() - getTimeFreeTrialExpired());
    }

    public long getTimeFreeTrialExpired() {
        return UserDefaults.getInstance().getLong("timeTrialExpired", 0L);
    }

    public void setTimeFreeTrialExpired(long time) {
        UserDefaults.getInstance().setLong("timeTrialExpired", time);
    }

    public boolean proOrMegaSubscriptionPurchased() {
        return proSubscriptionPurchased() || megaSubscriptionPurchased();
    }

    public boolean canPurchaseMegaSubscription() {
        return canPurchaseSubscriptionForProductID(megaSubscriptionProductID());
    }

    public boolean purchaseMegaSubscription() {
        if (!megaSubscriptionEnabled()) {
            return false;
        }
        if (megaSubscriptionPurchased()) {
            return false;
        }
        return purchaseSubscriptionForProductID(megaSubscriptionProductID());
    }

    public boolean megaSubscriptionEnabled() {
        return subscriptionEnabledProductID(megaSubscriptionProductID());
    }

    public boolean megaSubscriptionPurchased() {
        if (subscriptionCoveredByOutside()) {
            return megaSubscriptionEnabled();
        }
        return megaSubscriptionEnabled() && subscriptionPurchaseManager.megaPurchaseOkay();
    }

    public String megaSubscriptionProductID() {
        return getParamStringForKey(MegaSubscriptionProductID, config.megaSubscriptionProductID);
    }

    public boolean userCanSeeMegaFeature() {
        if (loginRequired) {
            return getLoginSuccessful();
        }
        if (!subscriptionRequired()) {
            return true;
        }
        if (subscriptionCoveredBySponsor()) {
            return true;
        }
        if (subscriptionCoveredByOutside()) {
            return true;
        }
        if (userUsingFreeTrial()) {
            return true;
        }
        if (proTeamTrialActive()) {
            return true;
        }
        if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
            return true;
        }
        if (megaSubscriptionEnabled()) {
            return megaSubscriptionPurchased();
        }
        if (proSubscriptionPurchased()) {
            return true;
        }
        return false;
    }

    // stored per subscription year
    private String purchaseHasBeenMadeAtSomePointKey() {
        return "purchaseHasBeenMadeAtSomePoint" + getSubscriptionYear();
    }

    public boolean purchaseHasBeenMadeAtSomePoint() {
        if (simulateTrialExpired) {
            return false;
        }
        return UserDefaults.getInstance().getBoolean(purchaseHasBeenMadeAtSomePointKey(), false);
    }

    private void setPurchaseHasBeenMadeAtSomePoint(boolean purchaseMade) {
        UserDefaults.getInstance().setBoolean(purchaseHasBeenMadeAtSomePointKey(), purchaseMade);
    }

    public int daysOfProTeamTrialOffered() {
        return UserDefaults.getInstance().getInt("daysOfProTeamTrialOffered", 0);
    }

    public void setDaysOfProTeamTrialOffered(int days) {
        UserDefaults.getInstance().setInt("daysOfProTeamTrialOffered", days);
    }

    public long timeProTeamTrialOffered() {
        return UserDefaults.getInstance().getLong("timeProTeamTrialOffered", 0L);
    }

    public void setTimeProTeamTrialOffered(long time) {
        UserDefaults.getInstance().setLong("timeProTeamTrialOffered", time);
    }

    public Boolean proTeamTrialActive() {
        return daysOfProTeamTrialOffered() > 0 && timeProTeamTrialOffered() > 0L
                && Conversions.millisecondsToDays(System.currentTimeMillis() - timeProTeamTrialOffered())
                <= daysOfProTeamTrialOffered();
    }

    public void restartFreeTrial() {
        setTimeFreeTrialExpired(0L);
        setDaysOfFreeCoverageUsed(todaysStageCountsTowardTrial() ? 1 : 0);
        clearDatesCountedList();
        clearStageCountedList();
        reload();
    }

    public int daysOfFreeCoverageOffered() {
        if (subscriptionCoveredByOutsideExpirationTime() > 0L) {
            return 0;
        }
        if (simulateTrialExpired) {
            return 0;
        }
        if (purchaseHasBeenMadeAtSomePoint()) {
            return 0;
        }
        return getParamIntForKey(FreeTrialLength, config.subscriptionNumFreeDays);
    }

    public int daysOfFreeCoverageUsed() {
        if (simulateTrialExpired) {
            return 0;
        }
        String key = "FreeTrial_DaysUsed_" + proSubscriptionProductID();
        return UserDefaults.getInstance().getInt(key, 0);
    }

    void setDaysOfFreeCoverageUsed(int days) {
        String key = "FreeTrial_DaysUsed_" + proSubscriptionProductID();
        UserDefaults.getInstance().setInt(key, days);
    }

    public int daysOfFreeCoverageLeft() {
        if (simulateTrialExpired) {
            return 0;
        }
        return Math.max(0, daysOfFreeCoverageOffered() - daysOfFreeCoverageUsed());
    }

    public int daysOfFreeCoverageReported() {
        String key = "FreeTrial_DaysReported_" + proSubscriptionProductID();
        return UserDefaults.getInstance().getInt(key, 0);
    }

    public void setDaysOfFreeCoverageReported(int days) {
        String key = "FreeTrial_DaysReported_" + proSubscriptionProductID();
        UserDefaults.getInstance().setInt(key, days);
    }

    public boolean isSeasonUpgradeForProductID(String productID) {
        return subscriptionPurchaseManager.isSeasonUpgradeForProductID(productID);
    }

    public int subscriptionYearForProductID(String productID) {
        return subscriptionPurchaseManager.subscriptionYearForProductID(productID);
    }

    public boolean isRecurringSubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isRecurringSubscriptionForProductID(productID);
    }

    public boolean isMonthlySubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isMonthlySubscriptionForProductID(productID);
    }

    public boolean isYearlySubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isYearlySubscriptionForProductID(productID);
    }

    public boolean isTeamUpgrade(String productID) {
        return subscriptionPurchaseManager.isTeamUpgrade(productID);
    }

    public boolean isProUpgrade(String productID) {
        return subscriptionPurchaseManager.isProUpgrade(productID);
    }

    // looks the price up in the subscription, video and tip stores in turn
    public String getPriceForProductID(String productID) {
        String price = subscriptionPurchaseManager.getPriceForProductID(productID);
        if (price == null) {
            price = videoPurchaseManager.getPriceForProductID(productID);
        }
        return (price == null) ? tipPurchaseManager.getPriceForProductID(productID) : price;
    }

    public String getIntroductoryPriceForProductID(String productID) {
        return subscriptionPurchaseManager.getIntroductoryPriceForProductID(productID);
    }

    public String getTitleForProductID(String productID) {
        return subscriptionPurchaseManager.getTitleForProductID(productID);
    }

    public String getDescriptionForProductID(String productID) {
        return subscriptionPurchaseManager.getDescriptionForProductID(productID);
    }

    private void todaysStageChanged() {
        recordFirstLiveTourID();
        updateTrialStatus();
        updateSbsStreamID();
        lookForIntermediateResults();
    }


    public void consumeTrialDay() {
        setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
        reload();
    }

    public void endFreeTrial() {
        setDaysOfFreeCoverageUsed(daysOfFreeCoverageOffered() + 1);
        reload();
    }





    public void clearTodayAsUsedForTrial() {


        clearStageCountedList();
        clearDatesCountedList();


    }









}
