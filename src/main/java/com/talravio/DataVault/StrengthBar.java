/*
 * A ProgressBar that paints a text label centred over itself and rates a password.
 * changeStatusBarStatus scores the text by its length and character classes. It then sets the
 * matching label and puts a length-based fill into either the secondary or the primary progress
 * value.
 */
package com.talravio.DataVault;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class StrengthBar extends ProgressBar {
 
    /**
     * A field initializer runs after the superclass constructor, so getResources already has a
     * context here.
     */
    private String text= getResources().getString(R.string.password_strength);
    private Paint textPaint = new Paint();
 
    public StrengthBar(Context context) {
        super(context);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);
    }
 
    public StrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);
    }
 
    public StrengthBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);
    }
    
   
    /**
     * Strong needs more than 12 characters with upper case, lower case, a digit and punctuation;
     * good needs more than 7 with the first three. Any other text is weak. Fill is length*100/16,
     * so 10 characters give 62 and 16 give 100. Strong and good put the fill in secondary progress
     * with primary at zero, while weak uses primary, so the bar's drawable shows them differently.
     */
    void changeStatusBarStatus (String newText)
    {
        int length=newText.length();
        boolean isUpperCase = Utils.hasUpperCase(newText);
        boolean isLowerCase = Utils.hasLowerCase(newText);
        boolean isDigit = Utils.hasDigit(newText);
        boolean isPunctuation = Utils.hasPunctuation(newText);

    	if (length>12 && isUpperCase && isLowerCase && isDigit && isPunctuation)
    	{
			this.setSecondaryProgress(length * 100 / 16);
			this.setProgress(0);
			this.setText(getResources().getString(R.string.strong_strength));
    	}
    	else
    		if (length>7 && isUpperCase && isLowerCase && isDigit)
    	{
			this.setSecondaryProgress(length * 100 / 16);
			this.setProgress(0);
			this.setText(getResources().getString(R.string.good_strength));
    	}
    	else
    	{
    		this.setSecondaryProgress(0);
    		this.setProgress(length * 100 / 16);
			this.setText(getResources().getString(R.string.weak_strength));
    	}
			    	
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text,0,text.length(),bounds);
        // The bounds are measured around the baseline, so centerY is negative for normal glyphs;
        // subtracting it moves the baseline down. For example, a height of 40 and a centerY of -6
        // give y=26, centring the text vertically.
        int x = getWidth()/2 - bounds.centerX();
        int y = getHeight()/2 - bounds.centerY();
        canvas.drawText(text,x,y,textPaint);
    }
 
    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
    }
 
    public void setTextColor(int color) {
        textPaint.setColor(color);
        drawableStateChanged();
    }
 
    public void setTypeface(Typeface typeface, float textScale) {
        // Paint.setTextSize takes an absolute size in pixels, so textScale is used as a size, not
        // a multiplier.
        textPaint.setTextSize(textScale);
        textPaint.setTypeface(typeface);
        drawableStateChanged();
    }
}
