/*
 * Help menu variant that turns on the terms-of-service entry and rebuilds the list.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

public class HelpFragmentWithTOS extends HelpFragment{
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    includeTOS = true;
    update();
  }

}
