/*
 * Builds the styled description text for a stage. It has a bold, larger stage name, the start
 * date, an optional video start time and the stage details, then optional overview, start city and
 * finish city sections, each under a bold heading. update re-renders the text on creation, on a
 * stage change and on a metric change, and is skipped until the fragment is created.
 */
package com.welnetra.mobile.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

public class StageDescriptionFragment extends TextViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "StageDescriptionViewController";

        update();
    }

    @Override
    protected void metricChanged() {
        update();
    }

    @Override
    public void setData(Object data) {
        setStage((Stage)data);
    }

    @Override
    public void setStage(Stage stage) {

        super.setStage(stage);


        update();
    }

    protected void update() {

        // Calls that arrive before creation are dropped; onCreate calls update once created is set
        // by the base class.
        if (!created) return;

        setText(getInfo(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Both spans cover only the newly appended range, from the old length to the new one, so
     * earlier text keeps its style.
     */
    private void appendBold(SpannableStringBuilder builder, String string) {
        int start = builder.length();
        builder.append(string);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), 0);
        builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.header_text_font_size)), start, builder.length(), 0);
    }

    private CharSequence getInfo() {

        if (this.stage == null) return "";

        SpannableStringBuilder stuff = new SpannableStringBuilder();
        appendBold(stuff, com.welnetra.mobile.util.StringHelper.localizedStageNameOrDescription(this.stage) + "\n");
        // With start times enabled, the format includes the time of day; otherwise it shows the
        // date and timezone only.
        String startTime = StringUtils.formatDate(this.stage.startTime, (Tracker.getInstance().getShowStartTimes()) ? R.string.formatter_day_month_date_time_timezone : R.string.formatter_day_month_date_timezone) + '\n';
        // The video start line is added only when that time is positive and differs from the stage
        // start time.
        if (this.stage.videoStartTime > 0 && this.stage.videoStartTime != this.stage.startTime) {
            startTime+= StringUtils.getResourceString(R.string.stage_description_video_start_time, "$TIME$", StringUtils.formatDate(this.stage.videoStartTime, R.string.formatter_time_timezone)) + "\n";
        }
        stuff.append(startTime);
        stuff.append("\n");

        stuff.append(com.welnetra.mobile.util.StringHelper.getStageDetails(this.stage) + "\n");
        stuff.append("\n");

        // Each section is written only when its text is non-empty, followed by a blank line.
        if (this.stage.longDescription.length() > 0) {
            appendBold(stuff, StringUtils.getResourceString(R.string.stage_description_overview) + '\n');
            stuff.append(this.stage.longDescription + '\n');
            stuff.append('\n');
        }

        if (this.stage.startCityDescription.length() > 0) {
            appendBold(stuff, StringUtils.getResourceString(R.string.stage_description_start_city) + '\n');
            stuff.append(this.stage.startCityDescription + '\n');
            stuff.append('\n');
        }

        if (this.stage.finishCityDescription.length() > 0) {
            appendBold(stuff, StringUtils.getResourceString(R.string.stage_description_finish_city) + '\n');
            stuff.append(this.stage.finishCityDescription + '\n');
            stuff.append('\n');
        }

        return stuff;
    }


}
