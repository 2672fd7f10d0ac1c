/*
 * Image button that can draw a looping siren ripple over itself: a filled circle centered on the
 * view's pivot that grows, fades in, and starts again. startSirenAnimation posts a Runnable on a
 * Handler that reschedules itself and advances the radius and alpha. onDraw paints the circle
 * while it is inside its bounds, and stopSirenAnimation clears the flag and hides the circle.
 */
package galvezo.sos.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RippleViewButton extends ImageButton {
    private Handler handler;


    private long duration = 250;

    private int width, height;

    private float speed = 1;
    private int color = Color.WHITE;
    private int touchAction = 0;
    private float radius = 0;
    private Paint paint = new Paint();

    /**
     * Radius at which the ripple starts again; it is recomputed on each tick from the pivot and
     * the size.
     */
    private float endRadius = 0;
    private float rippleX = 0, rippleY = 0;

    private boolean sirenAnimation = false;

    public RippleViewButton(Context context) {
        this(context, null);
    }

    public RippleViewButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Skipped in the layout editor preview, where handler stays null.
        if (isInEditMode())
            return;
        handler = new Handler();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    /**
     * Each tick of the siren loop overwrites the paint's alpha, so only the color's RGB part
     * matters while the loop runs.
     */
    public void setAttributes(long duration, int color) {
        this.duration = duration;
        this.color = color;
        paint.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only while the animation is running: radius 0 (stopped) draws nothing, and
        // invalidate keeps frames coming while the circle grows.
        if (radius > 0 && radius < endRadius) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void startSirenAnimation() {
        sirenAnimation = true;
        speed = 10;
        radius = 1;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rippleX = getPivotX();
                rippleY = getPivotY();
                // Takes the largest distance from the pivot to an edge along either axis. For a
                // 200x100 view with the default center pivot (100,50), this is
                // max(100,100,50,50)=100.
                endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY);
                radius += speed;
                // Alpha rises from 10 toward 100 as the circle grows; radius 51 of 100 gives
                // (int)45.9+10=55.
                paint.setAlpha((int) ((radius / endRadius) * 90f) + 10);
                if (radius > endRadius)
                    radius = 1;
                if (sirenAnimation)
                    handler.postDelayed(this, 1);//delay 1mill is fast
                invalidate();
            }
        }, 10);
    }

    public void stopSirenAnimation() {
        // The pending tick is removed, so it can neither draw again nor keep running beside a
        // new loop.
        sirenAnimation = false;
        handler.removeCallbacksAndMessages(null);
        radius = 0;
        invalidate();
    }

}
