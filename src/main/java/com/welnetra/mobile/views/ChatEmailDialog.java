/*
 * A themed dialog with one email field and an okay button. Clicks on the button go to the listener
 * set with setOkayListener, which can then read the typed text with getEmail. The layout is set in
 * the constructor, so getEmail and setEmail work as soon as the dialog is built.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class ChatEmailDialog extends Dialog {
	private View.OnClickListener onLoginListener;

	public ChatEmailDialog(Activity activity) {
		super(activity, R.style.DialogTheme);
		
		setContentView(R.layout.chat_email_layout);
		
		setTitle(R.string.fantasy_dialog_restore_title);

		((Button)findViewById(R.id.okayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click before any listener is set is dropped, and nothing here dismisses the
				// dialog.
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
