/*
 * Base type for annotations on a map or elevation profile: every accessor returns an empty or
 * default value, and subclasses override the ones they supply. scaledImageBitmap turns the image()
 * resource id into a bitmap and resizes it by imageFactor. createAnnotationBitmap draws a filled,
 * outlined circle with centred text, plus an optional red badge with a message. All sizes pass
 * through scaleInt, which multiplies by the display density. Each annotation keeps two View
 * records, one for its image and one for its label, each holding position, size, text, bitmap,
 * alpha and visibility.
 */
package com.welnetra.mobile.annot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;

public class BaseAnnotation {
	public Object mapObject;
	public View imageView = new View();
	public View labelView = new View();
	public long lastHash;
	/**
	 * Set to true by RiderGroupAnnotation's constructor.
	 */
	public boolean keepOnTop = false;
	/**
	 * When true, CourseMarkerAnnotation.details() returns an empty subtitle.
	 */
	public boolean suppressDetails = false;
	/**
	 * Factor applied by scale(); with 1.0 the decoded bitmap is returned as is.
	 */
	public double imageFactor = 1.0;

	public Bitmap scaledImageBitmap() {
		Bitmap result = null;
		// A result of 0 or less means there is no image, which is what the base class gives, so
		// the method returns null.
		if(image() > 0){
			Bitmap image = ResourceUtils.decodeResource(image());
			result = scale(image);
		}
		return result;
	}
	
	public Bitmap scale(Bitmap image){
		if(imageFactor == 1){
			return image;
		}
		else{
			// Sizes are cut to whole pixels, so a 48x48 image with factor 0.5 becomes 24x24 and
			// with factor 0.3 becomes 14x14.
			return Bitmap.createScaledBitmap(image, (int)(image.getWidth() * imageFactor), (int)(image.getHeight() * imageFactor), true);
		}
	}
	
	public String type(){
		return "";
	}
	public CoursePoint location(){
		return null;
	}
	public int image(){
		return 0;
	}
	public String title(){
		return "";
	}
	public String subtitle(){
		return "";
	}
	public String shortLabel(){
		return "";
	}
	public String label(){
		return "";
	}
	public long getHash(){
		return 0L;
	}
	public long getProfileHash(){
		return 0L;
	}
	public float profilePositionHeight(){
		return 40.0F;
	}
	public Bitmap bitmap(){
		return null;
	}

	protected Bitmap createAnnotationBitmap(String text, int colorStroke, int colorFill, int colorFont, int textSize, int diameter, String message){
		int symbolDimension = 0;
		int messagePaddingHorizontal = scaleInt(4);
		int messagePaddingVertical = scaleInt(2);
		int offsetX = scaleInt(-1); 
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(colorFont);
		textPaint.setTextSize(scaleInt(textSize));
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		Rect textRect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textRect);
		
		// The circle is the largest of the scaled diameter and the text width or height plus 5
		// units of padding on each side. With density 2, diameter 20 and text 30x14 px this gives
		// max(40, 50) = 50, then max(50, 34) = 50.
		symbolDimension = Math.abs(Math.max(scaleInt(diameter) , textRect.width() + scaleInt(5) * 2));
		symbolDimension = Math.abs(Math.max(symbolDimension , textRect.height() + scaleInt(5) * 2));
		Rect symbolRect = new Rect(0,0, symbolDimension, symbolDimension);
		int radius = (symbolRect.width() / 2)  ;
		
		int messageWidth = 0;
		int messageHeight = 0;
		Paint messagePaint = null;
		// The badge starts 4 units inside the circle's right edge, so it overlaps the circle: 50 -
		// 8 = 42 in the example above.
		int messageX = symbolDimension - scaleInt(4);
		if(message != null && message.length() > 0){
			messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
			messagePaint.setStyle(Style.FILL);
			messagePaint.setColor(Color.WHITE);
			messagePaint.setTextSize(scaleInt(8));
			messagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			Rect messageRect = new Rect();
			messagePaint.getTextBounds(message, 0, message.length(), messageRect);
			messageWidth = messageRect.width();
			messageHeight = messageRect.height();
			messageWidth = messageWidth + messagePaddingHorizontal + messagePaddingHorizontal;
			messageHeight = messageHeight + messagePaddingVertical + messagePaddingVertical;
		}
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		// The width grows only when the badge sticks out past the circle. A 20x10 px message
		// becomes a 36x18 box, so the bitmap is max(50, 42 + 36) = 78 wide and 50 high.
		Bitmap symbol = Bitmap.createBitmap(Math.max(symbolDimension, messageX + messageWidth), symbolDimension, conf); // this creates a MUTABLE bitmap
	    Canvas canvas = new Canvas(symbol);
	    Paint circlePaint = new Paint();
	    circlePaint.setStyle(Style.FILL_AND_STROKE);
	    circlePaint.setColor(colorFill);

	    canvas.drawCircle(symbolRect.width() / 2, symbolRect.height() / 2, radius, circlePaint);
	    circlePaint.setStrokeWidth(scaleInt(1));
	    circlePaint.setColor(colorStroke);
	    circlePaint.setStyle(Style.STROKE);
	    // The outline is drawn second, so it sits on top of the fill.
	    canvas.drawCircle(symbolRect.width() / 2, symbolRect.height() / 2, radius, circlePaint);
	    // Centres the text horizontally, with a 1-unit shift left: -2 + (50 - 30) / 2 = 8. The
	    // baseline is placed half the text height below the centre, at 25 + 7 = 32.
	    offsetX = offsetX + (symbolRect.width() - textRect.width()) / 2;
	    canvas.drawText(text, offsetX, symbolRect.height() / 2 + textRect.height() / 2, textPaint);

	    if(messagePaint != null){
	    	Paint boxPaint = new Paint();
			boxPaint.setColor(Color.RED);
			boxPaint.setStyle(Style.FILL);
			
			ImageHelper.drawRoundRect(canvas, messageX, 0, messageX + messageWidth, messageHeight, scaleInt(5), boxPaint);
	    	// The message baseline sits one vertical padding above the box bottom.
	    	canvas.drawText(message, messageX + messagePaddingHorizontal - scaleInt(1), messageHeight - messagePaddingVertical, messagePaint);
	    }
		return symbol;
	}
	protected int scaleInt(float value){
		// If the density cannot be read, the result is 1 for any input, not the unscaled value.
		int result = 1;
		try {
			float density = ResourceUtils.getDensity();
			result = (int)(value * density);
		} catch (Exception e) {
			// density unavailable, fall back to 1
		}
	    return result;
	}
	
	public class View{
		public float x;
		public float y;
		public float width;
		public float height;
		public String text;
		public int fontSize;
		public Bitmap bitmap;
		public float alpha;
		public boolean visible;
	}
}
