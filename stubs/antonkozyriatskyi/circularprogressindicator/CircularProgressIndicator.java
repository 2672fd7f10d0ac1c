/*
 * Draws a light grey ring with a red arc clockwise from the top; progress above the maximum still
 * draws one full turn.
 */
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular progress indicator library (not served by any registry here): a ring
 * whose arc covers progress / maximum, with a dot at the arc's end while the dot is on.
 */
public class CircularProgressIndicator extends View {

    private double progress = 0, maxProgress = 100;
    private boolean shouldDrawDot = false;
    private final Paint ringPaint, arcPaint, dotPaint;
    private final RectF bounds = new RectF();

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        ringPaint = paint(Color.LTGRAY, stroke);
        arcPaint = paint(Color.RED, stroke);
        dotPaint = paint(Color.RED, stroke * 2);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private static Paint paint(int color, float stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public void setProgress(double current, double max) {
        maxProgress = max;
        setCurrentProgress(current);
    }

    public void setCurrentProgress(double current) {
        progress = current;
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setShouldDrawDot(boolean shouldDrawDot) {
        this.shouldDrawDot = shouldDrawDot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawOval(bounds, ringPaint);
        float sweep = (float) (360 * Math.min(progress / maxProgress, 1));
        canvas.drawArc(bounds, -90, sweep, false, arcPaint);
        if (shouldDrawDot) {
            double end = Math.toRadians(sweep - 90);
            canvas.drawPoint(bounds.centerX() + (float) (bounds.width() / 2 * Math.cos(end)),
                    bounds.centerY() + (float) (bounds.height() / 2 * Math.sin(end)), dotPaint);
        }
    }
}
