/*
 * Builds a scrolling column of simple rows inside a LinearLayout inflated from
 * scrolling_info_fragment_layout. The rows are text, spacers, rules, submenu links, buttons,
 * checkboxes and key/value pairs. onCreateContentView stores root_view and then calls addViews,
 * which subclasses override to call the add helpers in display order. Every helper appends to
 * root_view, so the helpers work only from that call onward. UseBoldFontForTitles and indent are
 * read when a row is built, so changing them affects only rows added afterwards. Sizes pass
 * through scaleInt, which multiplies by the screen density.
 */
package com.welnetra.mobile.fragments;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;

// Base class for fragments that stack simple rows in a scrolling column; subclasses add them in addViews()
public class ScrollingInfoFragment extends BaseFragment {
    /**
     * Static, so one setting covers every instance; when true, the labels of submenu, checkbox and
     * key/value rows are bolded.
     */
    public static boolean UseBoldFontForTitles = false;
    /**
     * Null until onCreateContentView runs; all add helpers append their rows here.
     */
    LinearLayout root_view;
    /**
     * When true, submenu and checkbox rows get 20 unscaled pixels of left padding and a label
     * prefix: a space for submenus, "- " for checkboxes. Key/value rows ignore it.
     */
    boolean  indent = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
        ScrollView layout = (ScrollView) inflater.inflate( R.layout.scrolling_info_fragment_layout, container, false);
        // root_view must be assigned before addViews, since every helper appends to it.
        root_view = (LinearLayout)layout.findViewById(R.id.root_view);
        root_view.setBackgroundColor(getResources().getColor(R.color.backgroundColor));

        // Rows are created here on every view creation, so a recreated view rebuilds all of them
        // from scratch.
        addViews();

        return layout;
    }

    protected TextView addTextView(int id) {
        return addTextView(getResourceString(id));
    }

    protected TextView addTextView(String text) {
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(R.color.pitch_black));
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(text);
        // COMPLEX_UNIT_PX is used because getDimension already returns the size converted to
        // pixels, so no further scaling is applied.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scrolling_info_text_font_size));
        // This later call replaces the pitch_black set first, so the text ends up in textColor.
        textView.setTextColor(getResources().getColor(R.color.textColor));
        root_view.addView(textView);

        return textView;
    }

    /**
     * height is in density-independent units converted by scaleInt, e.g. 15 at density 2.0 gives a
     * 30-pixel gap.
     */
    protected View addSpacer(int height) {
        View spacer = new View(getActivity());
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleInt(height)));
        root_view.addView(spacer);

        return spacer;
    }

    /**
     * Full width, one scaled unit tall and filled with the text color, so it draws as a divider
     * line.
     */
    protected View addRule() {
        View ruleView = new View(getActivity());
        ruleView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        scaleInt(1)
                )
        );
        ruleView.setBackgroundColor(getResources().getColor(R.color.textColor));

        root_view.addView(ruleView);
        return ruleView;
    }

    protected void addSubMenu(int textId, final Class detail_class) {
        addSubMenu(getResourceString(textId), detail_class);
    }

    /**
     * Builds a row with the label on the left, a flexible spacer and a chevron on the right.
     * Tapping anywhere in the row creates detailClass through its no-argument constructor and
     * pushes it.
     */
    protected void addSubMenu(final String title, final Class detailClass) {
        LinearLayout menu = new LinearLayout(getActivity());
        menu.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.setGravity(Gravity.CENTER);
        // The left indent of 20 is raw pixels, unlike the scaled right and bottom padding.
        menu.setPadding(indent ? 20 : 0,0,scaleInt(12), scaleInt(15));
        menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // newInstance needs an accessible no-argument constructor; a class that can't
                    // be created or isn't a Fragment lands in the catch, which only logs, so the
                    // tap shows nothing.
                    Fragment fragment = (Fragment) detailClass.newInstance();
                    // Only fragments implementing ITitleClient receive the row's title; others
                    // keep their own.
                    if(ITitleClient.class.isInstance(fragment)) {
                        ((ITitleClient)fragment).setTitle(title);
                    }
                    pushFragment(fragment);
                }catch(Exception ex) {
                    LogUtils.log("ScrollingInfoFragment can't open " + detailClass + ": " + ex);
                }
            }
        });

        TextView label = new TextView(getActivity());
        label.setTextColor(getResources().getColor(R.color.textColor));
        label.setText((indent ? " " : "") + title);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.scrolling_info_label_font_size));
        if (UseBoldFontForTitles) {
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
        }
        label.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT

                )
        );
        menu.addView(label);

        //Put a spacer in between them
        View spacer = new View(getActivity());
        // Zero width with weight 1 makes the spacer take all leftover width, pushing the chevron
        // to the right edge.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
        spacer.setLayoutParams(spacerParams);
        menu.addView(spacer);

        ImageView chevron = new ImageView(getActivity());
        chevron.setImageResource(R.drawable.disclosure_chevron);
        chevron.setLayoutParams(
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        menu.addView(chevron);
        root_view.addView(menu);
    }

    protected Button addButton(int textId, Boolean enabled, View.OnClickListener listener) {
        return addButton(getResourceString(textId), enabled, listener);
    }

    protected Button addButton(String text, Boolean enabled, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button is centered at its natural width rather than stretched across the column.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setPadding(scaleInt(10),0,scaleInt(10),0);
        button.setLayoutParams(params);
        button.setText(text);
        button.setOnClickListener(listener);
        setEnabled(button, enabled);

        button.setBackgroundResource(R.drawable.rounded_button_background);
        button.setTransformationMethod(null); //Remove All-caps
        button.setTextColor(ResourceUtils.getColor(R.color.buttonTextColor));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.button_font_size));

        // Clearing the state-list animator drops the default press elevation animation, so the
        // rounded background stays flat.
        button.setStateListAnimator(null);
        root_view.addView(button);

        return button;
    }

    protected ImageButton addImageButton(int imageId, Boolean enabled, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(params);
        button.setImageResource(imageId);
        // With a transparent background only the image shows; here enabled goes straight to the
        // view's setEnabled.
        button.setBackgroundResource(R.color.transparent);
        button.setOnClickListener(listener);
        button.setEnabled(enabled);

        root_view.addView(button);

        return button;
    }

    protected CheckBox addCheckbox(int labelId, Boolean checked, View.OnClickListener listener) {
        return addCheckbox(labelId, checked, listener, 0);
    }

    protected CheckBox addCheckbox(int labelId, Boolean checked, View.OnClickListener listener, int helpId) {
        // A helpId of 0 or below means no help text, so the row gets no help icon.
        return addCheckbox(getResourceString(labelId), checked, listener, helpId > 0 ? getResourceString(helpId) : null);
    }

    protected CheckBox addCheckbox(final String label, Boolean checked, final View.OnClickListener listener) {
        return addCheckbox(label, checked, listener, null);
    }

    /**
     * Row order is label, optional help icon, flexible spacer, then the checkbox at the right
     * edge.
     */
    protected CheckBox addCheckbox(final String label, Boolean checked, final View.OnClickListener listener, final String help) {
        LinearLayout checkbox = new LinearLayout(getActivity());
        checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkbox.setGravity(Gravity.CENTER);
        checkbox.setPadding(indent ? 20 : 0,0,0, scaleInt(15));

        TextView labelView = new TextView(getActivity());
        labelView.setTextColor(getResources().getColor(R.color.textColor));
        labelView.setText(indent ? "- " + label : label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.scrolling_info_label_font_size));
        if (UseBoldFontForTitles) {
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        }
        labelView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT

                )
        );
        checkbox.addView(labelView);

        if (help != null) {
            //Add the help icon
            ImageView helpIcon = new ImageView(getActivity());
            helpIcon.setPadding(scaleInt(10), 0, 0, 0);
            helpIcon.setImageResource(R.drawable.help_icon);
            helpIcon.setMinimumHeight(scaleInt(30));
            helpIcon.setMinimumWidth(scaleInt(30));
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon has its own click listener, so tapping it shows the help alert
                    // without toggling the row.
                    showAlert(help);
                }
            });
            checkbox.addView(helpIcon);
        }

        //Put a spacer in between them
        View spacer = new View(getActivity());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
        spacer.setLayoutParams(spacerParams);

        checkbox.addView(spacer);

        // The negated state_checked matches views where the state is absent, so the tint is
        // textColor when unchecked and accentColor when checked.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},   //unchecked
                new int[]{android.R.attr.state_checked}  //checked
        };

        int[] colors = new int[]{
                getActivity().getResources().getColor(R.color.textColor),
                getActivity().getResources().getColor(R.color.accentColor)
        };

        final CheckBox cb = new CheckBox(getActivity());
        ColorStateList colorStateList = new ColorStateList(states,colors);
        cb.setButtonTintList(colorStateList);
        cb.setChecked(checked);
        cb.setOnClickListener(listener);
        checkbox.addView(cb);
        // A tap on the box itself lets the CheckBox toggle before the listener runs. A tap
        // elsewhere in the row flips the state here and calls the same listener with the CheckBox
        // as its view. Either way the listener sees the new state.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb.setChecked(!cb.isChecked());
                listener.onClick(cb);
            }
        });

        root_view.addView(checkbox);

        return cb;
    }

    /**
     * Returns the row layout holding the checkbox, so callers can act on the whole row, label
     * included.
     */
    protected View parentForCheckbox(CheckBox checkbox) {
        return (View)checkbox.getParent();
    }

    protected TextView addKeyValue(int labelId, String value) {
        return addKeyValue(getResourceString(labelId), value);
    }

    /**
     * Label on the left, value on the right, split by a flexible spacer; indent is not applied.
     * The returned value view can be updated later.
     */
    protected TextView addKeyValue(String label, String value) {
        LinearLayout checkbox = new LinearLayout(getActivity());
        checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkbox.setPadding(0,0,0,scaleInt(15));

        TextView labelView = new TextView(getActivity());
        labelView.setTextColor(getResources().getColor(R.color.textColor));
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.scrolling_info_label_font_size));
        if (UseBoldFontForTitles) {
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        }
        labelView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkbox.addView(labelView);

        //Put a spacer in between them
        View spacer = new View(getActivity());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
        spacer.setLayoutParams(spacerParams);
        checkbox.addView(spacer);

        TextView valueView = new TextView(getActivity());
        valueView.setTextColor(getResources().getColor(R.color.textColor));
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.scrolling_info_label_font_size));
        checkbox.addView(valueView);

        root_view.addView(checkbox);

        return valueView;
    }

    @Override
    protected int scaleInt(float value) {
        float density = 0;
        try {
            density = ResourceUtils.getDensity();
        } catch(Exception ex) {
            return 1;
        }
        return (int)(value * density);
    }

    /**
     * Empty by default, so the base class shows an empty column until a subclass adds rows.
     */
    protected void addViews() {

    }
}
