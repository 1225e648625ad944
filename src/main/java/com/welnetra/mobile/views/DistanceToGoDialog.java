/*
 * Dialog asking where a replay should start, with a prompt that depends on the two constructor
 * flags. Okay-button clicks go to the listener set with setOkayListener, which reads the typed
 * text with getValue. updatePrompt builds the prompt from string resources and runs in the
 * constructor after the flags are stored.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.StringUtils;

public class DistanceToGoDialog extends Dialog {
	private View.OnClickListener onLoginListener;
	private boolean timeTrial = false;
	private boolean hasStartTimes = true;
	
	public DistanceToGoDialog(Activity activity, boolean timeTrial, boolean hasStartTimes) {
		super(activity, R.style.DialogTheme);
		
		setContentView(R.layout.distance_to_go_layout);
		
		setTitle(R.string.replay_page_title);
		
		// Both flags must be stored before updatePrompt runs, because it reads them.
		this.timeTrial = timeTrial;
		this.hasStartTimes = hasStartTimes;
		updatePrompt();

		((Button)findViewById(R.id.okayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onLoginListener != null) {
					onLoginListener.onClick(v);
				}
			}
		});	
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	public void setOkayListener(View.OnClickListener listener) {
		onLoginListener = listener;
	}
	
	/**
	 * The prompt always starts with the time-of-day text. A time trial adds " / " and the bib text
	 * only when start times exist; otherwise it adds the distance prompt in km or miles, chosen by
	 * StringUtils.metric. For example, timeTrial true with hasStartTimes false gives the
	 * time-of-day text alone.
	 */
	public void updatePrompt() {
		String prompt = StringUtils.getResourceString(R.string.stats_time_of_day);
		
		if(timeTrial) {
			if(hasStartTimes) {
				prompt += " / " + StringUtils.getResourceString(R.string.rider_info_bib);
			}
		}
		else {
			prompt += " / " + StringUtils.getResourceString(StringUtils.metric?R.string.replay_start_distance_prompt:R.string.replay_start_distance_prompt_miles);				
		}
		
		((TextView)findViewById(R.id.distance_to_go_prompt)).setText(prompt);
	}
	
	public String getValue() {
		return ((EditText)findViewById(R.id.distance_to_go)).getText().toString();
	}

	/**
	 * The hint shows only while the field is empty, and getValue never returns it.
	 */
	public void setHint(String hint) {
		((EditText)findViewById(R.id.distance_to_go)).setHint(hint);
	}
}
