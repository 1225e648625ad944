/*
 * Shows the same rider list as its parent, but turns on showJerseys in each adapter it builds,
 * before the inherited update installs it.
 */
package com.welnetra.mobile.fragments;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;

import java.util.ArrayList;

public class RidersWithJerseysFragment extends RidersFragment {
    @Override
    protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> ridersProvided) {
        RiderArrayAdapter adapter = new RiderArrayAdapter(this.getActivity(), ridersProvided);
        adapter.showJerseys = true;
        return adapter;
    }
}
