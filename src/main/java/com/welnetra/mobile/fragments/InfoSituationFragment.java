/*
 * Situation screen variant that clears pageName and supplies an empty View as its content.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InfoSituationFragment extends BaseSituationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so it replaces any value set during base creation.
        pageName = null;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // we don't want any additional content
        return new View(getContext());
    }
}
