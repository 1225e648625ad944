/*
 * Builds the app's settings screen as a scrolling list of rows, and a second page of extra options
 * in the nested MoreSettingsFragment. Each checkbox is seeded from a getter on the Tracker or
 * BaseApplication singleton, and its click listener writes the new state back through the matching
 * setter, so the singleton holds the real state. Several rows appear only when a Tracker
 * parameter, a StyleManager flag or the language setup allows them. Sub-menu rows pass a fragment
 * class, which is how ShowTabsFragment, LanguagesFragment and MoreSettingsFragment are reached
 * from here.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

public class SettingsFragment extends ScrollingInfoFragment {
	/**
	 * Adds nothing beyond the superclass; all rows are built in addViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void addViews() {
		
		// The value reads as version then build in brackets, for example version 3.2 with build
		// 145 gives "3.2 (145)".
		addKeyValue(R.string.settings_app_version, BaseApplication.getInstance().getAppVersion() + " (" + BaseApplication.getInstance().getAppBuildNumber() + ")");
		
		// The tab customisation sub-menu is shown only when the Tracker parameter is set; it
		// defaults to hidden when the parameter is absent.
		if ((Tracker.getInstance().getParamBooleanForKey("showCustomizeTabsButton", false)))
			addSubMenu(R.string.settings_customize_tabs, ShowTabsFragment.class);
		
		addSubMenu(R.string.settings_customize_features, MoreSettingsFragment.class);
		
		
		// Rows appear in the order these add calls run, so moving a call moves its row on screen.
		addCheckbox(R.string.settings_use_metric, Tracker.getInstance().getMetric(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.getInstance().setMetric(((CheckBox) v).isChecked());				
			}
		});
		
		
		// The alternate-language toggle needs more than one app language and must not be hidden by
		// the Tracker flag; with a single language there is nothing to switch to.
		if ((Tracker.getInstance().getAppLanguages().length > 1) && (!Tracker.getInstance().hideUseTranslatedLanguages))
			addCheckbox(R.string.settings_use_alternate_language, Tracker.getInstance().getUseTranslatedLanguages(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getInstance().setUseTranslatedLanguages(((CheckBox) v).isChecked());				
				}
			}, R.string.settings_use_alternate_language_on_description);

		
		
		// Shown unless hidden, and only when English is not already the language or when
		// force-English is on: "fr" with force off shows it, "en" with force off hides it, and
		// "en" with force on still shows it so it can be turned back off. The language check
		// ignores case.
		if (!Tracker.getInstance().hideUseEnglishMenus && ((Tracker.getInstance().getForceEnglish()) || (!Tracker.getInstance().getLanguage().equalsIgnoreCase("en")))) 
			addCheckbox(R.string.settings_force_english, Tracker.getInstance().getForceEnglish(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new value is only stored here and the toast tells the user a restart is
					// needed, so nothing on screen is re-rendered by this click.
					Tracker.getInstance().setForceEnglish(((CheckBox) v).isChecked());	
					showToast(R.string.settings_force_english_requires_restart);

				}
			});

		// The StyleManager value for includeLanguagesMenu is looked up with the Tracker parameter
		// of the same name as its fallback. That parameter in turn falls back to false, and more
		// than one app language is still required.
		if ((Tracker.getInstance().getAppLanguages().length > 1) && (StyleManager.instance.booleanForKeyWithDefault("includeLanguagesMenu", Tracker.getInstance().getParamBooleanForKey("includeLanguagesMenu", false))))
			addSubMenu(R.string.set_preferred_language, LanguagesFragment.class);
		

		
		
		// Both the Tracker parameter, defaulting to true, and the StyleManager flag must allow the
		// pause-live-coverage row.
		if ((Tracker.getInstance().getParamBooleanForKey("includePauseRaceWhenLoaded", true)) && (StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludePauseLiveCoverage, StyleManager.IncludePauseLiveCoverage_Default)))
			addCheckbox(R.string.settings_pause_live_coverage, Tracker.getInstance().getPauseLiveStageOnLoad(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getInstance().setPauseLiveStageOnLoad(((CheckBox) v).isChecked());				
				}
			}, R.string.settings_pause_live_coverage_description);
		
		addCheckbox(R.string.settings_conserve_battery, Tracker.getInstance().getConserveBattery(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.getInstance().setConserveBattery(((CheckBox) v).isChecked());				
			}
		},R.string.settings_conserve_battery_on_description);

		
		// The midnight stage-switch row is shown unless the Tracker parameter turns it off.
		if (Tracker.getInstance().getParamBooleanForKey("includeSwitchStageAtMidnight", true))
			addCheckbox(R.string.settings_switch_stage, Tracker.getInstance().getDefineTodayInUserTimeZone(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getInstance().setDefineTodayInUserTimeZone(((CheckBox) v).isChecked());				
				}
			}, R.string.settings_switch_stage_on_description);
		
		addCheckbox(R.string.settings_prevent_screen_lock, BaseApplication.getInstance().getKeepScreenOn(), new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Unlike the other listeners, this one flips the stored keep-screen-on value
				// instead of reading the checkbox state; the box is seeded from the same getter
				// when the row is added.
				BaseApplication.getInstance().setKeepScreenOn(!BaseApplication.getInstance().getKeepScreenOn());
			}
		},R.string.settings_prevent_screen_lock_on_description);

		// The label is "exit without prompt", the opposite of askOnBack, so the box is seeded with
		// the negated value and the click stores the negation of the checked state.
		addCheckbox(R.string.settings_exit_without_prompt, !BaseApplication.getInstance().getAskOnBack(), new OnClickListener() {
			@Override
			public void onClick(View v) {				
				BaseApplication.getInstance().setAskOnBack(!((CheckBox) v).isChecked());
			}
		});
		
	}

	/**
	 * Declared static so it can be handed to addSubMenu as a class and created without an outer
	 * SettingsFragment instance.
	 */
	public static class MoreSettingsFragment extends ScrollingInfoFragment {
		@Override
		protected void addViews() {
			addCheckbox(R.string.settings_time_machine_vcr,Tracker.getInstance().getTimeMachineVCR(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setTimeMachineVCR(((CheckBox) v).isChecked());
				}
			},R.string.settings_time_machine_vcr_description);
			
			// The showSimulateGpsOnClient parameter, defaulting to true, gates the rider-group
			// animation toggle.
			if ((Tracker.getInstance().getParamBooleanForKey("showSimulateGpsOnClient", true)))
				addCheckbox(R.string.settings_animate_rider_groups, Tracker.getInstance().getAnimateRiderGroups(), new OnClickListener() {
					@Override
					public void onClick(View v) {
						Tracker.getInstance().setAnimateRiderGroups(((CheckBox) v).isChecked());				
					}
				}, R.string.settings_animate_rider_groups_on_description);


			addCheckbox(R.string.settings_sort_rider_groups_by_team,Tracker.getInstance().getSortRiderGroupsByTeam(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setSortRiderGroupsByTeam(((CheckBox) v).isChecked());
				}
			},R.string.sort_rider_groups_by_team_warning);

			addCheckbox(R.string.settings_use_aso_gradients,Tracker.getInstance().getUseAsoGradientColors(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setUseAsoGradientColors(((CheckBox) v).isChecked());
				}
			},R.string.use_aso_gradients_warning);
			
			// The virtual standings row is included unless the Tracker parameter is false.
			if ((Tracker.getInstance().getParamBooleanForKey("includeVirtualStandings", true)))
				addCheckbox(R.string.settings_show_virtual_standings,Tracker.getInstance().getShowVirtualStandings(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setShowVirtualStandings(((CheckBox) v).isChecked());
					}
				},R.string.virtual_standings_warning);

			addCheckbox(R.string.settings_show_estimated_arrivals,Tracker.getInstance().getShowEstimatedArrivals(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setShowEstimatedArrivals(((CheckBox) v).isChecked());
				}
			},R.string.estimated_arrivals_warning);

			addCheckbox(R.string.settings_show_weather_conditions,Tracker.getInstance().getShowWeatherConditions(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setShowWeatherConditions(((CheckBox) v).isChecked());
				}
			},R.string.weather_conditions_warning);

			addCheckbox(R.string.settings_show_same_time_indicator,Tracker.getInstance().getShowSameTimeIndicator(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setShowSameTimeIndicator(((CheckBox) v).isChecked());
				}
			},R.string.settings_show_same_time_indicator_on_description);

			
			addCheckbox(R.string.settings_show_bib_in_results,Tracker.getInstance().getShowBibInResults(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setShowBibInResults(((CheckBox) v).isChecked());
				}
			},R.string.settings_show_bib_in_results_description);

			
			// The time-trial starters toggle is gated by its own parameter, defaulting to shown.
			if ((Tracker.getInstance().getParamBooleanForKey("includeHideStarters", true)))
				addCheckbox(R.string.settings_hide_starters, Tracker.getInstance().getHideTimeTrialStarters(), new OnClickListener() {
					@Override
					public void onClick(View v) {
						Tracker.getInstance().setHideTimeTrialStarters(((CheckBox) v).isChecked());				
					}
				}, R.string.settings_hide_starters_on_description);

			
			addCheckbox(R.string.settings_highlight_favorite_riders, Tracker.getInstance().getHighlightFavoriteRiders(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getInstance().setHighlightFavoriteRiders(((CheckBox) v).isChecked());				
				}
			}, R.string.settings_highlight_favorite_riders_on_description);
			
			
			// The new live layout toggle is offered unless the includeNewLiveRaceView parameter is
			// false.
			if ((Tracker.getInstance().getParamBooleanForKey("includeNewLiveRaceView", true)))
				addCheckbox(R.string.settings_use_new_live_layout,Tracker.getInstance().getUseNewLivePage(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setUseNewLivePage(((CheckBox) v).isChecked());
					}
				},R.string.settings_use_new_live_layout_description);
			
		}
	}

}
