/*
 * Draws the dial's central information disc: a filled circle, a top label, a wrapped text block,
 * and below them either a flame drawable or a coloured UV number. The setters store state that
 * onDraw reads. setFlames, setTime and setUvString redraw at once, while setOffsetPage,
 * setShowUVIndex and setUVIndex only show at the next redraw. A non-empty offsetPage switches to
 * help mode: the label shows offsetPage, the block shows help text, and the flames or number are
 * skipped.
 */
package com.quanoro.uvlensuicomponents.DialComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;
import com.quanoro.uvlensuicomponents.R;

/**
 * CLASS FOR PROVIDING DIAL INFORMATION VIEW
 */

public class InformationView extends View {
    private Drawable _flames;
    private String _time = "0:00 AM";
    private int _timeColor = Color.WHITE;
    private String _uvString;
    private float _uv = 0.0f;
    private boolean showUVIndex = false;
    private String offsetPage = "";

    /**
     * CONSTRUCTOR
     */

    public InformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _uvString = context.getString(R.string.UVLens_uv_no);
        _flames = ResourcesCompat.getDrawable(getResources(), R.drawable.flames_none, null);
    }

    /**
     * OVERRIDDEN ON DRAW FUNCTION
     */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get dimensions of the view
        float width = getWidth();
        // The circle is drawn with half this value as its radius, so its diameter is 58% of the
        // width.
        float displayZoneRadius = width * 0.58f;
        float height = getHeight();
        // Centres a width-sized square vertically; a 400x500 view gives an offset of 50, and every
        // y position below is measured from that square's top.
        float heightOffset = (height - width) / 2.0f;

        // Initialise the paint object
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Draw the background circle with the specified color
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.uvDialInfo, null));
        canvas.drawCircle(width / 2, height / 2, displayZoneRadius / 2, paint);

        // Prepare to draw text
        float textSize = displayZoneRadius / 10;
        paint.setColor(_timeColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float xRef = width/2;
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on 36% of the square's height rather than sitting them on it.
        float timeHeight = (0.36f * width + heightOffset) - ((paint.descent() + paint.ascent()) / 2);
        float UVHeight = (0.62f * width + heightOffset) - ((paint.descent() + paint.ascent()) / 2) - 30;

        // Draw the time
        canvas.drawText(offsetPage.equals("") ? _time : offsetPage, xRef, timeHeight, paint);

        // Draw the descriptive text (UV level or offset help)
        canvas.save();
        TextPaint texPaint = new TextPaint();
        texPaint.setColor(Color.WHITE);
        texPaint.setTextSize(textSize * 0.833f);
        texPaint.setTextAlign(Paint.Align.CENTER);
        texPaint.setAntiAlias(true);

        if (offsetPage.equals("")) {
            // StaticLayout draws from the canvas origin, so the translate places the block; the
            // save and restore around it keep the later drawing untranslated.
            canvas.translate(xRef, UVHeight);
            StaticLayout staticLayout = new StaticLayout(_uvString, texPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            staticLayout.draw(canvas);
        } else {
            UVHeight = heightOffset + (0.5f * width) - ((paint.descent() + paint.ascent()) / 2);
            // For width 400 the radius value is 232, so 0.5*400*232 is 46400. A distance of about
            // 200 leaves 6400, whose square root 80 doubles to 160, plus 20 gives 180. A negative
            // difference yields NaN, which the int cast turns into 0, leaving a width of 20.
            int boxWidth = (int) (2.0 * Math.sqrt(0.5f * width * displayZoneRadius - Math.pow(UVHeight-heightOffset, 2.0))) + 20;
            canvas.translate(xRef, UVHeight);
            StaticLayout staticLayout = new StaticLayout(getResources().getString(R.string.UVLens_offset_help_text), texPaint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            staticLayout.draw(canvas);
        }
        canvas.restore();

        // Prepare to draw protection or UV index
        float yEnd = 0.53f * width + heightOffset;
        float yStart = heightOffset + 0.43f * width;
        float minBoxHeight = yEnd - yStart;

        // The box is 0.1 of the width tall and 4.5254273 times that wide, centred. Width 400 gives
        // 40 by about 181, starting at x 109.5.
        float xStart = (width - 4.5254273f * minBoxHeight) / 2;
        float xEnd = width - xStart;

        if (offsetPage.equals("")) {
            // Draw the flames or UV index
            if (showUVIndex) {
                paint.setTextSize(minBoxHeight * 1.5f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(UVInterpreter.getUVColor(_uv, getResources()));
                // Values below 1 are rounded, so 0.4 shows 0 and 0.6 shows 1. Values from 1 up are
                // truncated, so 5.8 shows 5.
                int displayValue = (int) (_uv < 1.0 ? Math.round(_uv) : _uv);
                canvas.drawText("" + displayValue, (xEnd - xStart) / 2 + xStart, (UVHeight - yStart) / 2 + yStart + minBoxHeight * 0.35f, paint);
            } else {
                _flames.setBounds((int) xStart, (int) yStart, (int) xEnd, (int) yEnd);
                _flames.draw(canvas);
            }
        }
    }

    /**
     * SETTER FOR THE FLAMES
     */
    public void setFlames(Drawable flames) {
        _flames = flames;
        invalidate();
    }

    /**
     * SETTER FOR THE OFFSET PAGE
     */

    public void setOffsetPage(String _offsetPage) {
        this.offsetPage = _offsetPage;
    }

    /**
     * SETTER FOR THE UV INDEX FLAG
     */

    public void setShowUVIndex(boolean _showUVIndex) {
        this.showUVIndex = _showUVIndex;
    }


    /**
     * SETTER FOR THE TIME LABEL
     */

    public void setTime(String time) {
        _time = time;
        // The label turns green only when it exactly equals the live string.
        _timeColor = time.equals(getResources().getString(R.string.UVLens_live)) ? Color.GREEN : Color.WHITE;
        invalidate();
    }

    /**
     * SETTER FOR THE CURRENT UV INDEX
     */
    public void setUVIndex(float UVIndex) {
        _uv = UVIndex;
    }

    /**
     * SETTER FOR THE UV STRING
     */

    public void setUvString(String uvString) {
        _uvString = uvString;
        invalidate();
    }
}
