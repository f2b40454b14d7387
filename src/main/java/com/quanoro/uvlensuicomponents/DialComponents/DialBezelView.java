/*
 * Each draw builds a new Paint and strokes one anti-aliased circle at the view's centre. Both the
 * radius and the stroke width scale with the view's width only, so the height affects only where
 * the centre sits.
 */
package com.quanoro.uvlensuicomponents.DialComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quanoro.uvlensuicomponents.R;

/**
 * Draws the ring around the dial, 95% of the view width, in the bezel colour.
 */
public class DialBezelView extends View {

    public DialBezelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getWidth() * 0.025f);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.uvDialBezel));

        // With a width of 200 the radius is 95 and the stroke is 5, so the stroke's outer edge
        // lies at 97.5, inside the 100 half-width.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() * 0.95f / 2, paint);
    }
}
