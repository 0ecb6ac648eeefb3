/*
 * Creates and owns the overlay pieces for a FloatService and turns lookup outcomes into on-screen
 * feedback. initialize opens the preferences, then start gets the window manager and builds a
 * FloatButtonView and a ResultPopup that share it. handleResult shows a toast for a missing
 * outcome (block for manual, fail otherwise) or for an outcome with no event (notfound), and shows
 * the popup when an event is present. setListener forwards to the button and so only works after
 * start.
 */
package overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import net.telmerel.android.umaevents.R;
import net.telmerel.android.umaevents.service.floatbutton.FloatButtonListener;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;

import app.events.Outcome;

public class FloatController {

    private FloatService service;
    /**
     * Holds the same service as service; used for updateLabel.
     */
    private FloatService hostService;

    private FloatButtonView floatButton;
    private ResultPopup resultPopup;

    public WindowManager windowManager;
    private WindowManager.LayoutParams primaryParams;
    private WindowManager.LayoutParams secondaryParams;
    private Handler handler;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private FloatButtonListener listener;

    public FloatController(FloatService service) {
        this.service = service;
        this.hostService = service;
    }

    /**
     * Needs initPrefs first, since the FloatButtonView constructor reads the saved position from
     * prefs.
     */
    public void start() {
        initWindowManager();
        floatButton = new FloatButtonView(service, prefs, prefsEditor, windowManager);
        resultPopup = new ResultPopup(service, floatButton, windowManager);
    }

    public void initPrefs() {
        prefs = service.getApplicationContext().getSharedPreferences("float", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public void initWindowManager() {
        windowManager = (WindowManager) service.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        primaryParams = new WindowManager.LayoutParams();
        secondaryParams = new WindowManager.LayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    public void initialize() {
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() { }
        });
        initPrefs();
        start();
    }

    public void hideOverlay() { floatButton.hideButtons(); }

    public void handleResult(Outcome result, boolean isManual) {
        if (result == null) {
            if (isManual) {
                // A manual miss while paused returns here, with no toast and without reaching the
                // updateAlpha at the end.
                if (FloatService.instance != null && FloatService.instance.paused) return;
                if (!service.paused) {
                    Toast.makeText(service, service.getText(R.string.block), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!service.paused) {
                    Toast.makeText(service, service.getText(R.string.fail), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (result.event != null) {
                hostService.updateLabel(result.title);
                // Clears pending without animating, since the popup's reveal fades the button out.
                floatButton.updateAlpha(false);
                resultPopup.showResult(result);
                return;
            }
            if (!service.paused) {
                Toast.makeText(service, service.getText(R.string.notfound), Toast.LENGTH_LONG).show();
            }
        }
        // Reached for every toast path; clears pending and animates the button to 0.6 when paused,
        // otherwise 1.
        floatButton.updateAlpha(true);
    }

    public void setListener(FloatButtonListener listener) {
        this.listener = listener;
        // floatButton is assigned only in start, so this must follow initialize.
        floatButton.setListener(listener);
    }
}
