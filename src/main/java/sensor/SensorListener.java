/*
 * Callback that receives each new brightness reading as a float.
 */
package sensor;

public interface SensorListener {
    void onBrightnessChanged(float brightness);
}
