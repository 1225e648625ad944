package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;

/**
 * Shows one message centered on the page, for "subscription required", "stage cancelled" and
 * other placeholder pages. Subclasses call setMessage after super.onCreateContentView. The name of
 * the next tour and the upgrades page name in the message become links.
 */
public class CenteredMessageFragment extends BaseFragment {

    private FrameLayout rootView;
    private TextView messageView;
    /**
     * Kept so a message set before the view exists is shown once it does.
     */
    private String message = "";

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = new FrameLayout(this.getActivity());
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.rootView.setBackgroundColor(this.getResources().getColor(R.color.backgroundColor));

        this.messageView = new TextView(this.getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 20 dp on each side, converted for the current density.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.CENTER;
        this.messageView.setLayoutParams(params);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setTextColor(this.getResources().getColor(R.color.centered_messages_fragment_message));
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.centered_message_font_size));
        this.messageView.setSingleLine(false);
        this.rootView.addView(this.messageView);

        this.updateMessage();

        return this.rootView;
    }

    public void setMessage(String message) {
        this.message = message != null ? message : "";
        this.updateMessage();
    }

    private void updateMessage() {
        if (this.messageView == null || this.getActivity() == null) {
            return;
        }

        // Null when the text names neither the next tour nor the upgrades page; the plain text is
        // shown then.
        CharSequence linkedText = addNextTourAndUpgradeLinkToText(this.message, this);
        if (linkedText != null) {
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            this.messageView.setText(linkedText, TextView.BufferType.SPANNABLE);
        } else {
            // addNextTourAndUpgradeLinkToText drops the ¶ marker; the plain text does the same.
            this.messageView.setText(this.message.replace("¶", ""));
        }
    }
}
