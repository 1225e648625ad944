/*
 * Declares an empty class with no fields or methods.
 */
package com.welnetra.mobile.fragments;

public class BaseTabFragment {
}
