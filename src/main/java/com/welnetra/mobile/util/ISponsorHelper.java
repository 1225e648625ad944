/*
 * Contract for supplying sponsor URLs, names and images for pages, stages, jerseys, the two upper
 * corners and splash screens, plus a title for the tracker. Each image method returns a Drawable
 * and also receives an IDrawableClient or SponsorHelper.ImageUpdateDelegate argument alongside its
 * key.
 */
package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.model.Stage;

public interface ISponsorHelper {
	
	// Pages
	String sponsorURLForPage(String pageName);
	String sponsorNameForPage(String pageName);
	Drawable sponsorImageForPage(String pageName, IDrawableClient clientToUpdate);
	
	// Stages
	String titleForTracker();
	String sponsorURLForStage(Stage stage);
	String sponsorNameForStage(Stage stage);
	Drawable sponsorImageForStage(Stage stage, IDrawableClient clientToUpdate);
	
	// Upper corners
	Drawable imageForUpperLeft(SponsorHelper.ImageUpdateDelegate delegate);
	Drawable imageForUpperRight(SponsorHelper.ImageUpdateDelegate delegate);
	
	// Jersey
	String sponsorURLForJersey(String jersey);
	String sponsorNameForJersey(String jersey);
	Drawable sponsorImageForJersey(String jersey, IDrawableClient clientToUpdate);
	
	// Splashes
	Drawable imageForSplash(boolean isIpad, SponsorHelper.ImageUpdateDelegate delegate);
}
