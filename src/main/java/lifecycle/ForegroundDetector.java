/*
 * Tracks whether the app has gone to the background using activity callbacks, once register has
 * attached it to the Application. onActivityStarted clears the flag. onActivityStopped sets it
 * only when the process is not at foreground importance and no active, focus-tracking component's
 * view has window focus. start resets the flag to foreground and pushes it to all components, and
 * stop drops the listener.
 */
package lifecycle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import component.ViewComponent;

/**
 * Singleton lifecycle callback that keeps a background flag and pushes it to every registered
 * component. Changes are pushed only between start and stop.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    @SuppressLint("StaticFieldLeak")
    private static ForegroundDetector instance = new ForegroundDetector();
    private boolean background;
    //start() 이후에만 상태 변경을 알리기 위해 사용
    private boolean started;
    /**
     * Set by AppVisibilityController.activate and cleared by stop.
     */
    private ForegroundListener listener;

    private ForegroundDetector(){}

    public static ForegroundDetector getInstance() {return instance;}

    /**
     * Repeating the current value does nothing; only a real change is stored and, while started,
     * pushed out.
     */
    private void setBackground(boolean background){
        //설정하고자 하는 background 여부를 전달
        if(this.background != background){
            this.background = background;
            if(started){
                notifyComponents();
                if(listener != null){
                    // The stored flag is the background flag; the listener receives its negation.
                    listener.onForegroundChanged(!background);
                }
            }
        }
    }
    /**
     * Reaches every registered component, not only the active ones.
     */
    private void notifyComponents(){
        for(ViewComponent component : ComponentRegistry.getInstance().getAll()){
            component.getControl().setBackground(background);
        }
    }
    /**
     * Contexts other than an Application are ignored, and no callbacks arrive until this has run.
     */
    public void register(Context context){
        if(context instanceof Application){
            ((Application)context).registerActivityLifecycleCallbacks(this);
        }
    }

    public void setListener(ForegroundListener listener){
        this.listener = listener;
    }

    /**
     * Pushes false to all components even if the flag did not change, but does not call the
     * listener.
     */
    public void start() {
        started=true;
        background=false;
        notifyComponents();
    }
    public void stop() {
        started=false;
        // Reset without notifying anyone, so the next start begins from foreground.
        background=false;
        listener=null;
    }

    /**
     * Fills in memory and importance state for this process.
     */
    ActivityManager.RunningAppProcessInfo getRunningProcessInfo(){
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        return runningAppProcessInfo;
    }

    public interface ForegroundListener{
        void onForegroundChanged(boolean isForeground);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        setBackground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityManager.RunningAppProcessInfo ai = getRunningProcessInfo();
        // Any importance other than IMPORTANCE_FOREGROUND counts as background here.
        boolean appInBackground = (ai.importance!= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        boolean inBackground = true;

        // Components that do not track focus are skipped, and one focused view is enough to keep
        // the app in the foreground.
        for(ViewComponent component : ComponentRegistry.getInstance().getActive()){
            if(!component.isTrackingFocus()){
                continue;
            }
            View view = component.getView();
            if(view != null && view.hasWindowFocus()){
                inBackground = false;
            }
        }

        // Both tests must agree: a background process whose tracked view still has window focus
        // stays in the foreground.
        inBackground =  inBackground && appInBackground;

        setBackground(inBackground);
    }
}
