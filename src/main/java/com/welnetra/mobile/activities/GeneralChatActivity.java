/*
 * Opens GeneralChatFragment under the chat page title through BaseFragmentActivity, and passes
 * through the fragment's check of whether chat is available in tabs.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.GeneralChatFragment;
import com.welnetra.mobile.library.R;

public class GeneralChatActivity extends BaseFragmentActivity {
    public static boolean chatIsAvailableInTabs() {
        return GeneralChatFragment.chatIsAvailableInTabs();
    }

    public GeneralChatActivity() {
        super(R.string.main_page_title_chat, GeneralChatFragment.class);
    }
}
