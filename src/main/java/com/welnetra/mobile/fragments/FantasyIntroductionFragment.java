/*
 * Shows the fantasy-team introduction screen and runs the flows for registering, auto-filling,
 * restoring and (on emulators) unregistering a team for the current tour. addViews builds the text
 * and buttons once, and updateViews then enables, disables or hides them from the tour's fantasy
 * state; it is rerun on subscription changes, tour events, setTour and after each flow finishes.
 * Registration and restore both collect input in a dialog, validate it, cover the screen, attach a
 * pair of one-shot listeners to the tour's FantasyInfo and start the request. Whichever listener
 * of the pair fires removes both, uncovers the screen and shows an alert for the outcome.
 */
package com.welnetra.mobile.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.FantasyInfo;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.FantasyEmailDialog;
import com.welnetra.mobile.views.FantasyInfoDialog;

public class FantasyIntroductionFragment extends ScrollingInfoFragment
{
	/**
	 * Kept so updateViews can change their state later; pickButton and unregisterButton stay null
	 * when addViews skips them, and all of them are null until addViews runs.
	 */
	private Button registerButton;
	private Button pickButton;
	private Button restoreButton;
	private Button unregisterButton;
	private TextView welcomeView;
	private TextView restoreView;
	
	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		
		this.baseName = "FantasyIntroductionFragment";
		
		// Tracker is a shared singleton, so this registration must be undone in onDestroy or the
		// singleton keeps calling into a destroyed fragment.
		Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
		
		this.useTour(true);
	}
	
	public void onDestroy()
	{
		Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
		
		super.onDestroy();
	}
	
	protected void addViews()
	{
		// The team size is substituted for $COUNT$ in the intro text; with 9 riders per team the
		// placeholder becomes "9".
		int ridersPerTeam = this.tour.fantasyInfo.ridersPerTeam();
		
		this.welcomeView = this.addTextView(this.getResourceString(R.string.fantasy_intro, "$COUNT$", Integer.toString(ridersPerTeam)));
		this.addSpacer(20);
		
		this.registerButton = this.addButton(R.string.fantasy_register_team_title, true, new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FantasyIntroductionFragment.this.registerButtonPressed();
			}
		});
		
		// The free-trial note appears only for users who do not get fantasy free and are on a
		// trial, and its wording depends on whether the higher subscription tier is required.
		if (!Tracker.getInstance().userCanSeeFantasyFree && Tracker.getInstance().userUsingFreeTrial())
		{
			this.addSpacer(20);
			this.addTextView((Tracker.getInstance().fantasyRequiresMega) ? R.string.fantasy_info_free_trial_mega : R.string.fantasy_info_free_trial);
		}
		
		// Testing buttons are only offered on emulator builds
		String model = Build.MODEL;
		if (model.toLowerCase().contains("sdk"))
		{
			this.addSpacer(20);
			
			this.unregisterButton = this.addButton(R.string.fantasy_unregister_team_title, true, new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Tracker.getInstance().tour.fantasyInfo.unregisterTeam();
				}
			});
		}
		
		// The pick button appears when the remote parameter is set (default false) or on an
		// emulator build.
		if (Tracker.getInstance().getParamBooleanForKey("fantasy_show_pick_riders", false) || model.toLowerCase().contains("sdk"))
		{
			this.addSpacer(20);
			
			this.pickButton = this.addButton(R.string.fantasy_build_team_title, true, new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FantasyIntroductionFragment.this.completeButtonPressed();
				}
			});
		}
		
		this.addSpacer(20);
		this.restoreView = this.addTextView(R.string.fantasy_restore);
		this.addSpacer(20);

		this.restoreButton = this.addButton(R.string.fantasy_restore_team_title, true, new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FantasyIntroductionFragment.this.restoreButtonPressed();
			}
		});
		
		this.addSpacer(10);
		
		this.addSpacer(10);
		
		this.addSpacer(10);

		// Applies the initial enabled and visible state as soon as the views exist.
		this.updateViews();
	}
	
	/**
	 * Moves the three tour event subscriptions from the old tour to the new one, so the old tour
	 * stops triggering updates; a null tour just drops them. updateViews reads the tour from
	 * Tracker, not from this field.
	 */
	public void setTour(Tour tour)
	{
		if (this.tour != null)
		{
			this.removeUpdateEvent(this.tour, "Tour_FantasyTeamRegisteredChanged");
			this.removeUpdateEvent(this.tour, "Tour_FantasyRegistrationChanged");
			this.removeUpdateEvent(this.tour, "Tour_FavoriteRidersChanged");
		}

		this.tour = tour;

		if (this.tour != null)
		{
			this.addUpdateEvent(this.tour, "Tour_FantasyTeamRegisteredChanged");
			this.addUpdateEvent(this.tour, "Tour_FantasyRegistrationChanged");
			this.addUpdateEvent(this.tour, "Tour_FavoriteRidersChanged");
		}

		this.updateViews();
	}
	
	protected void update()
	{
		this.updateViews();
	}
	
	/**
	 * A remote parameter wins; without one, the stored user default is used, and that falls back
	 * to true. Each call re-reads both values, so the restore views and dialogs follow any change.
	 */
	private boolean emailRequired()
	{
		return Tracker.getInstance().getParamBooleanForKey("fantasy_requires_email", UserDefaults.getInstance().getBoolean("fantasy_requires_email", true));
	}
	
	/**
	 * With no tour, every button it manages is disabled. Otherwise register and restore are
	 * enabled only while the team is unregistered, pick only while the team is incomplete, and
	 * unregister only while it is registered.
	 */
	private void updateViews()
	{
		Tour tour = Tracker.getInstance().tour;

		if (this.registerButton != null)
		{
			this.setEnabled(this.registerButton, (tour != null && !tour.fantasyInfo.getTeamIsRegistered()));
		}
		
		if (this.pickButton != null)
		{
			this.setEnabled(this.pickButton, (tour != null && !tour.fantasyInfo.getTeamIsComplete()));
		}
		
		if (this.restoreButton != null)
		{
			// The restore button and its explanation are hidden entirely when no e-mail is needed.
			this.restoreButton.setVisibility(this.emailRequired() ? View.VISIBLE : View.GONE);
			this.setEnabled(this.restoreButton, (tour != null && !tour.fantasyInfo.getTeamIsRegistered()));
		}
		
		if (this.restoreView != null)
		{
			this.restoreView.setVisibility(this.emailRequired() ? View.VISIBLE : View.GONE);
		}
		
		if (this.unregisterButton != null)
		{
			this.setEnabled(this.unregisterButton, (tour != null && tour.fantasyInfo.getTeamIsRegistered()));
		}
	}
	
	private void completeButtonPressed()
	{
		Tour tour = Tracker.getInstance().tour;
		if (tour == null)
			return;
		
		if (!tour.fantasyInfo.getRiderSelectionIsOpen())
		{
			// Closed selection gets one of two messages: "closed" once the tour has started, "not
			// yet open" before it.
			int res = (tour.hasStarted) ? R.string.fantasy_registration_closed : R.string.fantasy_registration_not_yet_open;
			this.showAlert(res);
			return;
		}
		
		// Fill the team with random riders, giving up after as many attempts as there are riders
		long failCount = tour.riders.size();
		while (tour.fantasyTeam.riders.size() < tour.fantasyInfo.ridersPerTeam() && failCount > 0)
		{
			// Math.random()*1000000 yields 0..999999, and the modulo by the list size turns it
			// into a valid index.
			int randomRider = (int)(Math.random()*1000000)%tour.riders.size();
			Rider rider = tour.riders.get(randomRider);
			tour.fantasyInfo.addRider(rider);
			--failCount;
		}
		
		this.showAlert(R.string.fantasy_team_completed);
		
		this.updateViews();
	}
	
	/**
	 * Checks run in order: subscription, already registered, complete, legal, then registration
	 * status. Only Registration_Open reaches the dialog.
	 */
	private void registerButtonPressed()
	{
		final Tour tour = Tracker.getInstance().tour;
		if (tour == null)
			return;
		
		// The subscription gate applies only when fantasy is not free and the remote parameter
		// allowing registration before an upgrade is false; that parameter defaults to true, which
		// skips the gate.
		if (!Tracker.getInstance().userCanSeeFantasyFree && 
			!Tracker.getInstance().getParamBooleanForKey("fantasy_allow_registration_before_upgrade", true))
		{
			if (Tracker.getInstance().fantasyRequiresMega && Tracker.getInstance().userNeedsToBuyMegaSubscription())
			{
				this.showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_requires_mega));
				return;
			}
			else if (!Tracker.getInstance().fantasyRequiresMega && Tracker.getInstance().userNeedsToBuySubscription())
			{
				this.showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_requires_mega));
				return; 
			}
		}
		
		if (tour.fantasyInfo.getTeamIsRegistered())
		{
			this.showAlert(R.string.fantasy_registration_already_registered);
			return;
		}

		if (!tour.fantasyInfo.getTeamIsComplete())
		{
			this.showAlert(R.string.fantasy_registration_team_incomplete);
			return;
		}
		else if (!tour.fantasyInfo.getTeamIsLegal())
		{
			this.showAlert(R.string.fantasy_registration_team_not_legal);
			return;
		}
		else
		{
			// Any status other than open or needs-bibs, including unknown values, is reported as
			// closed.
			int checkResult = tour.fantasyInfo.getRegistrationStatus(false);
			switch (checkResult)
			{
				case FantasyInfo.Registration_Open:
					break;
					
				case FantasyInfo.Registration_Closed_Need_Bibs:
					this.showAlert(R.string.fantasy_registration_team_no_bibs);
					return;
					
				default:
					this.showAlert(R.string.fantasy_registration_closed);
					return;
			}
		}
		
		// The dialog is prefilled with the last stored team name and, only when required, the last
		// e-mail.
		final FantasyInfoDialog dialog = new FantasyInfoDialog(this.getActivity(), this.emailRequired());
		dialog.setTeamName(tour.fantasyInfo.getLastFantasyName());
		if (this.emailRequired())
		{
			dialog.setEmail(tour.fantasyInfo.getLastFantasyEmail());
		}
		dialog.setOkayListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				
				// The name is trimmed before checking, so "  Ab " becomes "Ab" (length 2) and is
				// rejected.
				final String teamName = dialog.getTeamName().trim();
				if (teamName.length() < 3)
				{
					// Each validation alert reruns registerButtonPressed when dismissed, which
					// repeats all the checks and opens a fresh dialog.
					Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_name_too_short, new IEventListener() 
					{
						@Override
						public void handleEvent(Event event)
						{
							FantasyIntroductionFragment.this.registerButtonPressed();
						}
					});
					return;
				}
				if (StringUtils.stringIncludesBadWord(teamName))
				{
					Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_name_bad_word, new IEventListener() 
					{
						@Override
						public void handleEvent(Event event)
						{
							FantasyIntroductionFragment.this.registerButtonPressed();
						}
					});
					return;
				}
				
				// Without a required e-mail, a timestamp stands in as the identifier
				String email;
				if (FantasyIntroductionFragment.this.emailRequired())
				{
					email = dialog.getEmail().trim();
				}
				else
				{
					email = "" + System.currentTimeMillis();
				}
				// The e-mail format is checked only when the user typed one; a timestamp
				// identifier is never validated.
				if (FantasyIntroductionFragment.this.emailRequired())
				{
					if (!StringUtils.stringIsEmail(email))
					{
						Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_email_invalid, new IEventListener() 
						{
							@Override
							public void handleEvent(Event event)
							{
								FantasyIntroductionFragment.this.registerButtonPressed();
							}
						});
						return;
					}
				}
				
				// The cover stays up until one of the registration listeners fires and removes it.
				BaseApplication.getInstance().showCover(true);
				
				// The listeners are attached before registerTeam starts, so a result dispatched
				// during the call still reaches them.
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.registrationFailedListener);
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.registrationSuccessListener);
				
				Tracker.getInstance().tour.fantasyInfo.registerTeam(teamName, email);
			}
		});
		dialog.show();
	}
	
	/**
	 * Unlike registration, the subscription checks here read the tour's own userCanSeeFantasy and
	 * fantasyRequiresMega fields. Users without access, or who still need to buy a subscription,
	 * get an upgrade message.
	 */
	private void restoreButtonPressed()
	{
		final Tour tour = Tracker.getInstance().tour;
		if (tour == null)
			return;
		
		if (!tour.userCanSeeFantasy)
		{
			if (tour.fantasyRequiresMega)
			{
				this.showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_requires_mega));
			}
			else
			{
				this.showAlert(StringHelper.getEmptyTextForUnavailableSubRequired());
			}
			return;
		}
		else if (Tracker.getInstance().userNeedsToBuySubscription())
		{
			if (tour.fantasyRequiresMega)
			{
				this.showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_requires_mega));
			}
			else
			{
				this.showAlert(StringHelper.getEmptyTextForUnavailableSubRequired());
			}
			return; 
		}
		
		if (tour.fantasyInfo.getTeamIsRegistered())
		{
			this.showAlert(R.string.fantasy_registration_already_registered);
			return;
		}
		
		final FantasyEmailDialog dialog = new FantasyEmailDialog(this.getActivity());
		dialog.setEmail(tour.fantasyInfo.getLastFantasyEmail());
		dialog.setOkayListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				
				// Here the e-mail is validated as typed, without trimming.
				String email = dialog.getEmail();
				if (!StringUtils.stringIsEmail(email))
				{
					Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_email_invalid, new IEventListener() 
					{
						@Override
						public void handleEvent(Event event)
						{
							FantasyIntroductionFragment.this.restoreButtonPressed();
						}
					});
					return;
				}
				
				BaseApplication.getInstance().showCover(true);
				
				// Restore reports through the same success and failure event names as registration
				// but uses its own listener pair, so its results get restore-specific messages.
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.restoreFailedListener);
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.restoreSuccessListener);
				
				Tracker.getInstance().tour.fantasyInfo.restoreTeam(email);
			}
		});
		dialog.show();
	}

	/**
	 * Subscription purchase changes from Tracker only refresh the button states.
	 */
	private IEventListener subscriptionStatusChangedHandler = new IEventListener()
	{
		@Override
		public void handleEvent(Event event)
		{
			FantasyIntroductionFragment.this.updateViews();
		}
	};
	
	/**
	 * Removing both listeners of the pair makes them one-shot, so the next attempt can add them
	 * again without stacking duplicates.
	 */
	private IEventListener registrationSuccessListener = new IEventListener()
	{
		@Override
		public void handleEvent(Event event)
		{
			BaseApplication.getInstance().showCover(false);
			
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.registrationFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.registrationSuccessListener);
			
			Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_success);
			
			FantasyIntroductionFragment.this.updateViews();
		}
	};
	
	private IEventListener registrationFailedListener = new IEventListener()
	{
		@Override
		public void handleEvent(Event event)
		{
			BaseApplication.getInstance().showCover(false);
			
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.registrationFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.registrationSuccessListener);

			// The failure reason arrives as event.data and is compared case-insensitively; a null
			// or unrecognised reason gives the generic failure message.
			String reason = (String)event.data;
			if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Invalid_Key))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_invalid_key);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Already_Registered))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_already_registered);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Registration_Closed))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_registration_closed);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotComplete))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_not_complete);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotLegal))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_not_legal);
			}
			else
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_unknown);
			}
		}
	};
	
	private IEventListener restoreSuccessListener = new IEventListener()
	{
		@Override
		public void handleEvent(Event event)
		{
			BaseApplication.getInstance().showCover(false);
			
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.restoreFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.restoreSuccessListener);
			
			Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_restore_success);
			
			FantasyIntroductionFragment.this.updateViews();
		}
	};
	
	/**
	 * Only the invalid-key and team-not-found reasons get their own messages; every other reason,
	 * or none, shows the generic failure.
	 */
	private IEventListener restoreFailedListener = new IEventListener()
	{
		@Override
		public void handleEvent(Event event)
		{
			BaseApplication.getInstance().showCover(false);
			
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, FantasyIntroductionFragment.this.restoreFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, FantasyIntroductionFragment.this.restoreSuccessListener);

			String reason = (String)event.data;
			if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Invalid_Key))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_invalid_key);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotFound))
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_team_does_not_exist);
			}
			else
			{
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_unknown);
			}
		}
	};
}
