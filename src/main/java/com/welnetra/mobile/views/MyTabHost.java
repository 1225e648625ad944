/*
 * Extends the platform tab host so that selecting the tab that is already current does not switch
 * tabs. Instead it reports the tap, with the tab's tag, to the one optional listener. Any other
 * index switches tabs through the base class.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class MyTabHost extends TabHost {

    public interface OnCurrentTabTappedListener {

        void onCurrentTabTapped(String tabTag);
    }

    private OnCurrentTabTappedListener mOnCurrentTabTappedListener = null;

    public void setOnCurrentTabTappedListener(OnCurrentTabTappedListener listener) {
        mOnCurrentTabTappedListener = listener;
    }

    public MyTabHost(Context context) {
        super(context);
    }

    public MyTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentTab(int index) {
        // Same index: the listener, if set, gets the current tag and the base call is skipped.
        if (index == getCurrentTab()) {
            if (mOnCurrentTabTappedListener != null) {
                mOnCurrentTabTappedListener.onCurrentTabTapped(this.getCurrentTabTag());
            }
            return;
        }

        super.setCurrentTab(index);
    }
}
