// Stand-in for the Google Mobile Ads SDK's ad size: a width and height in dp.
package w2;

import android.content.Context;
import android.util.TypedValue;

public class g_2 {
    private final int width;
    private final int height;

    public g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Height in pixels at the display density.
     */
    public int b(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Width in pixels at the display density.
     */
    public int d(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                context.getResources().getDisplayMetrics());
    }
}
