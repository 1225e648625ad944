/*
 * Shows the teams of whichever tour it is given: each time a non-null tour is set, that tour's
 * team list is passed to setTeamsToUse.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;

public class TeamsFragment extends BaseTeamsFragment {

    /* Lifecycle methods. */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useTour(true);
    }

    /* Public Methods */

    @Override
    public void setTour(Tour tour) {
        super.setTour(tour);

        if (this.tour != null) {
            this.setTeamsToUse(this.tour.teams);
        }
    }
}
