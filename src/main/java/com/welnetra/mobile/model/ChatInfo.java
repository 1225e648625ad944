/*
 * Registers or restores a chat user through XML web requests and keeps the result in UserDefaults.
 * registerUser and restoreUser build a URL with a key encoded from the current time in seconds and
 * send it once, without retries, through one shared loader. When the reply holds a user element,
 * its id, email, name and nationality are stored, then a success event is dispatched, followed by
 * Registered_Changed. A reply without a user element, or a failed load, dispatches the matching
 * failure event with a reason. A user counts as registered only while a non-empty name is stored.
 */
package com.welnetra.mobile.model;

import android.net.Uri;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;

import java.util.Date;

public class ChatInfo extends EventDispatcher {

    public static String Registered_Changed = "Chat_Registered_Changed";
    public static String Register_User_Success = "Chat_Register_User_Success";
    public static String Register_User_Failed = "Chat_Register_User_Failed";
    public static String Restore_User_Success = "Chat_Restore_User_Success";
    public static String Restore_User_Failed = "Chat_Restore_User_Failed";

    public static String Reason_Already_Registered = "user_already_exists";
    public static String Reason_Unknown = "unknown";
    public static String Reason_Invalid_Key = "invalid_key";
    public static String Reason_UserNotFound = "user_does_not_exist";

    private XMLLoader registerLoader = new XMLLoader();

    public void registerUser(String name, String email) {
        try {
            // Registration stops early when a name is already stored and reports
            // Reason_Already_Registered without sending a request.
            if (getUserName().length() > 0) {
                dispatchEventOnMainThread(Register_User_Failed, Reason_Already_Registered);
                return;
            }

            // A null name or email throws here; the empty catch below swallows it, so no event is
            // dispatched.
            name = name.trim();
            email = email.trim();

            String now = "" + (new Date()).getTime() / 1000;
            String key = StringUtils.encode(now);
            // Registration uses the chat template and always sends nationality, language, app name
            // and tour id, whereas restoreUser uses the fantasy template.
            String url = Tracker.getInstance().config.chatRegistrationTemplate + "/register?email=" + Uri.encode(email) + "&name=" + Uri.encode(name) +
                    "&nationality=" + Tracker.getInstance().countryCode + "&language=" + Tracker.getInstance().getLanguage() + "&appName=" + Tracker.getInstance().getAppName() +
                    "&tour_id=" + Tracker.getInstance().tour.tour_id + "&key=" + key;

            registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    // Any event type other than a completed load, compared case-insensitively, is
                    // reported as Reason_Unknown.
                    if (event.type.equalsIgnoreCase("XMLLoader_Loaded")) {
                        XMLLoaderEvent success = (XMLLoaderEvent) event;
                        XML user = success.xml.getChild("user");
                        if (user != null) {
                            processRegisteredOrRestored(user.getAttributeLong("id", 0), user.getChildString("email", ""), user.getChildString("name", ""), user.getChildString("nationality", ""));

                            dispatchEventOnMainThread(Register_User_Success);
                            dispatchEventOnMainThread(Registered_Changed);
                        } else {
                            // Without a user element, the reply's result text becomes the reason,
                            // or 'error' when that text is also absent.
                            String reason = success.xml.getChildString("result", "error");
                            dispatchEventOnMainThread(Register_User_Failed, reason);
                        }
                    } else {
                        dispatchEventOnMainThread(Register_User_Failed, Reason_Unknown);
                    }
                }
            }, 10, 0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike registerUser, restoring does not check for an existing registration, so a successful
     * restore overwrites the stored user.
     */
    public void restoreUser(String email) {
        try {
            String now = "" + (new Date()).getTime() / 1000;
            String key = StringUtils.encode(now);
            String urlString = Tracker.getInstance().config.fantasyRegistrationTemplate + "/restore?email=" + Uri.encode(email) + "&key=" + key;

            if(Tracker.getInstance().getAppName().length() > 0)
                urlString += "&appName=" + Tracker.getInstance().getAppName();

            registerLoader.loadString(urlString, null, XMLLoader.RetryNever, 0, 0, new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    if (event.type.equalsIgnoreCase("XMLLoader_Loaded")) {
                        XMLLoaderEvent success = (XMLLoaderEvent) event;
                        XML user = success.xml.getChild("user");
                        if (user != null) {
                            processRegisteredOrRestored(user.getAttributeLong("id", 0), user.getChildString("email", ""), user.getChildString("name", ""), user.getChildString("nationality", ""));

                            dispatchEventOnMainThread(Restore_User_Success);
                            dispatchEventOnMainThread(Registered_Changed);
                        } else {
                            String reason = success.xml.getChildString("result", "error");
                            dispatchEventOnMainThread(Restore_User_Failed, reason);
                        }
                    } else {
                        dispatchEventOnMainThread(Restore_User_Failed, Reason_Unknown);
                    }
                }
            }, 10, 0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Missing reply fields arrive as 0 or empty strings and are stored that way; an empty name
     * leaves registered() false even after a success event.
     */
    private void processRegisteredOrRestored(long id, String email, String name, String nationality) {
        setUserId(id);
        setUserName(name);
        setEmail(email);
        setCountryCode(nationality);
    }

    public boolean registered() {
        return getUserName().length() > 0;
    }

    /**
     * Each getter reads UserDefaults directly and returns 0 or an empty string when nothing is
     * stored.
     */
    public long getUserId() {
        return UserDefaults.getInstance().getLong("chat_user_id", 0);
    }

    public void setUserId(long chat_user_id) {
        UserDefaults.getInstance().setLong("chat_user_id", chat_user_id);
    }

    public String getUserName() {
        return UserDefaults.getInstance().getString("chat_user_name", "");
    }

    public void setUserName(String chat_user_name) {
        UserDefaults.getInstance().setString("chat_user_name", chat_user_name);
    }

    public String getEmail() {
        return UserDefaults.getInstance().getString("chat_email", "");
    }

    public void setEmail(String chat_email) {
        UserDefaults.getInstance().setString("chat_email", chat_email);
    }

    public String getCountryCode() {
        return UserDefaults.getInstance().getString("chat_country_code", "");
    }

    public void setCountryCode(String chat_country_code) {
        UserDefaults.getInstance().setString("chat_country_code", chat_country_code);
    }

}
