/*
 * Shows one block of scrollable, link-aware text, with a centered message in its place when there
 * is no text. The content is either a plain string or a styled character sequence with a buffer
 * type, and each setter clears the other form so only one is shown. Every setter stores its value
 * and calls updateText. updateText does nothing until the activity and both views exist, so values
 * set before the views are built are applied when onCreateContentView calls update.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;

/**
 * Base class for a TextView that can be used as a fragment in another activity, set data manually.
 */

public class TextViewFragment extends BaseFragment {

    /* Protected Properties */

    protected TextView textView;

    /* Private Properties */

    private String text = "";
    private String emptyText = "";
    private CharSequence characters = "";
    private TextView.BufferType bufferType = TextView.BufferType.NORMAL;
    private FrameLayout rootView;
    private TextView messageView;

    /* Lifecycle methods. */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseName = "TextViewController";

        // The views do not exist yet here, so updateText returns without effect; the stored text
        // is applied later when onCreateContentView calls update.
        this.update();
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = new FrameLayout(this.getActivity());
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        this.rootView.setBackgroundColor(this.getResources().getColor(R.color.backgroundColor));

        this.textView = new TextView(this.getActivity());
        this.textView.setTextColor(this.getResources().getColor(R.color.textColor));
        this.textView.setPadding(this.scaleInt(10), this.scaleInt(10), this.scaleInt(10), this.scaleInt(10));
        this.textView.setSingleLine(false);
        this.textView.setMaxLines(2000);
        this.textView.setMovementMethod(new ScrollingMovementMethod());
        // getDimension already returns pixels, so the size is set in pixel units rather than
        // scaled again.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.textview_fragment_font_size));
        this.textView.setAutoLinkMask(Linkify.WEB_URLS);
        this.rootView.addView(this.textView);

        this.messageView = new TextView(this.getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Converts 20 dp to pixels for the current screen, for example 40 px at a density of 2.0;
        // the cast drops any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.CENTER;
        this.messageView.setLayoutParams(params);
        this.messageView.setTextColor(this.getResources().getColor(R.color.centered_messages_fragment_message));
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.centered_message_font_size));
        this.messageView.setText("");
        this.messageView.setSingleLine(false);
        this.rootView.addView(this.messageView);

        this.update();

        return rootView;
    }

    /* Protected Methods */

    protected void update() {
        this.updateText();
    }

    /* Public Methods */

    public void setData(Object object) {
        super.setData(object);

        // The object must be a String or null; null becomes empty text through setText, and any
        // other type fails the cast.
        this.setText((String) object);
    }

    public void setText(int resources_id) {
        this.setText(this.getResourceString(resources_id));
    }

    public void setText(String text) {
        // Null is stored as the empty string so updateText can call length() on it.
        this.text = text == null ? "" : text;
        this.characters = "";
        this.bufferType = TextView.BufferType.NORMAL;

        this.updateText();
    }

    public void setText(CharSequence characters, TextView.BufferType bufferType) {
        this.text = "";
        this.characters = characters == null ? "" : characters;
        this.bufferType = bufferType;

        this.updateText();
    }

    public void setEmptyText(int resources_id) {
        this.setEmptyText(this.getResourceString(resources_id));
    }

    public void setEmptyText(String text) {
        this.emptyText = text == null ? "" : text;

        this.updateText();
    }

    /* Protected Methods */

    protected void updateText() {
        if (this.getActivity() == null) {
            return;
        }

        if (this.textView == null || this.messageView == null) {
            return;
        }

        // Styled characters take priority over plain text and switch the view to link movement so
        // their spans can be tapped.
        if (this.characters.length() > 0) {
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            this.textView.setText(this.characters, this.bufferType);
        } else {
            this.textView.setText(this.text);
        }

        // Content counts as present when either form is non-empty; for example setText("") leaves
        // it false, which hides the text and shows the empty message.
        boolean materialized = this.text != null && this.text.length() > 0 || this.characters != null && this.characters.length() > 0;

        // INVISIBLE rather than GONE keeps each view measured in the frame while it is hidden.
        this.textView.setVisibility(materialized ? View.VISIBLE : View.INVISIBLE);

        this.messageView.setText(this.emptyText);
        this.messageView.setVisibility(materialized ? View.INVISIBLE : View.VISIBLE);
    }
}
