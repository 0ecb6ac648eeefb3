/*
 * Builds SensorManagerHandle instances, whose constructor is package-private, for callers outside
 * this package.
 */
package sensor;

import android.content.Context;
import android.os.Handler;

public class SensorProvider {

    public SensorManagerHandle createHandle(Handler handler, Context context, SensorData data,
                                            SensorListener listener) {
        return new SensorManagerHandle(handler, context, data, listener);
    }
}
