/*
 * Draws a clock-face overlay: twelve short white ticks spaced 30° apart around the view's center,
 * plus the labels 3, 6, 9 and 12 at the right, bottom, left and top of a dial 95% of the width
 * wide.
 */
package com.quanoro.uvlensuicomponents.DialComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClockTicksView extends View {

    public ClockTicksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // The dial spans 95% of the width, with a 2.5% margin on each side.
        float dialWidth = getWidth() * 0.95f;
        float yOrigin = getHeight() ;
        float sdlC = getWidth() * 0.025f;
        // The first tick is a horizontal line near the left edge on the vertical center. At 1000
        // px wide it runs from x 45 to 65, with a stroke of 20/3.5 ≈ 5.7 px.
        float tickXStart = sdlC + getWidth() * 0.02f;
        float tickYStart = yOrigin / 2 ;

        sdlC = getWidth() * 0.045f;
        float tickXEnd = sdlC  + getWidth() * 0.02f;
        float tickYEnd = yOrigin / 2;


        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float strokeWidth = (tickXEnd - tickXStart) / 3.5f;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        canvas.save();
        canvas.drawLine(tickXStart, tickYStart, tickXEnd, tickYEnd, paint);

        // The first tick plus eleven 30° turns about the center, accumulated in one saved state,
        // gives twelve ticks; restore undoes the total turn.
        for(int tick = 0; tick <= 10; tick++) {
            float angle = 30F;
            canvas.rotate(angle, getWidth()/2, yOrigin/2);

            canvas.drawLine(tickXStart, tickYStart, tickXEnd, tickYEnd, paint);
        }

        canvas.restore();

        // Text height scales with tick length: 50 px at a width of 1000.
        paint.setTextSize((tickXEnd - tickXStart) * 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);

        float nuttierDialWidth = dialWidth / 13;

        float clockX3 = (nuttierDialWidth) + (getWidth() * 0.025f);
        // Subtracting half of descent plus ascent centers the digits vertically on the point,
        // since ascent is negative.
        float clockY3  = canvas.getHeight()/2 - ( (paint.descent() + paint.ascent()) / 2) ;

        float clockX9 = (dialWidth - (nuttierDialWidth)) + getWidth() * 0.025f;
        float clockY9 = canvas.getHeight()/2 - ( (paint.descent() + paint.ascent()) / 2) ;

        float clockX12 = (dialWidth / 2) + getWidth() * 0.025f;
        float clockY12 = (int)(((yOrigin - dialWidth) / 2) + (nuttierDialWidth) - ((paint.descent() + paint.ascent()) / 2) ) ;

        float clockX6 = (dialWidth/2) + getWidth() * 0.025f;
        float clockY6 =  (int)((yOrigin - (yOrigin  - dialWidth )/ 2) - (nuttierDialWidth) - ((paint.descent() + paint.ascent()) / 2));


        // "3" uses the right-hand position and "9" the left-hand one, each inset by a thirteenth
        // of the dial width.
        canvas.drawText("3", clockX9, clockY9, paint );
        canvas.drawText("6", clockX6, clockY6, paint);
        canvas.drawText("9", clockX3, clockY3, paint);
        canvas.drawText("12", clockX12, clockY12, paint);
    }
}
