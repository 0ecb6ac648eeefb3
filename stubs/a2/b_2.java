// Stand-in for a start-up entry of the ad measurement library: does nothing.
package a2;

import android.content.Context;

public class b_2 {
    public static void c(Context context) {
    }
}
