/*
 * Chooses which sensor to listen to: a SensorData naming the ambient light sensor.
 */
package sensor;

import android.hardware.Sensor;

public class SensorConfig {

    public SensorData getSensorData() {
        return new SensorData(Sensor.TYPE_LIGHT);
    }
}
