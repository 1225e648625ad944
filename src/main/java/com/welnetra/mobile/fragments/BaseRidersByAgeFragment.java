/*
 * Lists riders ordered by birthday, with each row's index showing the rider's age. setRidersToUse
 * stores the source list and runs updateAgesList, which drops riders without a positive age, sorts
 * the rest and hands them to setRiders. getRiderListAdapter swaps in an adapter whose only change
 * is the index text.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

    public class BaseRidersByAgeFragment extends RidersFragment {

        protected ArrayList<Rider> ridersToUse;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.baseName = "RidersByBibTableViewController";

            update();
        }

        protected void setRidersToUse(ArrayList<Rider> ridersToUse) {
            this.ridersToUse = ridersToUse;
            updateAgesList();
        }

        protected void updateAgesList() {
            // A null or empty source leaves the currently shown list unchanged.
            if (this.ridersToUse == null || this.ridersToUse.size() == 0) return;

            ArrayList<Rider> modifiedRiders = new ArrayList<Rider>();

            for (Rider rider : this.ridersToUse) {
                // Age is the filter and birthday the sort key, so a rider with a positive age but
                // a null birthday is kept and sorted last.
                if (rider.age > 0)
                    modifiedRiders.add(rider);
            }

            // A later birthday sorts first. Riders without a birthday sort after those with one.
            Collections.sort(modifiedRiders,new Comparator<Rider>(){
                public int compare(Rider obj1, Rider obj2) {

                    if (obj1.birthday == null || obj2.birthday == null) {
                        // With only obj1 lacking a birthday this gives 1 - 0 = 1, placing it after
                        // obj2; with both lacking one it gives 0.
                        return (obj1.birthday == null ? 1 : 0) - (obj2.birthday == null ? 1 : 0);
                    } else if (obj1.birthday.getTime() != obj2.birthday.getTime()) {
                        return obj1.birthday.getTime() > obj2.birthday.getTime() ? -1 : 1;
                    } else {
                        return 0;
                    }
                }
            });

            setRiders(modifiedRiders);

        }

        protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
            return new AgeRiderArrayAdapter(getActivity(), riders);
        }

        protected class AgeRiderArrayAdapter extends RiderArrayAdapter {
            public AgeRiderArrayAdapter(Context context, List<Rider> objects) {
                super(context, objects);
            }

            public String getIndex(Rider view) {
                // The age is shown as plain digits, so age 27 shows as 27.
                return view.age + "";
            }
        }

    }
