/*
 * Builds the entry screen for fantasy chat: welcome text plus two buttons, one for the public room
 * and one that asks for a private room name in ChatRoomDialog. Both buttons open BaseChatFragment.
 * Static checks read Tracker parameters and the tour's fantasy info to decide availability, bans,
 * the user's name, id and country code. userCanEnter enables the buttons, and the check is
 * repeated when the tour fires Tour_FantasyRegistrationChanged; setTour moves that listener
 * between tours.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class FantasyChatFragment extends ScrollingInfoFragment {
   /**
    * Open only when fantasy_chat_url is non-empty and fantasy_show_chat is not false; that
    * parameter defaults to true.
    */
   public static boolean chatIsAvailable() {
      String url = Tracker.getInstance().getParamStringForKey("fantasy_chat_url", "");
      if (url.length() > 0) {
         if (Tracker.getInstance().getParamBooleanForKey("fantasy_show_chat", true)) {
            return true;
         }
      }
      return false;
   }

   /**
    * An empty name blocks entry even when the user is not banned.
    */
   public static boolean userCanEnter() {
      if (getNameToUse().length() > 0 && !userIsBanned()) {
         return true;
      }
      return false;
   }

   /**
    * Team id 1234 is checked under "fantasy_banned_1234". Id 0, for an unregistered team, is never
    * treated as banned.
    */
   public static boolean userIsBanned() {
      if (getIdToUse() > 0) {
         String key = "fantasy_banned_TEAMID".replace("TEAMID", "" + getIdToUse());
         return Tracker.getInstance().getParamBooleanForKey(key, false);
      }
      return false;
   }

   public static long getIdToUse() {
      if (Tracker.getInstance().tour.fantasyInfo.getTeamIsRegistered()) {
         return Tracker.getInstance().tour.fantasyTeam.fantasy_id;
      }
      return 0;
   }

   /**
    * An unregistered user may reuse the last fantasy name only when the parameter allows it and
    * the tour hasn't started. Otherwise the empty string is returned, which blocks entry.
    */
   public static String getNameToUse() {
      if (Tracker.getInstance().tour.fantasyInfo.getTeamIsRegistered()) {
         return Tracker.getInstance().tour.fantasyTeam.name;
      }
      if (Tracker.getInstance().getParamBooleanForKey("fantasy_allow_chat_with_last_name_used", false)) {
         if (Tracker.getInstance().tour.hasStarted == false) {
            return Tracker.getInstance().tour.fantasyInfo.getLastFantasyName();
         }
      }
      return "";
   }

   /**
    * Priority: the nationality stored in Tracker, then the last three-letter fantasy code, then
    * the two-letter country code converted by Nationalities.
    */
   public static String getCountryCodeToUse() {
      if (Tracker.getInstance().getFantasyNationalityCode() != null) {
         return Tracker.getInstance().getFantasyNationalityCode();
      }
      if (Tracker.getInstance().tour.fantasyInfo.getLastFantasyCountryCode3().length() > 0) {
         return Tracker.getInstance().tour.fantasyInfo.getLastFantasyCountryCode3();
      }
      return Nationalities.isoTwoToWelneTra(Tracker.getInstance().countryCode);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTitle(R.string.fantasy_chat_title);
      baseName = "FantasyChatFragment";
   }

   @Override
   protected void addViews() {
      String message = getResourceString(R.string.fantasy_chat_welcome_message);
      // The sections are joined by blank lines.
      message = StringUtils.appendWithSeparator(message, getResourceString(R.string.chat_be_nice_message), "\n\n");
      message = StringUtils.appendWithSeparator(message, getResourceString(R.string.fantasy_chat_registration_message), "\n\n");

      addTextView(message);
      addSpacer(20);
      enterButton = addButton(R.string.enter_chat_room_button, true, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            enterButtonPressed();
         }
      });
      addSpacer(20);

      addTextView(R.string.chat_private_room_message);
      addSpacer(20);
      privateButton = addButton(R.string.join_private_chat_button, true, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            joinPressed();
         }
      });

      addSpacer(10);
      addSpacer(10);
      addSpacer(10);

      useTour(true);
      // Sets the initial enabled state; later changes come from registrationChangedListener.
      updateViews();
   }

   @Override
   public void setTour(Tour tour) {
      // Unhooks the old tour first, so only the current tour can trigger updateViews.
      if (this.tour != null) {
         this.tour.removeEventListener("Tour_FantasyRegistrationChanged", registrationChangedListener);
      }
      super.setTour(tour);
      if (this.tour != null) {
         this.tour.addEventListener("Tour_FantasyRegistrationChanged", registrationChangedListener);
      }
   }

   /******************************************************************************************************
    * Data members
    ******************************************************************************************************/
   private Button enterButton;
   private Button privateButton;

   private IEventListener registrationChangedListener = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         updateViews();
      }
   };

   /******************************************************************************************************
    * Private methods
    ******************************************************************************************************/
   private void updateViews() {
      // Both buttons follow the same rule.
      setEnabled(enterButton, userCanEnter());
      setEnabled(privateButton, userCanEnter());
   }

   private void enterButtonPressed() {
      if (!okayToGoIn()) {
         return;
      }
      // The empty string selects the public room.
      enterChat("");
   }

   /**
    * Checked again on press, since Tracker parameters may have changed after the buttons were
    * enabled. A closed room and a ban show the same message; a missing name shows the
    * team-registration message.
    */
   private boolean okayToGoIn() {
      if (!chatIsAvailable()) {
         showAlert(R.string.chat_room_closed_message);
         return false;
      }
      if (userIsBanned()) {
         showAlert(R.string.chat_room_closed_message);
         return false;
      }
      if (!userCanEnter()) {
         showAlert(R.string.chat_requires_fantasy_team);
         return false;
      }
      return true;
   }

   private void enterChat(String chatRoom) {
      BaseChatFragment f = new BaseChatFragment();
      f.setTitle(R.string.fantasy_chat_title);
      f.setChatData(new BaseChatFragment.Data(getIdToUse(), getNameToUse(), getCountryCodeToUse(), chatRoom, "fantasy"));
      pushFragment(f);
   }

   private void joinPressed() {
      if (!okayToGoIn()) {
         return;
      }
      final ChatRoomDialog dialog = new ChatRoomDialog(getActivity());
      // Prefilled with the saved room id; a new id is stored only after a valid entry.
      dialog.setName(Tracker.getInstance().tour.fantasyInfo.getChatRoomID());
      dialog.setDoneListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String chatRoom = dialog.getName();
            // private room names need at least 10 characters
            if (chatRoom.length() < 10) {
               return;
            }
            dialog.dismiss();
            Tracker.getInstance().tour.fantasyInfo.setChatRoomID(chatRoom);
            enterChat(chatRoom);
         }
      });
      dialog.show();
   }

   /******************************************************************************************************
    * Inner classes
    ******************************************************************************************************/
   public class ChatRoomDialog extends Dialog {
      public ChatRoomDialog(Activity activity) {
         super(activity, R.style.DialogTheme);
         setContentView(R.layout.chat_room_layout);
         setTitle(R.string.fantasy_chat_title);

         Button button = (Button) findViewById(R.id.buttonJoin);
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (doneListener != null) {
                  doneListener.onClick(v);
               }
            }
         });
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
      }

      public void setDoneListener(View.OnClickListener l) {
         doneListener = l;
      }

      public void setName(String name) {
         ((EditText) findViewById(R.id.name)).setText(name);
      }

      public String getName() {
         return ((EditText) findViewById(R.id.name)).getText().toString();
      }

      private View.OnClickListener doneListener;
   }
}
