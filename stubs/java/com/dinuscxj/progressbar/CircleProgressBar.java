// Replacement for the CircleProgressBar library view: a ring whose arc, from the top clockwise,
// shows progress of max, in a gradient from the start to the end colour over a faint full ring.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private int max = 100;
    private int progress;
    private int startColor = Color.WHITE;
    private int endColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setProgressEndColor(int color) {
        endColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One circle, centred, on the view's smaller side.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.06f;
        paint.setStrokeWidth(stroke);
        float radius = size / 2 - stroke;
        RectF ring = new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);

        paint.setShader(null);
        paint.setColor(Color.argb(40, 0, 0, 0));
        canvas.drawOval(ring, paint);

        if (max <= 0) return;
        float sweep = 360f * Math.max(0, Math.min(progress, max)) / max;
        paint.setColor(Color.BLACK); // opaque, so that the shader is not faded by the track's alpha
        paint.setShader(new SweepGradient(ring.centerX(), ring.centerY(), startColor, endColor));
        canvas.save();
        canvas.rotate(-90, ring.centerX(), ring.centerY());
        canvas.drawArc(ring, 0, sweep, false, paint);
        canvas.restore();
    }
}
