/*
 * Fills a disc with a sweep gradient of UV colors, one per each of 13 evenly spaced stops, so the
 * dial shows how the UV level changes around the clock.
 */
package com.quanoro.uvlensuicomponents.DialComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

public class DialGradientView extends View {
    /**
     * All zero, so fully transparent, until setGradientColors supplies colors.
     */
    private int[] _colorMap;
    private float[] _positionMap;
    private UVInterpreter _uvInterpreter;


    public DialGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultColorMap();
        setDefaultPositionMap();
        _uvInterpreter = new UVInterpreter();
    }

    private void setDefaultColorMap() {
        _colorMap = new int[13];
        for(int i = 0; i < 13; i++) {
            _colorMap[i] = 0;
        }
    }

    private void setDefaultPositionMap() {
        _positionMap = new float[13];
        for(int i = 0; i < 13; i++) {
            // Stop i sits at i/12 of the turn, so the first and last stops meet at the same angle.
            float position = i / 12f * 1;
            _positionMap[i] = position;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dialWidth = getWidth();
        float dialHeight = getHeight();
        float translateX = getWidth() * 0.95f;
        float mLeft = dialWidth * 0.025f;
        // The oval is the square of 0.95 width centered in the view, inset 2.5% of the width on
        // each side.
        float mTop = (dialHeight - dialWidth) / 2;
        float mRight = translateX + mLeft;
        float mBottom = dialHeight - mTop - mLeft;
        mTop += mLeft;
        RectF mOval = new RectF(mLeft, mTop, mRight, mBottom);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.FILL);

        paint.setShader(new SweepGradient(dialWidth/ 2, dialHeight/ 2 , _colorMap, _positionMap));

        canvas.save();
        // The rotation also turns the shader, moving the gradient's start from 3 o'clock to 6
        // o'clock. Running clockwise, stop 3 then lands at 9 o'clock and stop 6 at 12.
        canvas.rotate(90F, dialWidth/ 2, dialHeight/ 2);
        canvas.drawArc(mOval, 0, 360F, true, paint);
        canvas.restore();
    }

    public void setGradientColors(float[] uviPredictions) {
        // Any other length is ignored, and the old colors are simply redrawn.
        if(uviPredictions.length == 13) {
            for(int i = 0; i < uviPredictions.length; i++) {
                _colorMap[i] = UVInterpreter.getUVColor(uviPredictions[i], getResources());
            }
        }
        invalidate();
    }
}
