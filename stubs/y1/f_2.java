// Stand-in for a start-up entry of the ad measurement library: does nothing.
package y1;

import android.content.Context;

public class f_2 {
    private static final f_2 instance = new f_2();

    public static f_2 b() {
        return instance;
    }

    public void c(Context context) {
    }
}
