/*
 * Offers the general chat room and the controls around it: entering the open room, joining a named
 * private room, registering a chat name and restoring a registration by email. The static helpers
 * read Tracker parameters and the shared ChatInfo to decide if chat is offered and whose identity
 * to use. When the user is not registered, the identity comes from FantasyChatFragment. addViews
 * builds the page and subscribes to registration, subscription and tour events. Each of those
 * events calls updateViews, which enables the buttons again. Registration and restore each add a
 * one-shot pair of success and failure listeners; whichever fires first removes both.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.ChatInfo;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ChatInfoDialog;
import com.welnetra.mobile.views.FantasyEmailDialog;

public class GeneralChatFragment extends ScrollingInfoFragment {

	public static boolean makeAvailableInMoreTab() {
		return chatIsAvailableInMore();
	}
	
	/**
	 * Both checks must pass: a non-empty general_chat_url and the show_general_chat flag. The
	 * defaults "" and false mean that a missing key hides the chat.
	 */
	public static boolean chatIsAvailableInTabs() {
		return 
		Tracker.getInstance().getParamStringForKey("general_chat_url", "").length() > 0 && 
		Tracker.getInstance().getParamBooleanForKey("show_general_chat", false);
	}
	
	/**
	 * This uses the same URL check as chatIsAvailableInTabs, but gated by the separate
	 * show_general_chat_in_more flag.
	 */
	public static boolean chatIsAvailableInMore() {
		return 
				Tracker.getInstance().getParamStringForKey("general_chat_url", "").length() > 0 && 
				Tracker.getInstance().getParamBooleanForKey("show_general_chat_in_more", false);
	}

	/**
	 * A registered chat account takes precedence; otherwise the id comes from FantasyChatFragment.
	 * The name and country code getters below follow the same rule, so all three fields always
	 * come from the same source.
	 */
	public static long getIdToUse() {
		if (Tracker.getInstance().chatInfo.registered()) {
			return Tracker.getInstance().chatInfo.getUserId();			
		} else {
			return FantasyChatFragment.getIdToUse();
		}
	}
	
	public static String getNameToUse() {
		if (Tracker.getInstance().chatInfo.registered()) {
			return Tracker.getInstance().chatInfo.getUserName();			
		} else {
			return FantasyChatFragment.getNameToUse();
		}
	}

	public static String getCountryCodeToUse() {
		if (Tracker.getInstance().chatInfo.registered()) {
			return Tracker.getInstance().chatInfo.getCountryCode();			
		} else {
			return FantasyChatFragment.getCountryCodeToUse();
		}
	}
	
	/**
	 * An empty name, for example from an unregistered user with no fantasy name, blocks entry. A
	 * ban in either the general or the fantasy chat also blocks it.
	 */
	public static boolean userCanEnter() {
		return 
				getNameToUse().length() > 0 &&
				!userIsBanned() &&
				!FantasyChatFragment.userIsBanned();
	}

	/**
	 * The key is built from the ChatInfo user id whether or not the user is registered; for user
	 * id 42 it is "chat_banned_42". A missing key counts as not banned.
	 */
	public static boolean userIsBanned() {
		return Tracker.getInstance().getParamBooleanForKey("chat_banned_USERID".replace("USERID", "" + Tracker.getInstance().chatInfo.getUserId()), false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.main_page_title_chat);
		baseName = "GeneralChatFragment";
	}
	
	private Button enterButton, registerButton, restoreButton, joinButton;
	
	@Override
	protected void addViews() {
		String s = getResourceString(R.string.chat_welcome_message);
		s = StringUtils.appendWithSeparator(s, getResourceString(R.string.chat_be_nice_message), "\n\n");
		
		// When the upgrade notice is added, it ends the paragraph break. The registration message
		// then follows it after a single space, so the two read as one paragraph.
		boolean usesDefaultSeparator = true;
		if (Tracker.getInstance().chatRequiresUpgrade) {
			// The $UPGRADE$ token is given "TEAM" when chatRequiresMega is set and "PRO"
			// otherwise, matching the subscription that subscriptionOkay checks.
			s = StringUtils.appendWithSeparator(s, StringUtils.getResourceString(R.string.chat_subscription_message, "$UPGRADE$", Tracker.getInstance().chatRequiresMega ? "TEAM" : "PRO"), "\n\n");
			usesDefaultSeparator = false;
		}
		
		s = StringUtils.appendWithSeparator(s, getResourceString(R.string.chat_registration_message), usesDefaultSeparator ? "\n\n" : " ");
		addTextView(s);
		
		addSpacer(20);
		
		enterButton = this.addButton(R.string.enter_chat_room_button, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				enterButtonPressed();
			}
		});
		
		addSpacer(20);
		addTextView(R.string.chat_private_room_message);
		
		addSpacer(20);
		
		joinButton = this.addButton(R.string.join_private_chat_button, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				joinPressed();
			}
		});
		
		addSpacer(20);
		addTextView(R.string.chat_registration_button_message);
		addSpacer(20);
		
		registerButton = this.addButton(R.string.register_chat_room_button, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				registerButtonPressed();
			}
		});
		
		addSpacer(20);
		addTextView(R.string.chat_restore_message);
		addSpacer(20);

		restoreButton = this.addButton(R.string.chat_restore_button, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				restoreButtonPressed();
			}
		});
		
		addSpacer(10);
		addSpacer(10);
		addSpacer(10);
		
		useTour(true);

		// These listeners are added only here, so button states follow later registration and
		// purchase changes only after addViews has run.
		Tracker.getInstance().chatInfo.addEventListener(ChatInfo.Registered_Changed, chatRegistrationChangedListener);
		Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subChangedListener);
		
		// The buttons have just been created, so their initial enabled state has to be set here.
		updateViews();
	}
	
	@Override
	public void setTour(Tour tour) {
		// The listener is removed from the old tour before super.setTour replaces this.tour.
		// Otherwise events from a previous tour would keep reaching this fragment.
		if (this.tour != null) this.tour.removeEventListener("Tour_FantasyTeamRegisteredChanged", teamRegisteredChangedListener);
		super.setTour(tour);
		if (this.tour != null) this.tour.addEventListener("Tour_FantasyTeamRegisteredChanged", teamRegisteredChangedListener);
	}

	/**
	 * Enter and join are enabled exactly when register and restore are not, which steers an
	 * unregistered user to registration first. A failed subscription check disables all four.
	 */
	private void updateViews() {
		setEnabled(enterButton, subscriptionOkay() && userCanEnter());
		setEnabled(joinButton, subscriptionOkay() && userCanEnter());
		setEnabled(registerButton, subscriptionOkay() && !userCanEnter());
		setEnabled(restoreButton, subscriptionOkay() && !userCanEnter());
	}
	
	/**
	 * A subscription is required only when chatRequiresUpgrade is set. In that case
	 * chatRequiresMega chooses which purchase check applies.
	 */
	private boolean subscriptionOkay() {
		if (Tracker.getInstance().chatRequiresUpgrade) { 
			if (Tracker.getInstance().chatRequiresMega && Tracker.getInstance().userNeedsToBuyMegaSubscription()) {
				return false;
			} else if (!Tracker.getInstance().chatRequiresMega && Tracker.getInstance().userNeedsToBuySubscription()) {
				return false;
			}
		}
		return true;
	}
	
	private void enterButtonPressed() {
		// An empty room name selects the open general room, while joinPressed passes the private
		// room name.
		enterChat("");
	}

	private void enterChat(String roomName) {
		BaseChatFragment f = new BaseChatFragment();
		f.setTitle(R.string.main_page_title_chat);
		f.setChatData(new BaseChatFragment.Data(GeneralChatFragment.getIdToUse(), GeneralChatFragment.getNameToUse(), GeneralChatFragment.getCountryCodeToUse(), roomName, "general"));
		pushFragment(f);
	}
	
	private void joinPressed() {
		final ChatRoomDialog dialog = new ChatRoomDialog(getActivity());
		// The field is prefilled with the last room id saved on fantasyInfo, so a user can rejoin
		// the same private room.
		dialog.setName(Tracker.getInstance().tour.fantasyInfo.getChatRoomID());
		dialog.setDoneListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String s = dialog.getName();
				// Room names shorter than 10 characters are ignored
				if (s.length() < 10) return;
				// The dialog stays open for a rejected name; it is dismissed only once the name is
				// accepted. The name is saved before entering so it prefills next time.
				dialog.dismiss();
				Tracker.getInstance().tour.fantasyInfo.setChatRoomID(s);
				enterChat(s);
			}
		});
		dialog.show();
	}
	
	/**
	 * This is an inner, non-static class because it is only built from this fragment. The Join
	 * button forwards to doneListener, and with no listener set the click does nothing.
	 */
	public class ChatRoomDialog extends Dialog {
		
		private View.OnClickListener doneListener;
		public ChatRoomDialog(Activity parent) {
			super(parent, R.style.DialogTheme);
			setContentView(R.layout.chat_room_layout);
			setTitle(R.string.chat_dialog_room_name_prompt);
			Button b = (Button) findViewById(R.id.buttonJoin);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (doneListener != null) doneListener.onClick(view);
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		public void setDoneListener(View.OnClickListener listener) {
			this.doneListener = listener;
		}
		
		public void setName(String s) {
			// The field is looked up on each call, so setName and getName work whenever the
			// content view is set, which the constructor does.
			EditText et = (EditText) findViewById(R.id.name);
			et.setText(s);
		}

		public String getName() {
			EditText et = (EditText) findViewById(R.id.name);
			return et.getText().toString();
		}
		
	}

	private void registerButtonPressed() {
		final ChatInfoDialog dialog = new ChatInfoDialog(getActivity());
		dialog.setOkayListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String userName = dialog.getUserName().trim();
				// A name that is too short shows an alert and then opens a fresh dialog, so the
				// typed email is not carried over.
				if (userName.length() < 3) {
					Alert.showAlert(getActivity(), R.string.chat_name_too_short, new IEventListener() {
						
						@Override
						public void handleEvent(Event event) {
							registerButtonPressed();
						}
					});
					return;
				}
				
				// For a bad word or an invalid email, the alert does nothing when closed. The
				// dialog has not been dismissed, so the user can correct the field in place.
				if (StringUtils.stringIncludesBadWord(userName)) {
					Alert.showAlert(getActivity(), R.string.chat_name_bad_word, new IEventListener() {
						
						@Override
						public void handleEvent(Event event) {
						}
					});
					return;
				}
				
				String email = dialog.getEmail().trim();
				if (!StringUtils.stringIsEmail(email)) {
					Alert.showAlert(getActivity(), R.string.chat_email_invalid, new IEventListener() {
						
						@Override
						public void handleEvent(Event event) {
						}
					});
					return;					
				}
				
				dialog.dismiss();
				// The cover stays up until one of the two registration listeners hides it.
				BaseApplication.getInstance().showCover(true);
				// Both listeners are added before registerUser is called, so a result raised
				// during that call is still caught.
				Tracker.getInstance().chatInfo.addEventListener(ChatInfo.Register_User_Failed, registrationFailedListener);
				Tracker.getInstance().chatInfo.addEventListener(ChatInfo.Register_User_Success, registrationSuccessListener);
				Tracker.getInstance().chatInfo.registerUser(userName, email);
			}
		});
		dialog.show();
	}	

	private void restoreButtonPressed() {
		final FantasyEmailDialog dialog = new FantasyEmailDialog(getActivity());
		dialog.setEmail("");
		
		dialog.setOkayListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Unlike registration, this dialog is dismissed before validation. An invalid
				// email therefore reopens a new dialog from the alert's close handler.
				dialog.dismiss();
				
				String email = dialog.getEmail();
				
				if (!StringUtils.stringIsEmail(email)) {
					Alert.showAlert(getActivity(), R.string.fantasy_email_invalid, new IEventListener() {
						
						@Override
						public void handleEvent(Event event) {
							restoreButtonPressed();
						}
					});
					return;
				}
				
				BaseApplication.getInstance().showCover(true);
				Tracker.getInstance().chatInfo.addEventListener(ChatInfo.Restore_User_Failed, restoreFailedListener);
				Tracker.getInstance().chatInfo.addEventListener(ChatInfo.Restore_User_Success, restoreSuccessListener);
				Tracker.getInstance().chatInfo.restoreUser(email);
			}
		});
		
		dialog.show();
	}
	
	private IEventListener subChangedListener = new IEventListener() {

		@Override
		public void handleEvent(Event event) {
			updateViews();
		}
	};
	
	private IEventListener chatRegistrationChangedListener = new IEventListener() {

		@Override
		public void handleEvent(Event event) {
			updateViews();
		}
	};
	
	private IEventListener teamRegisteredChangedListener = new IEventListener() {

		@Override
		public void handleEvent(Event event) {
			updateViews();
		}
	};

	
	private IEventListener registrationSuccessListener = new IEventListener() {
		
		@Override
		public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			// Both listeners are removed whichever event fires, so a later registration attempt
			// starts with a clean pair and is not handled twice.
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Register_User_Failed, registrationFailedListener);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Register_User_Success, registrationSuccessListener);
			Alert.showAlert(getActivity(), R.string.chat_registration_success);
			updateViews();
		}
	};

	private IEventListener registrationFailedListener = new IEventListener() {
		
		@Override
		public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Register_User_Failed, registrationFailedListener);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Register_User_Success, registrationSuccessListener);
			
			// The failure reason arrives as a string in event.data and is matched
			// case-insensitively. A null value or an unrecognised reason falls through to the
			// generic message.
			String s = (String) event.data;
			if (s != null && s.equalsIgnoreCase(ChatInfo.Reason_Invalid_Key)) {
				Alert.showAlert(getActivity(), R.string.chat_registration_failed_invalid_key);
			} else if (s != null && s.equalsIgnoreCase(ChatInfo.Reason_Already_Registered)) {
				Alert.showAlert(getActivity(), R.string.chat_registration_failed_already_registered);
			} else {
				Alert.showAlert(getActivity(), R.string.chat_registration_failed_unknown);
			}
		}
	};

	private IEventListener restoreSuccessListener = new IEventListener() {
		
		@Override
		public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			// As with registration, both restore listeners are removed together so each attempt is
			// handled only once.
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Restore_User_Failed, restoreFailedListener);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Restore_User_Success, restoreSuccessListener);
			Alert.showAlert(getActivity(), R.string.chat_restore_success);
			updateViews();
		}
	};
	
	private IEventListener restoreFailedListener = new IEventListener() {
		
		@Override
		public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Restore_User_Failed, restoreFailedListener);
			Tracker.getInstance().chatInfo.removeEventListener(ChatInfo.Restore_User_Success, restoreSuccessListener);
			
			String s = (String) event.data;
			// Only a user-not-found reason gets a specific message; every other reason, including
			// null, shows the generic restore failure.
			if (s != null && s.equalsIgnoreCase(ChatInfo.Reason_UserNotFound)) {
				Alert.showAlert(getActivity(), R.string.chat_restore_email_not_found);
			} else {
				Alert.showAlert(getActivity(), R.string.chat_restore_failure);
			}
		}
	};
}
