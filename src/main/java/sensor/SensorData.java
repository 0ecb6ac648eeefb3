package sensor;

/**
 * Names the sensor to listen to, by its android.hardware.Sensor type.
 */
public class SensorData {
    private final int sensorType;

    public SensorData(int sensorType) {
        this.sensorType = sensorType;
    }

    public int getSensorType() {
        return sensorType;
    }
}
