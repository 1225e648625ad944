/*
 * Shows the subscription screen, where the user buys one of three tiers (mega, pro, basic),
 * restores purchases, redeems codes and sees trial status. The Tracker singleton holds all
 * purchase state and runs each purchase; this fragment only asks it for flags, prices and
 * parameters, and rebuilds every section in updateViews. A purchase or restore tap sets
 * waitingForPurchaseManager and refreshes, which disables the action buttons. The Tracker events
 * registered in onCreate clear that flag and refresh again. The partner ("outside") flow turns a
 * code into an absolute expiry time in milliseconds, either locally or through a network request,
 * and hands it to outsideSuccess.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XMLLoader;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;
import com.welnetra.mobile.views.RedeemCodeDialog;

import java.util.Date;

public class SubscriptionsFragment extends BaseFragment {

	private ScrollView rootView;
	private TextView welcomeView;
	private TextView purchasedFeatures;
	private View megaRule;
	private Button megaButton;
	private TextView megaView;
	private TextView megaFeatures;
	private View proRule;
	private Button proButton;
	private TextView proView;
	private TextView proFeatures;
	private View basicRule;
	private Button basicButton;
	private TextView basicView;
	private TextView basicFeatures;
	private Button restoreButton;
	private TextView bikeView;
	private TextView restoreView;
	private TextView endButton;
	private TextView restartButton;
	private TextView consumeButton;
	private TextView clearTodayButton;
	private TextView bugView;
	private TextView deleteButton;
	private View deleteRule;
	private TextView redeemButton;
	private View redeemRule;
	private View bugRule;
	private View restoreRule;
	private LoaderImageView bikeImage;
	private Button bikeButton;
	private String bikeImageURL;
	private String bikeImageClickURL;
	private String bikeButtonURL;
	private View outsideRule;
	private TextView outsideView;
	private TextView outsideButton;

	/**
	 * True from the moment a purchase or restore call reports it has started until a Tracker
	 * result event arrives. While it is set, updateViews disables every action button so a second
	 * request cannot be started.
	 */
	private boolean waitingForPurchaseManager = false;

	/**
	 * The completed, failed and successful handlers all end the wait and redraw, so whichever of
	 * these events the Tracker sends, the buttons are enabled again.
	 */
	private IEventListener subscriptionTransactionCompletedHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			waitingForPurchaseManager = false;
			updateViews();
		}
	};

	private IEventListener subscriptionPurchaseFailedHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			waitingForPurchaseManager = false;
			updateViews();
		}
	};

	private IEventListener subscriptionPurchaseSuccessfulHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			waitingForPurchaseManager = false;
			updateViews();
		}
	};

	/**
	 * Restore results first show an alert, then end the wait and redraw; the purchase handlers do
	 * the same without an alert.
	 */
	private IEventListener subscriptionRestoreFailedHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			showAlert(R.string.subscription_alert_restore_failed);
			waitingForPurchaseManager = false;
			updateViews();
		}
	};

	private IEventListener subscriptionRestoreSuccessfulHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			showAlert(R.string.subscription_alert_restored);
			waitingForPurchaseManager = false;
			updateViews();
		}
	};

	/**
	 * A change in purchase state can swap the thank-you text at the top and hide whole sections,
	 * so the view is scrolled back to the top to show the new message.
	 */
	private IEventListener subscriptionStatusChangedHandler = new IEventListener() {

		@Override
		public void handleEvent(Event evt) {
			updateViews();
			rootView.scrollTo(0, 0);
		}
	};

	public static boolean makeAvailableInMoreTab() {
		return Tracker.getInstance().subscriptionRequired();
	}

	/**
	 * Returns "" rather than null for a missing key, so callers such as the bonus setup can call
	 * length() without a null check.
	 */
	public String getParamString(String key) {
		return Tracker.getInstance().getParamStringForKey(key, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "SubscriptionViewController";
		// The six listeners are registered here, before any view exists; updateViews returns early
		// while welcomeView is null, so an early event does no harm.
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionPurchaseUpdated",
				subscriptionStatusChangedHandler);
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionRestoreSuccessful",
				subscriptionRestoreSuccessfulHandler);
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionRestoreFailed",
				subscriptionRestoreFailedHandler);
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionPurchaseSuccessful",
				subscriptionPurchaseSuccessfulHandler);
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionPurchaseFailed",
				subscriptionPurchaseFailedHandler);
		Tracker.getInstance().addEventListener(
				"Tracker_SubscriptionTransactionCompleted",
				subscriptionTransactionCompletedHandler);

		makeAvailableInMoreTab();

	}

	@Override
	public void onDestroy() {
		// Removes the same six event names with the same handler instances that onCreate added.
		// The Tracker is a singleton, and each anonymous handler holds this fragment, so a pair
		// left out here would keep the destroyed fragment alive and still calling updateViews.
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionPurchaseUpdated",
				subscriptionStatusChangedHandler);
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionRestoreSuccessful",
				subscriptionRestoreSuccessfulHandler);
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionRestoreFailed",
				subscriptionRestoreFailedHandler);
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionPurchaseSuccessful",
				subscriptionPurchaseSuccessfulHandler);
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionPurchaseFailed",
				subscriptionPurchaseFailedHandler);
		Tracker.getInstance().removeEventListener(
				"Tracker_SubscriptionTransactionCompleted",
				subscriptionTransactionCompletedHandler);

		super.onDestroy();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.subscription_fragment_layout, container,
				false);

		// The layout's root must be a ScrollView, because the status-changed handler scrolls it.
		rootView = (ScrollView) ret;

		welcomeView = (TextView) ret.findViewById(R.id.subscription_introduction);

		purchasedFeatures = (TextView) ret.findViewById(R.id.subscription_purchased_features);

		megaRule = (View) ret.findViewById(R.id.subscription_mega_rule); 
		megaButton = (Button) ret.findViewById(R.id.subscription_mega_button);
		megaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				megaPressed();
			}
		});
		megaView = (TextView) ret.findViewById(R.id.subscription_mega_description);
		megaFeatures = (TextView) ret.findViewById(R.id.subscription_mega_features);
		proRule = (View) ret.findViewById(R.id.subscription_buy_rule); 
		proButton = (Button) ret.findViewById(R.id.subscription_buy_button);
		proButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				proPressed();
			}
		});
		proView = (TextView) ret.findViewById(R.id.subscription_pro_description);
		proFeatures = (TextView) ret.findViewById(R.id.subscription_pro_features);
		basicRule = (View) ret.findViewById(R.id.subscription_basic_rule); 
		basicButton = (Button) ret.findViewById(R.id.subscription_basic_button);
		basicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				basicPressed();
			}
		});
		basicView = (TextView) ret.findViewById(R.id.subscription_basic_description);
		basicFeatures = (TextView) ret.findViewById(R.id.subscription_basic_features);
		restoreButton = (Button) ret.findViewById(R.id.subscription_restore_button);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The wait starts only when restorePurchase reports that a restore began;
				// otherwise the buttons stay enabled.
				if (Tracker.getInstance().restorePurchase()) {
					waitingForPurchaseManager = true;
					updateViews();
				}
			}
		});
		bikeView = (TextView) ret.findViewById(R.id.subscription_bike_description);
		// The bonus text must be set before updateViews runs, because bonusShouldShow is derived
		// from the length of this text.
		bikeView.setText(getParamString("subscription_bonus_text"));
		restoreView = (TextView) ret.findViewById(R.id.subscription_restore_description);
		bugView = (TextView) ret.findViewById(R.id.subscription_google_bug);
		redeemButton = (Button) ret.findViewById(R.id.subscription_redeem_button);
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redeemCode();
			}
		});
		deleteButton = (Button) ret.findViewById(R.id.subscription_delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.getInstance().deletePurchases();
			}
		});
		restartButton = (Button) ret.findViewById(R.id.subscription_restart_trial_button);
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.getInstance().restartFreeTrial();
			}
		});
		consumeButton = (Button) ret.findViewById(R.id.subscription_consume_trial_button);
		consumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.getInstance().consumeTrialDay();
			}
		});
		clearTodayButton = (Button) ret.findViewById(R.id.subscription_clear_today);
		clearTodayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.getInstance().clearTodayAsUsedForTrial();
			}
		});
		endButton = (Button) ret.findViewById(R.id.subscription_end_trial_button);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.getInstance().endFreeTrial();
			}
		});
		restoreRule = (View) ret.findViewById(R.id.subscription_restore_rule); 
		redeemRule = (View) ret.findViewById(R.id.subscription_redeem_rule);
		deleteRule = (View) ret.findViewById(R.id.subscription_delete_rule);
		bugRule = (View) ret.findViewById(R.id.subscription_google_bug_rule);
		bikeImage = (LoaderImageView) ret.findViewById(R.id.subscription_bonus_image);
		bikeImageURL = getParamString("subscription_bonus_image_url");
		bikeImageClickURL = getParamString("subscription_bonus_image_click_url");
		bikeButton = (Button) ret.findViewById(R.id.subscription_bonus_button);
		bikeButton.setText(getParamString("subscription_bonus_button_title"));
		bikeButtonURL = getParamString("subscription_bonus_button_url");

		// The image is loaded only when a URL is configured, and it gets a click handler only when
		// a click URL is configured too; with an empty image URL neither happens and updateViews
		// keeps the image hidden.
		if (bikeImageURL.length() > 0) {
			bikeImage.setImageURL(bikeImageURL);
			if (bikeImageClickURL.length() > 0) {
				bikeImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseApplication.getInstance().navigateToURL(
								bikeImageClickURL);
					}
				});
			}
		}
		// With no button URL the button gets no listener, and updateViews also hides it.
		if (bikeButtonURL.length() > 0) {
			bikeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the bonus page inside the app by pushing a web view fragment titled
					// with the same parameter as the button label.
					WebViewFragment fragment = new WebViewFragment();
					fragment.setTitle(getParamString("subscription_bonus_button_title"));
					fragment.setData(bikeButtonURL);
					pushFragment(fragment);

				}
			});
		}

		outsideRule = (View) ret.findViewById(R.id.subscription_outside_rule);
		outsideView = (TextView) ret.findViewById(R.id.subscription_outside_view);
		outsideButton = (Button) ret.findViewById(R.id.subscription_outside_button);
		outsideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				outsidePressed();
			}
		});

		// Runs last, once every view field has been assigned, so the first layout already reflects
		// the current purchase state.
		updateViews();

		return ret;
	}

	/**
	 * Each of these four lookups turns an empty string into null, so priceSentenceForProductID
	 * needs to test for null only.
	 */
	private String priceforProductID(String productID) {
		String ret = Tracker.getInstance().getPriceForProductID(productID);
		if (ret == null || ret.length() == 0)
			ret = null;
		return ret;
	}

	private String introductoryPriceForProductID(String productID) {
		String ret = Tracker.getInstance()
				.getIntroductoryPriceForProductID(productID);
		if (ret == null || ret.length() == 0)
			ret = null;
		return ret;
	}

	private String descriptionforProductID(String productID) {
		String ret = Tracker.getInstance().getDescriptionForProductID(
				productID);
		if (ret == null || ret.length() == 0)
			ret = null;
		return ret;
	}

	private String titleforProductID(String productID) {
		String ret = Tracker.getInstance().getTitleForProductID(productID);
		if (ret == null || ret.length() == 0)
			ret = null;
		return ret;
	}

	/**
	 * Checks the product first and purchase permission second, so a product that is not available
	 * shows the not-found alert even when purchases are disabled. The wait starts only when
	 * purchaseMegaSubscription returns true.
	 */
	private void megaPressed() {
		Tracker tracker = Tracker.getInstance();
		if (!tracker.canPurchaseMegaSubscription()) {
			Alert.showAlert(getActivity(),
					R.string.subscription_alert_purchase_not_found);
			return;
		}
		if (!tracker.canPurchaseSubscriptions()) {
			Alert.showAlert(getActivity(), R.string.purchases_disabled_alert);
			return;
		}

		if (Tracker.getInstance().purchaseMegaSubscription()) {
			waitingForPurchaseManager = true;
			updateViews();
		}
	}

	private void proPressed() {
		Tracker tracker = Tracker.getInstance();
		if (!tracker.canPurchaseProSubscription()) {
			Alert.showAlert(getActivity(),
					R.string.subscription_alert_purchase_not_found);
			return;
		}

		if (!tracker.canPurchaseSubscriptions()) {
			Alert.showAlert(getActivity(), R.string.purchases_disabled_alert);
			return;
		}
		// The confirmation path applies only when a tour is set, it is a bonus race, and the
		// showProDuringTeamAlert parameter (default true) has not been turned off; any other case
		// buys at once.
		if ((Tracker.getInstance().tour != null)
				&& Tracker.getInstance().tour.isBonusRace()
				&& Tracker.getInstance()
						.getParamBooleanForKey(
								"showProDuringTeamAlert", true)) {
			// For a live tour, confirming first calls replaceFirstLiveTourID and then starts the
			// purchase. Answers other than YesClicked do nothing, so the purchase is never
			// started.
			if (Tracker.getInstance().tour.isLive) {
				String message = StringUtils
						.getResourceString(
								R.string.purchasing_pro_subscription_during_team_alert,
								"$TOUR$", Tracker.getInstance().tour.name);
				Alert.showYesNoAlert(getActivity(), message,
						new IEventListener() {

							@Override
							public void handleEvent(Event evt) {

								if (evt.type.equals(Alert.YesClicked)) {
									Tracker.getInstance()
											.replaceFirstLiveTourID();
									if (Tracker.getInstance()
											.purchaseProSubscription()) {
										waitingForPurchaseManager = true;
										updateViews();
									}
								}
							}
						});
			} else if (Tracker.getInstance().tour.hasStarted == false) {
				String message = StringUtils
						.getResourceString(
								R.string.purchasing_pro_subscription_viewing_team_alert,
								"$TOUR$", Tracker.getInstance().tour.name);
				Alert.showYesNoAlert(getActivity(), message,
						new IEventListener() {

							@Override
							public void handleEvent(Event evt) {

								if (evt.type.equals(Alert.YesClicked)) {
									if (Tracker.getInstance()
											.purchaseProSubscription()) {
										waitingForPurchaseManager = true;
										updateViews();
									}
								}
							}
						});
			} else {
				// A tour that has started but is not live needs no confirmation.
				if (Tracker.getInstance().purchaseProSubscription()) {
					waitingForPurchaseManager = true;
					updateViews();
				}
			}
		} else {
			if (Tracker.getInstance().purchaseProSubscription()) {
				waitingForPurchaseManager = true;
				updateViews();
			}
		}
	}

	/**
	 * Same order of checks and the same wait handling as megaPressed, for the basic product.
	 */
	private void basicPressed() {
		if (!Tracker.getInstance().canPurchaseBasicSubscription()) {
			Alert.showAlert(getActivity(),
					R.string.subscription_alert_purchase_not_found);
			return;
		}
		if (!Tracker.getInstance().canPurchaseSubscriptions()) {
			Alert.showAlert(getActivity(), R.string.purchases_disabled_alert);
			return;
		}

		if (Tracker.getInstance().purchaseBasicSubscription()) {
			waitingForPurchaseManager = true;
			updateViews();
		}
	}

	/**
	 * Returns null unless both a price and a description exist, and updateViews then leaves the
	 * price sentence out. The template depends on the product type: season upgrade, then yearly,
	 * then monthly, then generic. For example, a yearly product with a price and no introductory
	 * price uses upgrade_price_yearly, with $PRICE$ replaced by the price and $UPGRADE$ by the
	 * product title.
	 */
	private String priceSentenceForProductID(String productID) {
		String price = priceforProductID(productID);
		String introPrice = introductoryPriceForProductID(productID);
		String description = descriptionforProductID(productID);
		String title = titleforProductID(productID);

		String ret = null;
		if (price != null && description != null) {
			Tracker tracker = Tracker.getInstance();
	        // The year is turned into a string by concatenation, so it can go into the same
	        // replacement array as the price.
	        String year = "" + tracker.getSubscriptionYear();
	          
			if (tracker.isSeasonUpgradeForProductID(productID)){
	              ret = getResourceString(R.string.price_for_specific_year,
	                                      new String[]{"$PRICE$","$YEAR$"},
	                                      new String[]{price,year});
			} else if (tracker.isYearlySubscriptionForProductID(productID)){
	            if (introPrice == null){
	                  ret = getResourceString(R.string.upgrade_price_yearly,
	                                          new String[]{"$PRICE$","$UPGRADE$"},
	                                          new String[]{price,title});
	            } else {
	                  ret = getResourceString(R.string.upgrade_price_yearly_with_discount,
	                                          new String[]{"$PRICE$","$UPGRADE$","$INTRO_PRICE$"},
	                                          new String[]{price,title,introPrice});
	            }
	          } else if ( tracker.isMonthlySubscriptionForProductID(productID)){
	            if (introPrice == null){
	                  ret = getResourceString(R.string.upgrade_price_monthly,
	                                          new String[]{"$PRICE$","$UPGRADE$"},
	                                          new String[]{price,title});
	            } else {
	                  ret = getResourceString(R.string.upgrade_price_monthly_with_discount,
	                                          new String[]{"$PRICE$","$UPGRADE$","$INTRO_PRICE$"},
	                                          new String[]{price,title,introPrice});
	            }
	          } else {
	            ret = getResourceString(R.string.price_generic,
	                                    new String[]{"$PRICE$"},
	                                    new String[]{price}); 
	          }
	      }


		return ret;
	}

	/**
	 * LeadingMarginSpan.Standard takes a first-line indent of 0 and an indent of scaleInt(10.0f)
	 * for the rest of the lines. Each paragraph in the text therefore starts at the margin, and
	 * its wrapped lines sit further in, giving a hanging indent under each bullet.
	 */
	private void addBulletedListToTextView(TextView view, String text) {
		LeadingMarginSpan span = new LeadingMarginSpan.Standard(0, scaleInt(10.0f));

		SpannableString ss = new SpannableString(text);
		// The span covers the whole string, so every paragraph gets the same hanging indent.
		ss.setSpan(span, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		view.setText(ss, TextView.BufferType.SPANNABLE);
	}

	private void addMegaFeaturesToTextView(TextView view) {
		String text = getResourceString(R.string.subscription_mega_features_text);
		addBulletedListToTextView(view, text);
	}

	/**
	 * When the mega tier exists, the pro list is worded against it; otherwise the pro-only list is
	 * used, which matches the choice of pro description in updateViews.
	 */
	private void addProFeaturesToTextView(TextView view) {
		String text = "";
		if (Tracker.getInstance().megaSubscriptionEnabled())
			text = getResourceString(R.string.subscription_pro_features_text);
		else
			text = getResourceString(R.string.subscription_pro_only_features_text);
		addBulletedListToTextView(view, text);
	}

	private void addBasicFeaturesToTextView(TextView view) {
		String text = getResourceString(R.string.subscription_basic_features_text);
		addBulletedListToTextView(view, text);
	}

	private void updateViews() {
		// The views exist only after onCreateContentView, but Tracker events can arrive earlier,
		// so this guard makes an early call do nothing.
		if (welcomeView == null)
			return;

		String message = "";
		Tracker tracker = Tracker.getInstance();

		boolean basicEnabled = tracker.basicSubscriptionEnabled();
		boolean basicPurchased = tracker.basicSubscriptionPurchased();
		boolean megaEnabled = tracker.megaSubscriptionEnabled();
		boolean megaPurchased = tracker.megaSubscriptionPurchased();
		boolean subscriptionPurchased = tracker.someSubscriptionPurchased();
		boolean proPurchased = tracker.proSubscriptionPurchased();
		// The bonus appears only when its text is not empty and the showMegaBonus parameter
		// (default false) is on. showBonus adds a purchase check: a mega purchase by default, or
		// any purchase when megaBonusRequiresMega is false.
		boolean bonusShouldShow = bikeView.getText().length() > 0
				&& Tracker.getInstance().getParamBooleanForKey(
						"showMegaBonus", false);
		boolean bonusRequiresMega = Tracker.getInstance()
				.getParamBooleanForKey("megaBonusRequiresMega", true);
		boolean showBonus = bonusShouldShow
				&& (bonusRequiresMega ? megaPurchased : subscriptionPurchased);

		
		// The highest tier purchased chooses the thanks message; with no purchase the introduction
		// text is used.
		if (megaPurchased) {
			message = getResourceString(R.string.subscription_thanks_mega);
		} else if (proPurchased) {
			message = getResourceString(R.string.subscription_thanks_pro);
		} else if (basicPurchased) {
			message = getResourceString(R.string.subscription_thanks_basic);
		} else {
			message = getResourceString(R.string.subscription_intro);
		}
		
		// The trial suffix is chosen from the days of coverage left. For example, 3 days gives the
		// days-left text with $COUNT$ replaced by "3", and 1 day gives the one-day text. Anything
		// else while still on the trial, such as 0, gives the ending text. After the trial has
		// ended, more than one day since expiry gives the days-ago text; otherwise the plain done
		// text.
		if (tracker.userUsingFreeTrial() && tracker.daysOfFreeCoverageLeft() > 1)
			message = message + " " + getString(R.string.subscription_trial_days_left).replace("$COUNT$","" + tracker.daysOfFreeCoverageLeft());
		else if (tracker.userUsingFreeTrial() && tracker.daysOfFreeCoverageLeft() == 1)
			message = message + " " + getString(R.string.subscription_trial_1_day_left);
		else if (tracker.userUsingFreeTrial())
			message = message + " " + getString(R.string.subscription_trial_ending);
		else if (tracker.freeTrialExpired())	{
			if(Tracker.getInstance().daysSinceFreeTrialExpired() > 1)
			  message = message 
						+ " "
						+ StringUtils.getResourceString(R.string.subscription_trial_done_days_ago,"$COUNT$",Tracker.getInstance().daysSinceFreeTrialExpired());
			else
				message = message + " " + getString(R.string.subscription_trial_done);
		}

		welcomeView.setText(message);

		// The purchased feature list is shown for mega, or for pro when no mega tier exists; a
		// basic purchase, or pro alongside an enabled mega tier, shows no list here.
		if (megaPurchased) {
			purchasedFeatures.setVisibility(View.VISIBLE);
			purchasedFeatures.setText(R.string.subscription_mega_features_text);
		} else if (!megaEnabled && proPurchased) {
			purchasedFeatures.setVisibility(View.VISIBLE);
			purchasedFeatures
					.setText(R.string.subscription_pro_only_features_text);

		} else {
			purchasedFeatures.setVisibility(View.GONE);
		}

		// The mega offer stays visible to pro buyers as an upgrade, with the cancel message added
		// so they know about their pro subscription.
		if (megaEnabled && !megaPurchased) {
			String megaDescription = ResourceUtils
					.getResourceString(R.string.subscription_mega_description_text);
			String megaPrice = priceSentenceForProductID(tracker.megaSubscriptionProductID());
			if (megaPrice != null) {
				megaDescription = megaDescription + " " + megaPrice;
			}
			if (proPurchased) {
				megaDescription = megaDescription
						+ " "
						+ getResourceString(R.string.subscription_pro_to_mega_cancel_message);
			}
			megaView.setText(megaDescription);
			addMegaFeaturesToTextView(megaFeatures);

			megaRule.setVisibility(View.VISIBLE);
			megaButton.setVisibility(View.VISIBLE);
			megaView.setVisibility(View.VISIBLE);
			megaFeatures.setVisibility(View.VISIBLE);

		} else {
			megaRule.setVisibility(View.GONE);
			megaButton.setVisibility(View.GONE);
			megaView.setVisibility(View.GONE);
			megaFeatures.setVisibility(View.GONE);
		}

		// Pro is hidden once pro or mega has been bought; otherwise it is always offered, with
		// wording that depends on whether a mega tier exists.
		if (megaPurchased || proPurchased) {
			proRule.setVisibility(View.GONE);
			proButton.setVisibility(View.GONE);
			proView.setVisibility(View.GONE);
			proFeatures.setVisibility(View.GONE);
		} else {
			String proDescription = "";
			if (megaEnabled) {
				proDescription = ResourceUtils
						.getResourceString(R.string.subscription_pro_description_text);
			} else {
				proDescription = ResourceUtils
						.getResourceString(R.string.subscription_pro_only_description_text);
			}

			String proPrice = priceSentenceForProductID(tracker
					.proSubscriptionProductID());

			if (proPrice != null) {
				proDescription = proDescription + " " + proPrice;
			}

			proView.setText(proDescription);
			addProFeaturesToTextView(proFeatures);

			proRule.setVisibility(View.VISIBLE);
			proButton.setVisibility(View.VISIBLE);
			proView.setVisibility(View.VISIBLE);
			proFeatures.setVisibility(View.VISIBLE);
		}

		// Basic is offered only when enabled and nothing has been bought. Unlike mega and pro, it
		// is also hidden when no price sentence can be built.
		if (basicEnabled && !megaPurchased && !proPurchased && !basicPurchased) {
			String basicDescription = ResourceUtils
					.getResourceString(R.string.subscription_basic_description_text);
			String basicPrice = priceSentenceForProductID(tracker
					.basicSubscriptionProductID());
			if (basicPrice != null && basicPrice.length()>0) {
				basicDescription = basicDescription + " " + basicPrice;
				basicView.setText(basicDescription);
				addBasicFeaturesToTextView(basicFeatures);

				basicRule.setVisibility(View.VISIBLE);
				basicButton.setVisibility(View.VISIBLE);
				basicView.setVisibility(View.VISIBLE);
				basicFeatures.setVisibility(View.VISIBLE);
			} else {
				basicRule.setVisibility(View.GONE);
				basicButton.setVisibility(View.GONE);
				basicView.setVisibility(View.GONE);
				basicFeatures.setVisibility(View.GONE);

			}
		} else {
			basicRule.setVisibility(View.GONE);
			basicButton.setVisibility(View.GONE);
			basicView.setVisibility(View.GONE);
			basicFeatures.setVisibility(View.GONE);
		}

		// All action buttons follow the waiting flag together, so none can start a second request
		// while one is pending.
		BaseFragment.setEnabled(basicButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(proButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(megaButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(restoreButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(deleteButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(outsideButton, !waitingForPurchaseManager);
		BaseFragment.setEnabled(redeemButton, !waitingForPurchaseManager);

		bugRule.setVisibility(!subscriptionPurchased ? View.GONE : View.GONE);
		bugView.setVisibility(subscriptionPurchased ? View.GONE : View.VISIBLE);

		// The text and image follow bonusShouldShow alone, but the button also needs showBonus, so
		// a user without the required purchase sees the bonus but cannot open its link.
		bikeView.setVisibility(bonusShouldShow ? View.VISIBLE : View.GONE);
		bikeImage
				.setVisibility(bonusShouldShow && bikeImageURL.length() > 0 ? View.VISIBLE
						: View.GONE);
		bikeButton
				.setVisibility(showBonus && bikeButtonURL.length() > 0 ? View.VISIBLE
						: View.GONE);

		// Restore is offered only while the Tracker reports no subscription purchased.
		restoreRule
				.setVisibility(!subscriptionPurchased ? View.VISIBLE : View.GONE);
		restoreView
				.setVisibility(!subscriptionPurchased ? View.VISIBLE : View.GONE);
		restoreButton.setVisibility(!subscriptionPurchased ? View.VISIBLE
				: View.GONE);

		redeemRule.setVisibility(Tracker.getInstance().getParamBooleanForKey("showRedeemButton", false) ? View.VISIBLE
				: View.GONE);
		redeemButton
				.setVisibility(Tracker.getInstance().getParamBooleanForKey("showRedeemButton", false) ? View.VISIBLE
						: View.GONE);

		// The delete and trial-control buttons appear only when PurchaseManager.sSimulated is set.
		deleteRule.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);
		deleteButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);
		clearTodayButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);
		restartButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);
		consumeButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);
		endButton.setVisibility(PurchaseManager.sSimulated ? View.VISIBLE
				: View.GONE);

		// The partner section needs the showOutsideButton parameter, no current or past partner
		// coverage, and no purchase.
		boolean showOutside = Tracker.getInstance().getParamBooleanForKey("showOutsideButton", false) &&
				!Tracker.getInstance().subscriptionCoveredByOutside() &&
				!Tracker.getInstance().subscriptionWasCoveredByOutside() &&
				!subscriptionPurchased;

		outsideView.setText(R.string.partner_redeem_message);
		outsideButton.setText(R.string.partner_button_title);
		outsideRule.setVisibility(showOutside ? View.VISIBLE : View.GONE);
		outsideView.setVisibility(showOutside ? View.VISIBLE : View.GONE);
		outsideButton.setVisibility(showOutside ? View.VISIBLE : View.GONE);
	}
	
	private void redeemCode(){
		
		// The dialog is dismissed before the code is checked, so either result appears without it.
		final RedeemCodeDialog dialog = new RedeemCodeDialog(getActivity());
		dialog.setRedeemListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				
				// A code that does not parse as a long leaves codeInt at 0.
				long codeInt = 0;
				try{
					 codeInt = Long.parseLong(dialog.getCode());
				}
				catch(Exception ex){

				}
				long epoch = System.currentTimeMillis() / 1000l / 10000l;
				
				if (codeInt == 666 || Math.abs(epoch - codeInt) < 10){
					Tracker.getInstance().redeemCode();
				}
				else{
					Alert.showAlert(getActivity(), R.string.redeem_code_invalid, null);
				}
			}
		});
		dialog.show();
	}
	
	private void outsidePressed(){

		final RedeemCodeDialog dialog = new RedeemCodeDialog(getActivity());
		dialog.setRedeemListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				
				String code = dialog.getCode();
				
				if (code.equalsIgnoreCase("15")){
					
					TaskUtils.runTaskInMainThread(new TaskUtils.ITask(){

						@Override
						public void run() {

							outsideSuccess(System.currentTimeMillis() + Conversions.secondsToMilliseconds(15.0));
						}});
					return;
				}
				
				if (code.equalsIgnoreCase("365")){
					
					TaskUtils.runTaskInMainThread(new TaskUtils.ITask(){

						@Override
						public void run() {

							outsideSuccess(System.currentTimeMillis() + Conversions.daysToMilliseconds(365));
						}});
					return;
				}
				
				
				// The coupon request carries the entered code and a key made from the current time
				// in whole seconds. The full URL is then encoded before it is loaded.
				String url = Tracker.getInstance().config.couponURL + "/redeem?coupon=" + code + "&key=" + StringUtils.encode("" + new Date().getTime()/1000);
				url = StringUtils.encodeURL(url);
				// RetryNever means a failed request produces one error event rather than repeated
				// attempts.
				outsideLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, new IEventListener() {
					
					@Override
					public void handleEvent(Event event) {

						XMLLoaderEvent e = (XMLLoaderEvent)event;
						boolean success = e.type.equalsIgnoreCase("XMLLoader_Loaded");
						// A final copy lets the task created below capture the success flag.
						final boolean finalSuccess = success;
						// When the load failed, or the response has no result child, the string is
						// "error".
						String resultString = success ? e.xml.getChildString("result", "error") : "error";
						final long expiration = StringUtils.parseLong(resultString, 0);
						// Alerts and Tracker updates are posted through runTaskInMainThread, so
						// they run on the main thread whatever thread delivers the loader event.
						TaskUtils.runTaskInMainThread(new TaskUtils.ITask(){

							@Override
							public void run() {

								// A failed load shows the error message. A successful load with a
								// result that gives zero or less reaches outsideSuccess, which
								// shows the failure message instead.
								if (finalSuccess){
									outsideSuccess(expiration);
								}
								else{
									Alert.showAlert(getActivity(), R.string.partner_error_message, null);
								}	
							}});
					}
				}, 10, 0, 0);
			}
		});
		dialog.show();
	}
	
	/**
	 * expiration is an absolute time in epoch milliseconds; zero or less means the code was not
	 * accepted. On success it is saved in the Tracker, and the time left is shown in words. For
	 * example, two hours ahead gives an interval of 7,200,000 ms, under the 86,400,000 ms of one
	 * day, so the default format is used. Thirty days ahead gives 2,592,000,000 ms, which takes
	 * the longer format with 300,000 ms added.
	 */
	private void outsideSuccess(long expiration){
		
		if (expiration > 0){
			Tracker.getInstance().setSubscriptionCoveredByOutsideExpirationTime(expiration);
			long interval = expiration - System.currentTimeMillis();
			String message;
			String time;
			if(interval < Conversions.daysToMilliseconds(1)){
				time = StringUtils.formatMillisWithWords(interval);
				message = getResourceString(R.string.partner_success_message, "$TIME$", time);
			}
			else{
				// Add five minutes before formatting longer durations
				interval += Conversions.minutesToMilliseconds(5.0);			
				time = StringUtils.formatMillisWithWords(interval, false, false, false);
				message = getResourceString(R.string.partner_success_message, "$TIME$", time);
			}
			Alert.showAlert(getActivity(), message, null); 
		}
		else{
			Alert.showAlert(getActivity(), R.string.partner_failure_message, null);
		}
	}
	
	/**
	 * One loader serves every partner request made from this fragment.
	 */
	XMLLoader outsideLoader = new XMLLoader();
}
