package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

/**
 * Asks for a user name and a password. The owner registers a listener for the login button and
 * reads both fields with getUsername and getPassword; it also decides when to dismiss.
 */
public class PasswordDialog extends Dialog {

	private View.OnClickListener onLoginListener;

	public PasswordDialog(Activity activity) {
		super(activity, R.style.DialogTheme);
		this.setContentView(R.layout.password_dialog_layout);

		Button btnLogin = (Button)this.findViewById(R.id.password_dialog_login_button);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be set after construction; until then the button does nothing.
				if (onLoginListener != null) {
					onLoginListener.onClick(v);
				}
			}
		});
	}

	public void setOnLoginListener(View.OnClickListener listener) {
		this.onLoginListener = listener;
	}

	/**
	 * The current text of the field, trimmed; "" when it is empty.
	 */
	public String getUsername() {
		EditText editText = (EditText)this.findViewById(R.id.password_dialog_username);
		return editText.getText().toString().trim();
	}

	/**
	 * The current text of the field as typed, not trimmed.
	 */
	public String getPassword() {
		EditText editText = (EditText)this.findViewById(R.id.password_dialog_password);
		return editText.getText().toString();
	}
}
