/*
 * A themed dialog with one email field and an okay button. Button clicks go to the listener set
 * with setOkayListener, which can read the entered address with getEmail. The layout is set in the
 * constructor, so setEmail can prefill the field before the dialog is shown.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class FantasyEmailDialog extends Dialog {
	private View.OnClickListener onLoginListener;

	public FantasyEmailDialog(Activity activity) {
		super(activity, R.style.DialogTheme);
		
		setContentView(R.layout.fantasy_email_layout);
		
		setTitle(R.string.fantasy_dialog_restore_title);

		((Button)findViewById(R.id.okayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the click is ignored, and the dialog never closes itself.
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
	public String getEmail() {
		return ((EditText)findViewById(R.id.email)).getText().toString();
	}

	public void setEmail(String email) {
		((EditText)findViewById(R.id.email)).setText(email);

	}
}
