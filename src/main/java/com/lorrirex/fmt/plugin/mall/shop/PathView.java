package com.lorrirex.fmt.plugin.mall.shop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lorrirex.fmt.util.Screen;

/**
 * Draws a route over a floor map. The route given to init is drawn only by startAnimation, which
 * traces it from its start to its end.
 */
public class PathView extends View {

    /**
     * Matches the 2 s delay NavigationLayer gives the destination callout, so the callout appears
     * as the line reaches it.
     */
    private static final long ANIMATION_DURATION = 2000;

    /**
     * One paint serves every frame; onDraw replaces its path effect each time.
     */
    private final Paint paint;
    private Path path;
    private float pathLength;
    private float drawnFraction = 0f;
    private ValueAnimator animator;

    public PathView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#E53935"));
        // The stroke is scaled by Screen.RESIZE_FACTOR like the other sizes.
        paint.setStrokeWidth(8f * Screen.RESIZE_FACTOR);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Sets the route, already in view coordinates; null leaves nothing to draw. Any route shown
     * before is cleared.
     */
    public void init(Path path) {
        // Reset first, so the old route's animation stops and drawnFraction is back at 0; the new
        // route stays hidden until startAnimation.
        resetPath();
        this.path = path;
        if (path != null) {
            // Navigator builds a route as one line from its first point, so one contour.
            pathLength = new PathMeasure(path, false).getLength();
        }
    }

    /**
     * Traces the route from its start over ANIMATION_DURATION. Does nothing without a route.
     */
    public void startAnimation() {
        if (path == null) {
            return;
        }
        // A second start cancels the first, so only one animator writes drawnFraction.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        // Linear, so the line grows at a steady speed along the route.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawnFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops any tracing and removes the route from the view.
     */
    public void resetPath() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        path = null;
        pathLength = 0f;
        drawnFraction = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before startAnimation, because the fraction is still 0.
        if (path == null || drawnFraction <= 0f) {
            return;
        }
        // One dash as long as the whole route, shifted so only the drawn part shows.
        paint.setPathEffect(new DashPathEffect(new float[]{pathLength, pathLength}, pathLength * (1f - drawnFraction)));
        // For a 400 px route at fraction 0.25, the phase is 300: only the first 100 px fall inside
        // the dash and are drawn.
        canvas.drawPath(path, paint);
    }
}
