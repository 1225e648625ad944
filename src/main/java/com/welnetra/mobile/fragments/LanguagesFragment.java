/*
 * Lets the user pick one preferred app language from the codes Tracker returns. Each language is
 * shown as a checkbox labeled with its display name in the device's default locale. The boxes
 * behave like clearable radio buttons: tapping the selected one clears the choice, and tapping
 * another selects it. After each tap, every box is refreshed from the value stored in Tracker.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;
import java.util.Locale;

public class LanguagesFragment extends ScrollingInfoFragment{
  /**
   * Pairs each language code with its box, so updateAllCheckboxes can recompute every checked
   * state.
   */
  private ArrayList<Entry> checkBoxes = new ArrayList<Entry>();
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    baseName = "LanguagesViewController";
  }
  
  public void onDestroy() {
    super.onDestroy();
  }
  
  protected void addViews() {
    addTextView(R.string.preferred_language_help);
    
    addSpacer(20);
    
    addLanguages();
  }
  
  protected void addLanguages() {
    final String[] languages = Tracker.getInstance().getAppLanguages();
    
    String userSelectedLanguage = Tracker.getInstance().getUserSelectedLanguage();
    for (final String language : languages) {
      // A box starts checked only when its code equals the stored selection; null means no
      // language is selected.
      CheckBox checkBox = addCheckbox(new Locale(language).getDisplayLanguage(), userSelectedLanguage != null && userSelectedLanguage.equals(language), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Read again on each click rather than reusing the value captured when the boxes were
          // built, because the selection changes with every tap.
          String userSelectedLanguage = Tracker.getInstance().getUserSelectedLanguage();
          if (userSelectedLanguage != null && userSelectedLanguage.equals(language)) {
            Tracker.getInstance().setUserSelectedLanguage(null);
          } else {
            Tracker.getInstance().setUserSelectedLanguage(language);
          }
          
          // A click toggles only the tapped box, so this pass unchecks the previous choice. For
          // example, with fr selected, tapping de stores de and unchecks fr.
          updateAllCheckboxes();
        }
      });
      
      checkBoxes.add(new Entry(language, checkBox));
    }
  }
  
  private void updateAllCheckboxes() {
    String userSelectedLanguage = Tracker.getInstance().getUserSelectedLanguage();
    
    for (Entry entry : checkBoxes) {
      entry.checkBox.setChecked(userSelectedLanguage != null && userSelectedLanguage.equals(entry.language));
    }
  }
  
  private class Entry {
    String language;
    CheckBox checkBox;
    
    Entry(String language, CheckBox checkBox) {
      this.language = language;
      this.checkBox = checkBox;
    }
  }
}
