/*
 * Draws a circular dial selector and ties it to UV readings. Touches on the thumb or on the ring
 * around the center set the thumb angle, which goes to an OnSliderMovedListener as a 0..1 position
 * from the start angle. A live marker sits at the angle for the current UTC time and is drawn only
 * on the page holding the present moment. After each touch event, updateInformation turns the
 * thumb angle plus the page's hour offset into a time and UV value, fills the InformationView,
 * saves the UV in UVDialFragment's preferences and sends a broadcast. setInformationView and those
 * preferences must be ready before touches, drawing or setDialOffset.
 */
package com.quanoro.uvlensuicomponents.DialComponents;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;
import com.quanoro.uvlensuicomponents.R;

import java.util.Calendar;

/**
 * Angles are radians: zero points right, positive runs counterclockwise, and screen Y is flipped
 * whenever a point and an angle are converted.
 */
public class CircularSlider extends View {
    /**
     * Reused for every shape in onDraw. Style, color, alpha and stroke width carry over from one
     * shape to the next, so each shape sets what it needs first.
     */
    private Paint mPaint;

    // true if touch is enabled
    private boolean touchEnabled = true;
    // The user is currently moving the thumb.
    private boolean mIsThumbSelected = false;
    // Dial is being scrolled to a page that does not show current time
    private boolean mIsDialOnNewPage = false;
    // true if UV indication is on
    private boolean showUVIndex = false;

    // Size of thumb
    private int mThumbSize;
    // The radius the thumb is orbiting at
    private int mCircleRadius;
    // X-cord of thumb location
    private int mThumbX;
    // Y-cord of thumb location
    private int mThumbY;
    // X-cord of live thumb
    private int mLiveX;
    // Y-cord of live thumb
    private int mLiveY;
    // X-cord of circle center
    private int mCircleCenterX;
    // Y-cord of circle center
    private int mCircleCenterY;
    // Color of thumb
    private int mThumbColor;

    // The start angle, in radians, that this discrete will start at
    private double mStartAngle;
    // The current angle of the thumb
    private double mAngle;
    // The current angle of the live thumb
    private double mLiveAngle;

    /**
     * Only onSizeChanged reads this, when it derives the orbit radius.
     */
    private int mBorderThickness;

    private int mPadding; // border and padding

    // UV Interpreter
    private UVInterpreter uvInterpreter;
    /**
     * Added to the angle's decimal index when reading UV values, and to the thumb's clock time in
     * hours. It is compared with TimeManager's offset for now to tell whether this page holds the
     * present.
     */
    private int dialOffset = 0; // Measured in hours

    /**
     * Receives the time label, UV index, level text, flames and page name. It is dereferenced
     * without a null check, so it has to be set before any method that uses it runs.
     */
    private InformationView informationView;

    // Used to set listener
    private OnSliderMovedListener mListener;

    // Sets the listener.
    public void setOnSliderMovedListener(OnSliderMovedListener mListener) {
        this.mListener = mListener;
    }

    // Updates Live Angle and triggers onDraw
    public void updateLiveAngle() {
        // Without a time zone the previous live angle stays in place, and the view still redraws.
        try {
            mLiveAngle = TimeManager.getAngleForTime(TimeManager.getUTCTime());

        } catch (TimeManager.TimeZoneNotSetException e) {
            Log.e("UVDataManager", "Non-Fatal: tried to update live angle before setting timezone", e);
        }
        invalidate();
    }


    /**
     * Only the radius computed in onSizeChanged uses this value; the View's own padding is
     * untouched.
     */
    public void setPadding(int padding) {
        this.mPadding = padding;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    /**
     * When disabled, touch events are still consumed and still refresh the information view.
     */
    public void disableTouch() {
        touchEnabled = false;
    }

    /**
     * Returns true for every event, enabled or not, so the view keeps receiving the rest of each
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Truncated to whole pixels to match the integer thumb and center fields.
        final int X = (int) event.getX();
        final int Y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchEnabled) {
                    // Any touch-down, even one outside the ring, leaves the new-page state and
                    // clears the page label, so onDraw shows the thumb again.
                    if (mIsDialOnNewPage) {
                        mIsDialOnNewPage = false;
                        informationView.setOffsetPage("");
                    }
                    int centerX = X - mCircleCenterX;
                    int centerY = Y - mCircleCenterY;

                    // Thumb is selected if it has been pressed,
                    // or the background circle has been pressed
                    float ratio1 = 0.95f / 2;
                    float ratio2 = 0.58f / 2;
                    // The first ratio gives the larger radius (0.475 of the width) and the second
                    // the smaller (0.29). At a width of 1000 px a press counts when it lies more
                    // than 290 and at most 475 px from the center, a band that holds the 382 px
                    // orbit set in onDraw.
                    float innerCircleRadius = this.getWidth() * ratio1;
                    float outerCircleRadius = this.getWidth() * ratio2;
                    float outermostCircleRadius = innerCircleRadius;

                    // Hit test on the thumb's bounding square, within mThumbSize of its center on
                    // both axes. mThumbX/mThumbY are the last drawn position, which onDraw snaps
                    // to the live marker when the two are close.
                    if ((X < mThumbX + mThumbSize) && (X > mThumbX - mThumbSize)
                            && (Y < mThumbY + mThumbSize) && (Y > mThumbY - mThumbSize)) {
                        // Keeps an enclosing scrolling parent from taking over the drag while the
                        // thumb is held.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        mIsThumbSelected = true;
                        updateSliderState(X, Y);
                        updateInformation();
                        invalidate();
                        return true;
                    } else if (centerX * centerX + centerY * centerY <=
                            outermostCircleRadius * outermostCircleRadius
                            && !(centerX * centerX + centerY * centerY <=
                            outerCircleRadius * outerCircleRadius)) {
                                // Unlike the thumb branch, this one does not return early; the
                                // refresh after the switch covers it.
                                getParent().requestDisallowInterceptTouchEvent(true);

                    // If thumb is not currently selected, but the circle is
                    // pressed, then have the thumb jump to that location

                        mIsThumbSelected = true;
                        updateSliderState(X, Y);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchEnabled) {
                    // To be precise, mIsThumbSelected means circle or a thumb is selected
                    // but who cares
                    if (mIsThumbSelected) {
                        updateSliderState(X, Y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchEnabled) {
                    getParent().requestDisallowInterceptTouchEvent(false);

                    // Release thumb
                    mIsThumbSelected = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases the thumb and the parent as a lifted finger does.
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsThumbSelected = false;
                break;
        }
        // Runs after every action, including moves and ignored touches, so each drag step
        // recomputes time and UV, writes preferences and sends a broadcast.
        updateInformation();
        invalidate();
        return true;
    }

    // Updates the slider state based on the touch location
    private void updateSliderState(int currentX, int currentY) {
        int deltaX = currentX - this.mCircleCenterX;
        // Y is inverted because screen Y grows downward, which makes angles
        // counterclockwise-positive.
        int deltaY = this.mCircleCenterY - currentY;
        // acos of the direction's cosine yields 0..π, and a negative deltaY mirrors it into the
        // lower half, so results span -π..π. For example, a touch straight below the center gives
        // acos(0) = π/2, which is flipped to -π/2.
        this.mAngle = Math.acos(deltaX / Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)));
        // The listener then gets the angle as a fraction of a turn past mStartAngle, wrapped into
        // 0..1 by adding 1 before the modulo. With start π/2 and a touch to the right (angle 0):
        // (0 - π/2)/2π = -0.25, plus 1 gives 0.75.
        if (deltaY < 0) this.mAngle = -this.mAngle;

        // Trigger listener event
        if (this.mListener != null)
            this.mListener.onSliderMoved(((this.mAngle - this.mStartAngle) / (2 * Math.PI) + 1) % 1);
    }

    // Set circle position, between zero and one, zero aligning with the start angle
    public void setPosition(double position) {
        // The negated test also rejects NaN. Out-of-range values leave the angle unchanged. This
        // and the other angle setters neither notify the listener nor redraw.
        if (!(position >= 0 && position <= 1)) return;
        // Example: with start π/2, position 0.75 gives π/2 + 1.5π = 2π, which the step below turns
        // into 0, pointing right.
        this.mAngle = (this.mStartAngle + position * 2 * Math.PI);
        // Kept within -π..π, the range updateSliderState gives.
        if (this.mAngle > Math.PI) this.mAngle -= 2 * Math.PI;
    }

    public void setStartAngle(double startAngle) {
        this.mStartAngle = startAngle;
    }

    // Moves the thumb onto the live marker
    public void setThumbToLive() {
        // Copies the angle last computed by updateLiveAngle; the caller has to invalidate to see
        // the change.
        this.mAngle = this.mLiveAngle;
    }

    public void setAngle(double angle) {
        this.mAngle = angle;
    }

    public void setBorderThickness(int size) {
        this.mBorderThickness = size;
    }


    public void setDialOffset(int dialOffset) {
        // Captured before the assignment so the information is recomputed only when the page
        // actually changes.
        boolean shouldUpdate = this.dialOffset != dialOffset;
        this.dialOffset = dialOffset;


        // Offset of the page that contains the present moment.
        int currentOffset = TimeManager.getDialOffset(TimeManager.getUTCTime());

        boolean isDayAfter;
        try {
            // Without a time zone the labels use the wording for the non-day-after case.
            isDayAfter = TimeManager.isDayAfterForecast(TimeManager.getUTCTime());
        } catch (TimeManager.TimeZoneNotSetException e) {
            isDayAfter = false;
        }

        String dialName;

        // On any other page, onDraw hides the thumb until the next touch-down. The label depends
        // on both the page and whether TimeManager reports the day after the forecast; for
        // example, the tomorrow page then reads with the later text.
        if (dialOffset != currentOffset) {
            mIsDialOnNewPage = true;

            if (dialOffset == UVDialFragment.OFFSET_TODAY && !isDayAfter) {
                dialName = getResources().getString(R.string.UVLens_earlier_text);
            } else if(dialOffset == UVDialFragment.OFFSET_TODAY) {
                dialName = getResources().getString(R.string.UVLens_yesterday_text);
            } else if(dialOffset == UVDialFragment.OFFSET_NIGHT && !isDayAfter) {
                dialName = getResources().getString(R.string.UVLens_tonight_text);
            } else if(dialOffset == UVDialFragment.OFFSET_NIGHT) {
                dialName = getResources().getString(R.string.UVLens_last_night_text);
            } else if(dialOffset == UVDialFragment.OFFSET_TOMORROW && !isDayAfter) {
                dialName = getResources().getString(R.string.UVLens_tomorrow_text);
            } else if(dialOffset == UVDialFragment.OFFSET_TOMORROW) {
                dialName = getResources().getString(R.string.UVLens_later_text);
            } else {
                // Unknown offsets leave the page label unchanged
                dialName = null;
            }
        } else {
            // Back on the current page the label is cleared, but mIsDialOnNewPage is left as it
            // is.
            dialName = "";
        }

        if (dialName != null) {
            informationView.setOffsetPage(dialName);
        }

        if(shouldUpdate) {
            updateInformation();
        }
    }

    public void setThumbSize(int size) {
        this.mThumbSize = size;
    }

    public void setInformationView(InformationView informationView) {
        this.informationView = informationView;
    }

    public void setThumbColor(int color) {
        this.mThumbColor = color;
    }

    public CircularSlider(Context context) {
        this(context, null);
    }

    public CircularSlider(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CircularSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this.mPaint = new Paint();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularSlider, defStyleAttr, 0);

        // Both angles default to π/2, so without attributes the thumb starts at the top, at
        // position 0.
        float startAngle = typedArray.getFloat(R.styleable.CircularSlider_start_angle, (float) (Math.PI / 2));
        float endAngle = typedArray.getFloat(R.styleable.CircularSlider_angle, (float) (Math.PI / 2));
        // This thumb size only lasts until the first draw, where onDraw replaces it with a
        // width-based value.
        int size = typedArray.getDimensionPixelSize(R.styleable.CircularSlider_thumb_size, 50);
        int thumbColor = typedArray.getColor(R.styleable.CircularSlider_thumb_color, Color.GRAY);
        int borderThickness = typedArray.getDimensionPixelSize(R.styleable.CircularSlider_border_thickness, 20);
        int borderColor = typedArray.getColor(R.styleable.CircularSlider_border_color, Color.RED);
        Drawable thumbDrawable = typedArray.getDrawable(R.styleable.CircularSlider_thumb_image);

        this.setStartAngle(startAngle);
        this.setAngle(endAngle);
        this.setBorderThickness(borderThickness);
        this.setThumbSize(size);
        this.setThumbColor(thumbColor);

        int padding;

        // Averages the View's padding sides, with start and end included from API 17. Example for
        // older versions: left and right 12, top and bottom 8 give 40/4 = 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            padding = (this.getPaddingLeft() + this.getPaddingRight() + this.getPaddingBottom() + this.getPaddingTop() + this.getPaddingEnd() + this.getPaddingStart()) / 6;
        else
            padding = (this.getPaddingLeft() + this.getPaddingRight() + this.getPaddingBottom() + this.getPaddingTop()) / 4;

        this.setPadding(padding);

        uvInterpreter = new UVInterpreter();

        typedArray.recycle();
    }

    public void setShowUVIndex(boolean showUVIndex) {
        this.showUVIndex = showUVIndex;
        this.informationView.setShowUVIndex(showUVIndex);
        this.updateInformation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int min = w > h ? h : w;

        int top = (h - min) / 2;
        int left = (w - min) / 2;

        int width = left + min;
        int height = top + min;

        // Puts the center at w/2, h/2 by offsetting the min-sized square by half the spare space.
        // Example, w 1200 and h 1000: left 100, width 1100, center X 550 + 50 = 600.
        this.mCircleCenterX = (width / 2) + ((w - width) / 2);
        this.mCircleCenterY = (height / 2) + ((h - height) / 2);

        // Accounts for border and padding, but onDraw overwrites mCircleRadius with a width-based
        // value on every frame.
        this.mCircleRadius = min / 2 - mBorderThickness / 2 - mPadding;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setAntiAlias(true);

        int graphWidth = this.getWidth();
        int graphHeight = this.getHeight();

        // Sizes below are percentages of the width. At 1000 px, dpUnit is 10, the thumb radius 83
        // and the orbit radius 382.
        float dpUnit = graphWidth / 100f;

        // Thumb size
        mThumbSize = (int) (dpUnit * 16.65f / 2);

        // orbit radius of tapped on thumb
        double ratio1 = 76.5;
        mCircleRadius = (int) ((dpUnit) * (ratio1 / 2));

        // orbit radius of live orbiting
        int liveRadius = mCircleRadius;

        // Y is subtracted because angles run counterclockwise while screen Y grows downward. The
        // thumb and live marker share one orbit.
        mThumbX = (int) (this.mCircleCenterX + (mCircleRadius * Math.cos(this.mAngle)));
        mThumbY = (int) (this.mCircleCenterY - (mCircleRadius * Math.sin(this.mAngle)));

        mLiveX = (int) (this.mCircleCenterX + (liveRadius * Math.cos(this.mLiveAngle)));
        mLiveY = (int) (this.mCircleCenterY - (liveRadius * Math.sin(this.mLiveAngle)));

        float deltaAngle = (float) ((this.mAngle * 180) / Math.PI);
        float liveDeltaAngle = (float) ((this.mLiveAngle * 180) / Math.PI);

        boolean isThumbProximate = checkProximity(liveDeltaAngle, deltaAngle);

        // The static preferences from UVDialFragment must be loaded before the first draw.
        SharedPreferences prefs = UVDialFragment.sharedPreferences;

        boolean isPremium = prefs.getBoolean("premium", false);
        boolean liveDataStored = prefs.getBoolean(this.getResources().getString(R.string.UVLens_live_data_stored), false);
        // The live marker appears only on the page that holds the current time.
        if (dialOffset == TimeManager.getDialOffset(TimeManager.getUTCTime())) {
            float uvi;
            // Premium users with a stored live reading get that value. Everyone else gets the
            // forecast interpolated at the live angle plus the page offset.
            if (isPremium && liveDataStored) {
                uvi = prefs.getFloat(getResources().getString(R.string.UVLens_live_uv), 0);
            } else {
                uvi = UVInterpreter.getInterpolatedUV(TimeManager.convertAngleToDecimalIndex(liveDeltaAngle) + dialOffset, prefs, getResources());
            }

            // Draw live line thumb
            mPaint.setColor(UVInterpreter.getUVColor(uvi, getResources()));
            mPaint.setStyle(Paint.Style.FILL);
            canvas.save();
            // Canvas rotation is clockwise-positive, so 360 minus the counterclockwise angle turns
            // the bar about its own center until it lies along the radius.
            float rotationAngle = (float) 360 - liveDeltaAngle;

            canvas.rotate(rotationAngle, mLiveX, mLiveY);

            int lineWidth = mThumbSize;

            // A bar 2·mThumbSize long and 2·mThumbSize/4.5 thick, centered on the live point. With
            // thumb 83 it is 166 by about 37 px.
            RectF rectF = new RectF(mLiveX - lineWidth, (float) (mLiveY - (lineWidth / 4.5)), mLiveX + lineWidth, (float) (mLiveY + (lineWidth / 4.5)));
            canvas.drawRoundRect(rectF, mThumbSize / 5, mThumbSize / 5, mPaint);

            canvas.restore();

            // Draw surrounding lines for live thumb
            int proximityLineWidth = isThumbProximate ? mThumbSize / 5 : mThumbSize / 10;
            mPaint.setStrokeWidth(proximityLineWidth);

            // Stroke instead of fill
            mPaint.setStyle(Paint.Style.STROKE);

            mPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.uvDialIndicator, null));

            canvas.save();
            // Applied again because restore() dropped the rotation after the fill.
            canvas.rotate(rotationAngle, mLiveX, mLiveY);
            rectF = new RectF(mLiveX - lineWidth, (float) (mLiveY - (lineWidth / 4.5)), mLiveX + lineWidth, (float) (mLiveY + (lineWidth / 4.5)));
            canvas.drawRoundRect(rectF, mThumbSize / 5, mThumbSize / 5, mPaint);
            canvas.restore();

        }

        // Draw thumb

        if (!mIsDialOnNewPage) {
            mPaint.setColor(mThumbColor);
            mPaint.setStyle(Paint.Style.FILL);
            if (mIsThumbSelected) {
                // setColor resets alpha from mThumbColor, so each branch sets its own opacity
                // afterwards.
                mPaint.setAlpha(80);
            } else if (isThumbProximate) {
                // Near the live marker the thumb turns invisible and its stored position snaps to
                // the marker, which also moves the hit box for the next touch-down.
                mPaint.setAlpha(0);
                mThumbX = mLiveX;
                mThumbY = mLiveY;
            } else {
                mPaint.setAlpha(30);
            }
            canvas.drawCircle(mThumbX, mThumbY, mThumbSize, mPaint);
        }

    }

    /**
     * True only on the current page, when the thumb lies within 15° of the live angle on the
     * -180..180 degree scale. A window crossing ±180 is split in two: live 170 accepts 155..180
     * and -180..-175, while live -170 accepts 175..180 and -180..-155.
     */
    private boolean checkProximity(float liveDeltaAngle, float deltaAngle) {

        if (dialOffset != TimeManager.getDialOffset(TimeManager.getUTCTime())) {
            return false;
        }

        float higherLimit = liveDeltaAngle + 15;
        float lowerLimit = liveDeltaAngle - 15;

        if (higherLimit > 180) {
            if (deltaAngle >= lowerLimit && deltaAngle <= 180) {
                return true;
            } else if (deltaAngle >= -180 && deltaAngle <= higherLimit - 360) {
                return true;
            } else {
                return false;
            }
        } else if (lowerLimit < -180) {
            if (deltaAngle >= lowerLimit + 360 && deltaAngle <= 180) {
                return true;
            } else if (deltaAngle >= -180 && deltaAngle <= higherLimit) {
                return true;
            } else {
                return false;
            }
        } else if (deltaAngle >= lowerLimit && deltaAngle <= higherLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the interpolated UV at the thumb's decimal index shifted by the page offset. Near the
     * live marker it shows the live or now reading instead of the thumb's own time.
     */
    public void updateInformation() {
        float deltaAngle = (float) ((this.mAngle * 180) / Math.PI);
        float liveDeltaAngle = (float) ((this.mLiveAngle * 180) / Math.PI);

        // Nothing is refreshed until a last-updated stamp exists; the lookup's default marks its
        // absence.
        String lastUpdated = UVDialFragment.sharedPreferences.getString(this.getResources().getString(R.string.UVLens_last_updated), "Error");
        if (lastUpdated == "Error") {
            return;
        }

        Calendar timeOfChange = TimeManager.convertStampToCalendar(lastUpdated);

        float angleDecimalIndex = TimeManager.convertAngleToDecimalIndex(deltaAngle);
        float uvi = UVInterpreter.getInterpolatedUV(angleDecimalIndex + dialOffset, UVDialFragment.sharedPreferences, getResources());

        // Near the live marker, the label and UV describe the present rather than the exact thumb
        // angle.
        if(this.checkProximity(liveDeltaAngle, deltaAngle)) {
            SharedPreferences prefs = UVDialFragment.sharedPreferences;

            boolean isPremium = prefs.getBoolean("premium", false);
            boolean liveDataStored = prefs.getBoolean(this.getResources().getString(R.string.UVLens_live_data_stored), false);
            if (isPremium && liveDataStored) {

                informationView.setTime(this.getResources().getString(R.string.UVLens_live));
                uvi = prefs.getFloat(getResources().getString(R.string.UVLens_live_uv), 0);
            } else {
                informationView.setTime(this.getResources().getString(R.string.UVLens_now));
                angleDecimalIndex = TimeManager.convertAngleToDecimalIndex(liveDeltaAngle);
                uvi = UVInterpreter.getInterpolatedUV(angleDecimalIndex + dialOffset, UVDialFragment.sharedPreferences, getResources());
            }
        } else {
            try {
                // Shifted by dialOffset hours so later pages show later times. Without a time zone
                // the previous time label stays.
                Calendar timeTo = TimeManager.getThumbTime(deltaAngle);

                timeTo.add(Calendar.HOUR, dialOffset);

                informationView.setTime(TimeManager.formatTime(timeTo));
            } catch (TimeManager.TimeZoneNotSetException e) {
                Log.e("UVDataManager", "Non-Fatal: tried to set information view time before setting timezone", e);
            }
        }

        this.informationView.setFlames(UVInterpreter.getUVFlames(uvi, getResources()));
        this.informationView.setUVIndex(uvi);
        this.informationView.setUvString(UVInterpreter.getUVLevel(uvi, getResources()));

        // Save the current UVI to shared preferences
        SharedPreferences.Editor editor = UVDialFragment.sharedPreferences.edit();
        // commit writes synchronously before the broadcast goes out.
        editor.putFloat(getResources().getString(R.string.UVLens_uvi_onThumb), uvi);
        editor.commit();

        // Notify listeners that the protection icons should update
        Intent updateProtectionIntent = new Intent("Update Protection Icons");
        getContext().sendBroadcast(updateProtectionIntent);

    }

    // Thumb Orbit Listener Interface
    public interface OnSliderMovedListener {
        /**
         * Receives the thumb position as a fraction of a turn from the start angle, in 0..1 with 1
         * itself wrapped to 0.
         */
        void onSliderMoved(double position);
    }
}
