/*
 * A themed dialog with username and email fields and an okay button, each field exposed as a text
 * getter and setter. Button clicks go to the listener set with setOkayListener, which can read
 * both fields from that callback. The content view is set in the constructor, so the getters and
 * setters are usable right after construction.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class ChatInfoDialog extends Dialog {
	private View.OnClickListener onLoginListener;

	public ChatInfoDialog(Activity activity) {
		super(activity, R.style.DialogTheme);
		
		setContentView(R.layout.chat_dialog_layout);
		
		setTitle(R.string.chat_dialog_title);

		((Button)findViewById(R.id.okayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the click does nothing, and the dialog stays open because no
				// code here dismisses it.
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
	public String getUserName() {
		return ((EditText)findViewById(R.id.username)).getText().toString();
	}

	public void setUserName(String username) {
		((EditText)findViewById(R.id.username)).setText(username);

	}
	
	public String getEmail() {
		return ((EditText)findViewById(R.id.email)).getText().toString();
	}

	public void setEmail(String email) {
		((EditText)findViewById(R.id.email)).setText(email);

	}
}
