/*
 * Declares an empty class with no fields or methods and no base type beyond Object.
 */
package com.welnetra.mobile.fragments;

public class LiveTabsFragment {
}
