/*
 * Receives a Drawable pushed to it by the code that produces it.
 */
package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

public interface IDrawableClient {
	void setDrawable(Drawable drawable);
}
