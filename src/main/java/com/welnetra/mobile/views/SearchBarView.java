package com.welnetra.mobile.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

//
// Search bar with an edit text, a cancel button and an optional magic button
//
public class SearchBarView extends FrameLayout
{
    /**
     * 0 means no magic button. updateButtons hides it while magicImage is not positive.
     */
    private int magicImage = 0;
    private String magicText = "";
    public static String MagicButtonPressed = "MagicButtonPressed";
    private IEventListener mMagicListener;
    private IEventListener cancelListener;
    
    // This holds in the text that we drop behind the "search" button
    private String hiddenText = "";
    
    
    private IEventListener textChangeListener = null;
    
    /**
     * True while this class clears the edit text itself, so onTextChanged does not wipe the hidden
     * text or send an extra event.
     */
    private boolean settingText = false;
    
    //
    // Constructors required by Android
    //
	public SearchBarView(Context context) 
	{
		super(context);
		initView(context);
	}
	
	public SearchBarView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView(context);
	}

	public SearchBarView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context)
	{
		// Inflate layout.
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, then added with explicit params, so the bar spans the full
		// width and wraps its height.
		View view = inflater.inflate(R.layout.search_bar_view_layout, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);

		// Add editext watcher
		getEditText().addTextChangedListener(new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
			{ 

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{ 
			}

			// Any user edit discards the hidden text first, then forwards the new text as a
			// "textChange" event.
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{ 
				// If we're just setting the text, ignore this stuff
				if(settingText)
					return;
				
				// Clear the hidden text
				setHiddenText("");
			
				// If we have a listener, to back out to them
				if(textChangeListener!=null)
					textChangeListener.handleEvent(new Event("textChange", s.toString()));
			}
					 
		 });
		
		// Add focus listener
		getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
            public void onFocusChange(View v, boolean hasFocus) 
            {
                if(hasFocus) 
                {
                    // Gaining focus drops the hidden text. The keyboard calls are posted so they
                    // run after the focus change has been handled.
                    setHiddenText("");
                    
                    // Show the soft keyboard
                    getEditText().post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) 
                                imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
                else
                {
                    getEditText().post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) 
                                imm.hideSoftInputFromWindow(getEditText().getWindowToken(), 0);
                        }
                    });
                }
            }    
        });
		
		// Set magic button action
		getMagicButton().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// While hidden text is active, a press clears it. Otherwise a callback takes
				// precedence over magicText, and with neither set the press does nothing.
				if(hiddenText.length() > 0)
					setHiddenText("");
				else
				{
					if(mMagicListener!=null)
						mMagicListener.handleEvent(new Event(MagicButtonPressed, SearchBarView.this));
					else
					{
						if(magicText.length() > 0)
							setHiddenText(magicText);
					}
				}
			}
		});
		
		// Set cancel button action
		getCancelButton().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Cancel clears only the hidden text. Any visible text is left as it is.
				setHiddenText("");
				
				// Emit cancel notice
				if(cancelListener != null)
		            cancelListener.handleEvent(new Event("cancel"));
			}
		});
		
		updateButtons();
	}
	
	//
	// Hiding text behind the quicksearch button
	//
    public void setHiddenText(String text)
    {
        // If we're not actually changing the hidden text, then leave it alone
        if(text.equals(hiddenText))
            return;
        
        hiddenText = text;
     
        // Only non-empty hidden text is reported. Clearing it sends no "textChange" event. The
        // listener is told before the field is cleared, and settingText keeps that clear from
        // sending a second, empty "textChange".
        if(hiddenText.length() > 0)
        {
            // Notify anybody listening to the text that the hidden text just came in
            if(textChangeListener != null)
                textChangeListener.handleEvent(new Event("textChange", hiddenText));
            
            // Clear any actual visible text
    		settingText = true;
    		getEditText().setText("");
    		settingText = false;
        }
        
        // Update the buttons
        updateButtons();
    }

    private void updateButtons()
    {
    	// Show or hide the magic button
    	getMagicButton().setVisibility(magicImage > 0? VISIBLE:GONE);
    	// Full opacity shows that hidden text is active. Half opacity shows that it is not.
    	getMagicButton().setAlpha(hiddenText.length()>0 ? 1.0f : 0.5f);
    }
    
	public void setTextChangedListener(final IEventListener listener)
	{
		this.textChangeListener = listener;
	}
	
	public void setCancelListener(final IEventListener listener)
	{
		this.cancelListener = listener;
	}
	
	public void setText(String text)
	{
		// Drop anything that's hidden
		setHiddenText("");
		
		// This runs with settingText false, so the change reaches the text listener like typed
		// input.
		getEditText().setText(text);
	}
	
	public void setHint(String text)
	{
		getEditText().setHint(text);
	}
	
	// If you call this method, then we'll execute the listener when the user presses the image
	public void setSearchMagicImageAndCallback(int image, IEventListener listener)
	{
		// The callback mode and the text mode exclude each other. Each setter resets the other's
		// fields.
		magicImage = image;
		mMagicListener = listener;
		magicText = "";
		
		// An image id of 0 keeps the old drawable, but updateButtons hides the button.
		if(magicImage > 0)
			getMagicButton().setImageDrawable(getResources().getDrawable(magicImage));
		
		updateButtons();
	}
	
	// If you call this method, then if the user presses the magic button, this text becomes the hidden search text
	public void setMagicImageAndText(int image, String text)
	{
		magicImage = image;
		magicText = text;
		mMagicListener = null;
		
		if(magicImage > 0)
			getMagicButton().setImageDrawable(getResources().getDrawable(magicImage));
		
		updateButtons();
	}
	
	public Button getCancelButton()
	{
		return (Button) findViewById(R.id.search_bar_view_cancel_button);
	}
	
	public EditText getEditText()
	{
		return (EditText) findViewById(R.id.search_bar_view_edit_text);
	}
	
	private ImageView getSearchButton()
	{
		return (ImageView) findViewById(R.id.search_bar_view_search_button);
	}
	
	private ImageView getMagicButton()
	{
		return (ImageView) findViewById(R.id.search_bar_view_magic_button);
	}

}
