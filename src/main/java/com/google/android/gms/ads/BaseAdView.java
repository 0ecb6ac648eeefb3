/*
 * Wraps an ad delegate in a view group that sizes and places only its first child, while ad
 * listener, size and unit id are read and written straight through the delegate the constructor
 * creates. Measuring follows that child, or the delegate's ad size when no visible child exists,
 * and never goes below the view's minimum size. Layout then centres the child inside the view's
 * bounds.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.internal.ads.AdLogger;
import com.google.android.gms.internal.ads.AdViewDelegate;

public final class BaseAdView extends ViewGroup {

    /**
     * The delegate that this view uses for its ad-related functionality.
     */
    private AdViewDelegate delegate;

    @RecentlyNonNull
    public AdListener getAdListener() {
        return delegate.getAdListener();
    }

    @RecentlyNullable
    public AdSize getAdSize() {
        return delegate.getAdSize();
    }

    @RecentlyNonNull
    public String getAdUnitId() {
        return delegate.getAdUnitId();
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
        // Offsets are relative to this view, so only the size of the bounds counts; e.g. 320 wide
        // with a 300-wide child gives childLeft (320 - 300) / 2 = 10, while a wider child gets a
        // negative offset and spills evenly on both sides.
        final View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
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
            // The child is measured first so that the measured width and height read next are
            // current.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
        } else {
            AdSize adSize = null;
            try {
                adSize = getAdSize();
            } catch (final NullPointerException e) {
                AdLogger.warn("Unable to retrieve ad size.", e);
            }

            if (adSize != null) {
                final Context context = getContext();
                measuredWidth = adSize.getWidthInPixels(context);
                measuredHeight = adSize.getHeightInPixels(context);
            }
        }

        // Enforce at least the minimum size set for this view.
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());

        // resolveSize honours the parent's spec: EXACTLY takes the spec size, AT_MOST caps the
        // wanted size at the spec, and UNSPECIFIED keeps it; e.g. a wanted 50 under AT_MOST 40
        // becomes 40.
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    public void setAdListener(@RecentlyNonNull final AdListener adListener) {

        delegate.setAdListener(adListener);
    }

    public void setAdSize(@RecentlyNonNull final AdSize adSize) {
        delegate.setAdSize(adSize);
    }

    public void setAdUnitId(@RecentlyNonNull final String adUnitId) {
        delegate.setAdUnitId(adUnitId);
    }

    protected BaseAdView() {
        super(null);
        delegate = new AdViewDelegate();
    }
}
