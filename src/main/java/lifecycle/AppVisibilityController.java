/*
 * Ties sensor updates and foreground changes to the display and to the active components.
 * getInstance lazily builds one controller with a default provider and config. startMonitor
 * creates the sensor handle, and it must run before activate or deactivate, which start and stop
 * that handle. ComponentRegistry calls activate when the first component becomes active and
 * deactivate when the last one leaves. Brightness updates are stored and pushed to active
 * components, and foreground changes turn the display on or off.
 */
package lifecycle;

import android.content.Context;
import android.os.Handler;

import display.DisplayController;
import sensor.SensorConfig;
import sensor.SensorData;
import sensor.SensorListener;
import sensor.SensorManagerHandle;
import sensor.SensorProvider;
import component.ViewComponent;

public class AppVisibilityController implements SensorListener, ForegroundDetector.ForegroundListener {

    private static AppVisibilityController instance;

    private final SensorProvider provider;
    private final SensorConfig config;
    private SensorManagerHandle receiver;
    private ComponentRegistry registry;
    private float brightness = 0.0f;

    public AppVisibilityController(SensorProvider provider, SensorConfig config){
        this.provider = provider;
        this.config = config;
    }

    public static AppVisibilityController getInstance(){
        if(instance == null){
            SensorConfig config = new SensorConfig();
            SensorProvider registry = new SensorProvider();
            instance = new AppVisibilityController(registry, config);
        }
        return instance;
    }

    /**
     * Fetched on first use rather than in the constructor.
     */
    private ComponentRegistry getRegistry(){
        if(registry == null){
            registry = ComponentRegistry.getInstance();
        }
        return registry;
    }

    @Override
    public void onBrightnessChanged(float brightness) {
        // Kept so getBrightness returns the latest value; components made active later receive it
        // only on the next change.
        this.brightness = brightness;
        for(ViewComponent component : getRegistry().getActive()){
            component.getControl().setBrightness(brightness);
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if(isForeground){
            DisplayController.getInstance().enable();
        } else {
            DisplayController.getInstance().disable();
        }
    }

    public void startMonitor(Context context){
        //감지하고자 하는 센서 종류를 받아옴
        SensorData data = config.getSensorData();
        //센서 등록
        receiver = provider.createHandle(new Handler(), context, data, this);
    }

    public void activate(){
        // The listener is set before start so later background changes reach onForegroundChanged.
        ForegroundDetector.getInstance().setListener(this);
        ForegroundDetector.getInstance().start();
        DisplayController.getInstance().enable();
        receiver.start();
    }

    public void deactivate(){
        DisplayController.getInstance().release();
        ForegroundDetector.getInstance().stop();
        // ForegroundDetector.stop has already dropped this controller as its listener, so no
        // foreground callback follows.
        receiver.stop();
    }

    public float getBrightness(){
        return brightness;
    }
}
