/*
 * Draws the text twice to give it an outline. The first pass uses the outer color with a 5-pixel
 * stroke and fake bold. The second pass uses the inner color with no stroke, drawn on top. The
 * colors come from constructor arguments or styled attributes, and each pass sets the color
 * through TextView's private current-color field as well as the shared paint.
 */
package com.ralvatec.werewolf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class StrokeTextView extends AppCompatTextView{
 
    int mInnerColor ;
    int mOuterColor ;
    private boolean m_bDrawSideLine = true;
    /**
     * This is the view's own TextPaint, so settings made here are what super.onDraw uses.
     */
    TextPaint m_TextPaint = this.getPaint();
	public StrokeTextView(Context context, int nOuter, int nInn) {
		super(context);
		mInnerColor = nInn;
		mOuterColor = nOuter;
	}
    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // If an attribute is missing, it defaults to opaque white, so both passes would then draw
        // in the same color.
        mInnerColor = a.getColor(R.styleable.StrokeTextView_innerColor, 0xffffffff);
        mOuterColor = a.getColor(R.styleable.StrokeTextView_outerColor, 0xffffffff);
        a.recycle();
    }
 
    /**
     * The given colors are used as they are; attrs are passed to the parent but are not read for
     * colors here.
     */
    public StrokeTextView(Context context, AttributeSet attrs, int defStyle, int nOuter, int nInn) {
        super(context, attrs, defStyle);
		mInnerColor = nInn;
		mOuterColor = nOuter;
 
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
		if (m_bDrawSideLine)
		{


			// Outer pass: a thick fill-and-stroke in the outer color widens every glyph, so only
			// its rim will show around the inner pass.
			setTextColorUseReflection(mOuterColor);
			m_TextPaint.setStrokeWidth(5);
			m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			m_TextPaint.setFakeBoldText(true);
			// Radius 1 with color 0 gives a fully transparent shadow.
			m_TextPaint.setShadowLayer(1,0,0,0);//设置字体周围阴影颜色

            super.onDraw(canvas);

		    // The paint must be reset before the final draw, or that draw would repeat the outline
		    // in place of the fill.
		    setTextColorUseReflection(mInnerColor);
            m_TextPaint.setStrokeWidth(0);
            m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            m_TextPaint.setFakeBoldText(false);
            m_TextPaint.setShadowLayer(0,0,0,0);//设置字体周围阴影颜色
            
		}
        // This draws the fill over the outline, or draws the text once when m_bDrawSideLine is
        // false.
        super.onDraw(canvas);
    }
 
	/**
	 * Writes TextView's private mCurTextColor by reflection rather than calling setTextColor, then
	 * sets the paint color too. If the lookup or the write fails, the stack trace is printed and
	 * only the paint color changes.
	 */
	private void setTextColorUseReflection(int color) {
		Field textColor = null;

		try {
			// Get private field
			textColor = TextView.class.getDeclaredField("mCurTextColor");
			// allow modification on runtime
			textColor.setAccessible(true);
			// Change value of the field
			textColor.set(this, color);
			// disallow modification on runtime
			textColor.setAccessible(false);

		} catch (NoSuchFieldException fieldnotfound) {
			fieldnotfound.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Must update paint for it to change the color instantly
		m_TextPaint.setColor(color);
	}
}
