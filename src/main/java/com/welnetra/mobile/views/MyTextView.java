/*
 * A text view that reads one custom style attribute from layout XML and applies bold, italic or
 * bold-italic to its typeface. Every constructor runs the same setup after the base constructor.
 */
package com.welnetra.mobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnetra.mobile.library.R;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {
	

	public MyTextView(Context context) {
		super(context);
		this.initialize(context, null);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize(context, attrs);
	}
	
	private void initialize(Context context, AttributeSet attrs) {
		

		// Views built in code have no attributes, so nothing is read and the default typeface
		// stays.
		if (attrs != null) {

			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.MyTextView, 0, 0);
			
			try {
				String textStyle = a
						.getString(R.styleable.MyTextView_myTextStyle);
				// Only the exact values bold, italic and bold_italic change the typeface. Null,
				// empty or any other value is ignored.
				if (textStyle != null && textStyle.length() > 0) {

					if (textStyle.equals("bold")) {
						this.setTypeface(null, Typeface.BOLD);
					} else if (textStyle.equals("italic")) {
						this.setTypeface(null, Typeface.ITALIC);
					} else if (textStyle.equals("bold_italic")) {
						this.setTypeface(null, Typeface.BOLD_ITALIC);
					}
				}
			} finally {
				// The typed array is recycled in finally, so it is released even if reading
				// throws.
				a.recycle();
			}
		}
		
	}

}
