/*
 * Groups a list of riders by nationality and shows one row per country, with a flag image and a
 * subtitle giving rider and DNF counts. The rider list arrives through setRidersToUse, and update
 * rebuilds the adapter only once the fragment is created and attached to an activity; onCreate and
 * setRidersToUse both call it, so whichever happens last fills the list. Tapping a row opens the
 * class from getDetailClass with that country's riders as detail data.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;

public class BaseCountriesFragment extends BaseListFragment
{
	protected ArrayList<Rider> ridersToUse;

	/**
	 * Subclasses can override this to open a different screen for a country.
	 */
	protected Class getDetailClass()
	{
		return RidersFragment.class;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		baseName ="CountriesTableViewController";
		setEmptyText(R.string.riders_empty_text);

        update();
	}

    protected void setRidersToUse (ArrayList<Rider> ridersToUse)
    {
        this.ridersToUse = ridersToUse;

        update();
    }


	protected void updateCountriesList()
	{
        update();
	}

    @Override
    protected void update()
    {
        if (getActivity() == null)
            return;
        if (! this.created)
            return;
        // A null or empty rider list returns before any adapter is built, so the list keeps
        // whatever adapter it had.
        if (ridersToUse == null)
            return;
        if (ridersToUse.size() == 0)
            return;

        ArrayList<String> countryCodes = Rider.countriesInRiders (ridersToUse);

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

        for (String countryCode : countryCodes)
        {
            // Each country filters the full rider list again, so the work grows with countries
            // times riders.
            ArrayList<Rider> ridersForCountry = Rider.ridersInRidersForCountry (ridersToUse, countryCode);
            String subtitle;
            if (ridersForCountry.size () == 1)
                subtitle = getResourceString(R.string.subtitle_1_rider);
            else
                subtitle = StringUtils.getResourceString(R.string.subtitle_n_riders).replace("$COUNT$", "" + ridersForCountry.size());

            // If one of those 3 riders is no longer racing, the one_dnf text is appended in
            // parentheses; for two or more, n_dnfs gets the count.
            int dnfCount = countDNF (ridersForCountry);
            if (dnfCount == 1)
                subtitle += " (" + getResourceString(R.string.one_dnf) + ")";
            else if (dnfCount > 1)
                subtitle += " (" + getResourceString(R.string.n_dnfs, "$COUNT$", "" + dnfCount) + ")";

            items.add(new BaseArrayAdapterItem (
                Nationalities.nationalityForCode(countryCode),
                subtitle,
                ImageHelper.imageForNationality (countryCode),
                getDetailClass(),
                ridersForCountry));
        }

        BaseArrayAdapter adapter = new BaseArrayAdapter (getActivity(),items); 
        setListAdapter(adapter);
    }

    /**
     * Counts riders for whom isStillRacing returns false.
     */
    private int countDNF (ArrayList<Rider> ridersForCountry)
    {
        int count = 0;
        for (Rider rider : ridersForCountry)
            if (! rider.isStillRacing())
                count++;
        return count;
    }
}
