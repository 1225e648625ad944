/*
 * Lists the races the application supplies with the active one selected, and a tapped row makes
 * that race the current tour. The search bar gets an extra button: a LIVE image when the
 * application shows live status in the race list, otherwise a star that opens a category dialog,
 * but only if some category flag is on. Category labels and their filter texts are built once into
 * two parallel lists, and picking a category puts its text into the search bar's hidden filter.
 */
package com.welnetra.mobile.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ColorHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class EventsFragment extends BaseListFragment {

  private ArrayList<BaseArrayAdapterItem> items = null;
  private ArrayList<String> magicTexts = new ArrayList<String>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    useTour(true);
  }

  @Override
  public void setTour(Tour thisV) {
    tour = thisV;

    update();
  }

  @Override
  protected void update() {

    if (getActivity() == null)
      return;
    if (tour == null)
      return;


    setSearchBarEnabled(true);

    if (BaseApplication.getInstance().showLiveOrNotInRaceList) {
      setSearchMagicImageAndText(
          ColorHelper.isBlackMode() ? R.drawable.live_white : R.drawable.live_black,
          "LIVE");
    } else if (appHasCategories())
      setSearchMagicImageAndCallback(R.drawable.greenstar, magicSearchListener);

    // This local list holds tours and is separate from the category field of the same name.
    ArrayList<BaseArrayAdapterItem> items = BaseApplication.getInstance().getTours(getActivity(), false);

    int theIndex = BaseApplication.getInstance().getActiveTourIndex();
    setListAdapter(new BaseArrayAdapter(getActivity(), items), theIndex);
  }

  public void onListItemClick(ListView l, View v, int position, long id, String rowCaption) {

    if (shouldIgnoreClicks(position))
      return;

    // Rows whose detailData holds no Tour are ignored.
    Tour theTour = (Tour) ((BaseArrayAdapterItem) l.getItemAtPosition(position)).detailData;

    if (theTour != null) {
      BaseApplication.getInstance().userSelectedTour(theTour);
    }
  }

  IEventListener magicSearchListener = new IEventListener() {
    public void handleEvent(Event event) {
      Alert.showListDialog(getActivity(), null, getItems(), listClickListener);
    }

    private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

        // which matches magicTexts because both lists get entries in the same order. The size
        // check skips any index past its end.
        if (which < magicTexts.size())
          setSearchHiddenText(magicTexts.get(which));
      }
    };

  };

  private boolean appHasCategories() {
    return getItems().size() > 0;
  }

  private ArrayList<BaseArrayAdapterItem> getItems() {
    if (items == null) {
      items = new ArrayList<BaseArrayAdapterItem>();

      addCategoryIfIncluded("fantasy_include_category_WorldTour", R.string.tours_world_tour, "WorldTour");
      addCategoryIfIncluded("fantasy_include_category_GrandTour", R.string.tours_grand_tours, "GrandTour");
      addCategoryIfIncluded("fantasy_include_category_SpringClassic", R.string.tours_spring_classics,
          "SpringClassic");
      addCategoryIfIncluded("fantasy_include_category_CobbledClassic", R.string.tours_cobbled_classics,
          "CobbledClassic");
      addCategoryIfIncluded("fantasy_include_category_Monument", R.string.tours_monuments, "Monument");

      // An "all races" entry with empty filter text goes first, but only when at least one
      // category is included. Example: with the WorldTour and Monument flags on, the texts are
      // empty, WorldTour and Monument, so choosing index 2 filters on Monument. With no flags on,
      // both lists stay empty and no star appears.
      if (items.size() > 0) {
        items.add(0, new BaseArrayAdapterItem(getResourceString(R.string.tours_all_races)));
        magicTexts.add(0, "");
      }

    }

    return items;
  }

  private void addCategoryIfIncluded(String paramKey, int textResId, String valueValue) {
    if (Tracker.getInstance().getParamBooleanForKey(paramKey, false)) {
      items.add(new BaseArrayAdapterItem(getResourceString(textResId)));
      magicTexts.add(valueValue);
    }
  }

}
