package o3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.internal.ads.el0;
import com.google.android.gms.internal.ads.mx;

import w2.c_2;
import w2.g_2;

public final class b_2 extends ViewGroup {

    /**
     * The delegate that this view uses for its ad-related functionality.
     */
    private mx a;

    @RecentlyNonNull
    public c_2 getAdListener() {
        return a.e();
    }

    @RecentlyNullable
    public g_2 getAdSize() {
        return a.f();
    }

    @RecentlyNonNull
    public String getAdUnitId() {
        return a.h();
    }

    /**
     * Places the ad at the center of the layout bounds.
     */
    @Override
    protected void onLayout(final boolean changed,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        final View child = getChildAt(0);
        // A GONE child takes no space, so it is neither positioned nor measured.
        if (child != null && child.getVisibility() != GONE) {
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            // Centers the child. A 320-wide parent and a 300-wide child give childLeft 10. Odd
            // gaps round toward zero, so 5 / 2 = 2. A larger child gets a negative offset and
            // overflows on both sides.
            final int childLeft = (right - left - width) / 2;
            final int childTop = (bottom - top - height) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    /**
     * Measures from the visible child, or from the ad size when there is none.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;
        final View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
        } else {
            g_2 adSize = null;
            // A NullPointerException here is caught, so the view falls back to zero size, which
            // the suggested minimums then raise.
            try {
                adSize = getAdSize();
            } catch (final NullPointerException e) {
                el0.d("Unable to retrieve ad size.", e);
            }

            if (adSize != null) {
                final Context context = getContext();
                measuredWidth = adSize.d(context);
                measuredHeight = adSize.b(context);
            }
        }

        // Enforce at least the minimum size set for this view.
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());

        // resolveSize applies the parent's spec. EXACTLY uses the spec size, AT_MOST caps at it,
        // and UNSPECIFIED keeps the desired value.
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    public void setAdListener(@RecentlyNonNull final c_2 adListener) {

        a.m(adListener);
    }

    public void setAdSize(@RecentlyNonNull final g_2 adSize) {
        a.o(adSize);
    }

    public void setAdUnitId(@RecentlyNonNull final String adUnitId) {
        a.q(adUnitId);
    }

    protected b_2() {
        super(null);
        a = new mx();
    }
}
