/*
 * Shows a stage's summary text, with rider names turned into links when addRiderLinksToText
 * returns a span. The fragment listens to the current stage for reports being loaded and to that
 * stage's tour for changes in live-data access. On every stage switch it moves those listeners to
 * the new stage, and either event re-renders through update. update shows the summary, a recap
 * empty message, or the tour's unavailable-content message, depending on userCanSeeSummary and
 * whether a summary exists.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class StageRecapFragment extends TextViewFragment {

    /**
     * Kept as fields so the exact instances added in setStage can be removed again on the next
     * switch.
     */
    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
    private ReportsLoadedHandler reportsLoadedHandler = new ReportsLoadedHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "StageSummaryViewController";
        pageName = Sponsor.Recap;
    }

    @Override
    public void setData(Object data) {
        // Goes straight to setStage without calling super.setData.
        setStage((Stage) data);
    }

    @Override
    public void setStage(Stage value) {
        // Listeners are removed from the old stage and tour before super replaces the field; left
        // attached, the old stage would keep calling update on this fragment.
        if (stage != null) {
            stage.removeEventListener("Stage_ReportsLoaded", reportsLoadedHandler);
            if (stage.tour != null) {
                stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
            }
        }

        super.setStage(value);

        // With a null stage no listener is attached and update is not called, so the text shown
        // before stays.
        if (stage != null) {
            stage.addEventListener("Stage_ReportsLoaded", reportsLoadedHandler);
            if (stage.tour != null) {
                stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
            }
            stage.getSummary();
            update();
        }
    }

    @Override
    protected void update() {
        if (stage == null || stage.tour == null) {
            return;
        }

        if (stage.tour.userCanSeeSummary) {
            // A null or zero-length summary falls to the recap empty text instead of showing blank
            // content.
            if (stage.getSummary() != null && stage.getSummary().length() > 0) {
                String text = stage.getSummary();
                CharSequence span = addRiderLinksToText(text);
                // When no span is produced, the plain summary is shown.
                if (span != null) {
                    setText(span, TextView.BufferType.SPANNABLE);
                } else {
                    setText(text);
                }
            } else {
                setText("");
                setEmptyText(R.string.recap_empty_text);
            }
        } else {
            // The text is cleared so that the empty-text message for content the user cannot see
            // is shown instead of an old summary.
            setText("");
            setEmptyText(StringHelper.getEmptyTextForUnavailableContent(stage.tour));
        }
    }

    private class UserCanSeeLiveDataChangedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }

    private class ReportsLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }
}
