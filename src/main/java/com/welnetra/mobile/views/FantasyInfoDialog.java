/*
 * A themed dialog with team name and email fields and an okay button. Button clicks go to the
 * listener set with setOkayListener, which reads the fields through the getters. The
 * forRegistration flag decides only whether the email field is shown.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class FantasyInfoDialog extends Dialog {
	private View.OnClickListener onLoginListener;

	public FantasyInfoDialog(Activity activity, boolean forRegistration) {
		super(activity, R.style.DialogTheme);
		
		setContentView(R.layout.fantasy_dialog_layout);
		
		setTitle(R.string.fantasy_dialog_title);

		((Button)findViewById(R.id.okayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onLoginListener != null) {
					// The dialog stays open after a click; closing it is up to the listener.
					onLoginListener.onClick(v);
				}
			}
		});	
		
		// Outside registration the email field is GONE and takes no space, but getEmail and
		// setEmail still work on it.
		if(!forRegistration) {
			findViewById(R.id.email).setVisibility(View.GONE);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	public void setOkayListener(View.OnClickListener listener) {
		onLoginListener = listener;
	}
	public String getTeamName() {
		return ((EditText)findViewById(R.id.teamname)).getText().toString();
	}

	public void setTeamName(String teamName) {
		((EditText)findViewById(R.id.teamname)).setText(teamName);

	}
	
	public String getEmail() {
		return ((EditText)findViewById(R.id.email)).getText().toString();
	}

	public void setEmail(String email) {
		((EditText)findViewById(R.id.email)).setText(email);

	}
}
