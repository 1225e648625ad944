/*
 * Dialog that collects a redeem code; the activity sets a listener for the redeem button and reads
 * the entered text with getCode.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class RedeemCodeDialog extends Dialog {
	
	/**
	 * Optional listener; until one is set, pressing the button does nothing.
	 */
	private View.OnClickListener onLoginListener;
	
	public RedeemCodeDialog(Activity activity) {
        super(activity, R.style.DialogTheme);
        this.setContentView(R.layout.redeem_code_layout);
        this.setTitle(R.string.redeem_title);
        
        Button btnRedeem = (Button)this.findViewById(R.id.buttonRedeem);
        // The button forwards to the current listener at click time, so a listener set after
        // construction still receives the click.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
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
	
	public void setRedeemListener(View.OnClickListener listener) {
		this.onLoginListener = listener;
	}
	
	/**
	 * Reads the code field each time it is called, returning whatever text is currently entered.
	 */
	public String getCode() {
		EditText editText = (EditText)this.findViewById(R.id.code);
		return editText.getText().toString();
	}
	
}
