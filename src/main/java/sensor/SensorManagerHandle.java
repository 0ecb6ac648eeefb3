/*
 * The Context is used only in the constructor, to fetch the SensorManager. start resolves the
 * sensor from the type in SensorData and registers this object; stop undoes that. Readings are
 * delivered on the given Handler's thread and forwarded to the SensorListener.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Listens to one sensor between start and stop and passes each reading's first value on.
 */
public class SensorManagerHandle implements SensorEventListener {
    private final Handler handler;
    private final SensorManager sensorManager;
    private final SensorData data;
    private final SensorListener listener;

    SensorManagerHandle(Handler handler, Context context, SensorData data, SensorListener listener) {
        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.data = data;
        this.listener = listener;
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(data.getSensorType());
        // Passing the Handler makes the system call onSensorChanged on that Handler's thread
        // rather than the main one.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
    }

    public void stop() {
        // The one-argument form removes this listener from every sensor it was registered for, so
        // stop needs no reference to the sensor.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With a TYPE_LIGHT sensor, as SensorConfig chooses, values[0] is the ambient light level
        // in lux.
        listener.onBrightnessChanged(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
