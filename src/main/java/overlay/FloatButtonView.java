/*
 * Keeps a draggable floating button in its own overlay window, plus a delete target window that
 * shows only while the button is held. The constructor builds the spin animation, inflates the
 * view, measures the screen, builds the layout params (restoring a saved position) and prepares
 * the delete target, then attaches the button. On touch-down the start point is recorded and the
 * delete target appears. On move the button follows the finger. On release it either stops the
 * service when dropped in the bottom-centre zone, or snaps to the nearer side edge, checks for a
 * tap and saves the position. A tap sets pending, which keeps the spin looping until updateAlpha
 * clears it, and configReceiver re-clamps both windows after a configuration change.
 */
package overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.telmerel.android.umaevents.R;
import net.telmerel.android.umaevents.service.floatbutton.FloatButtonListener;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;

public class FloatButtonView implements View.OnTouchListener {

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private WindowManager.LayoutParams buttonParams;
    private int buttonSize;
    private View floatView;
    private Button mainButton;
    private FloatService service;
    private TextView hintView;
    private AnimationSet spinAnimation;
    private FloatButtonListener listener;
    /**
     * True from an accepted tap until updateAlpha runs; while set, further taps are ignored and
     * each spin restarts when it ends.
     */
    private boolean pending = false;
    /**
     * Stamped by showDeleteButton on touch-down; checkTap measures the press length against it.
     */
    private long touchDownTime;
    private Button deleteButton;
    private WindowManager.LayoutParams deleteParams;
    /**
     * Raw finger position and window position captured on touch-down; moves are applied as offsets
     * from these, not accumulated step by step.
     */
    int touchStartX, touchStartY, startParamX, startParamY;
    private Vibrator vibrator;

    public FloatButtonView(FloatService service, SharedPreferences prefs,
                           SharedPreferences.Editor editor, WindowManager wm) {
        this.service = service;
        this.windowManager = wm;
        // The size is computed first because initFloatParams and initDeleteButton size both
        // windows with it.
        this.buttonSize = computeButtonSize();
        this.prefs = prefs;
        this.prefsEditor = editor;
        vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        initSpinAnimation();
        initView();
        // Must run before initFloatParams and initDeleteButton, which place the windows from
        // screenWidth and screenHeight; before this they are still 0.
        measureScreen();
        initFloatParams();
        initDeleteButton();
        bindAnimation();
        wm.addView(floatView, buttonParams);
    }

    public void removeSafely(View v) {
        // removeView throws for a view that is not attached; swallowing it lets callers remove the
        // delete target whether or not it is showing.
        try { windowManager.removeView(v); } catch (Exception ignored) {}
    }

    public void savePosition(int x, int y) {
        // Same keys that getSavedX and getSavedY read back on the next construction.
        prefsEditor.putInt("x", x);
        prefsEditor.putInt("y", y);
        prefsEditor.apply();
    }

    public void initFloatParams() {
        buttonParams = new WindowManager.LayoutParams();
        buttonParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        buttonParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        buttonParams.format = PixelFormat.RGBA_8888;
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        // No vertical gravity is set, so the window is centred vertically and y is an offset from
        // the screen's middle; this is why defaults and limits here use plus or minus screenHeight
        // / 2.
        buttonParams.gravity = Gravity.START;
        // With no saved value the button starts at the right edge, e.g. width 1080 and size 138
        // give x 942.
        buttonParams.x = getSavedX(screenWidth - buttonSize);
        // Default y sits a button plus 150 px below the top, e.g. height 2340 gives -1170 + 138 +
        // 150 = -882.
        buttonParams.y = getSavedY(-1 * (screenHeight / 2) + buttonSize + 150);
    }

    /** Binds touch interactions: tap to trigger, drag to move, swipe-bottom to close. */
    public void bindAnimation() {
        mainButton.setOnTouchListener(this);
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mainButton.setAlpha(0.6f);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // This restart is what makes the spin loop; clearing pending lets the current turn
                // finish and stops it.
                if (pending) mainButton.startAnimation(spinAnimation);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    public void setListener(FloatButtonListener listener) { this.listener = listener; }

    public void restoreAlpha() {
        try {
            (FloatService.instance.paused ? mainButton.animate().alpha(0.6f) : mainButton.animate().alpha(1f))
                    .setDuration(100).start();
            hintView.animate().alpha(1f).setDuration(100).start();
        } catch (Exception ignored) {}
    }

    public void startSpin() { mainButton.startAnimation(spinAnimation); }

    public void vibrateShort() {
        vibrator.vibrate(VibrationEffect.createOneShot(2, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void updateAlpha(boolean animate) {
        // pending is cleared even when animate is false, so the spin loop always stops; the false
        // case skips the alpha change.
        pending = false;
        if (FloatService.instance != null && mainButton != null && animate) {
            (FloatService.instance.paused
                    ? mainButton.animate().alpha(0.6f)
                    : mainButton.animate().alpha(1f)
            ).setDuration(100).start();
        }
    }

    /** Reaction to tap (click). */
    public void handleTap() {
        // With no listener a loading toast is shown and pending stays false, so a later tap can
        // try again.
        if (pending || FloatService.instance.paused) return;
        if (listener == null) {
            Toast.makeText(service, R.string.loading, Toast.LENGTH_SHORT).show();
            return;
        }
        pending = true;
        startSpin();
        listener.onButtonTapped();
    }

    public void initSpinAnimation() {
        spinAnimation = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Duration and interpolator set on the set apply to the single 360° turn about the view's
        // centre, which overshoots before settling.
        spinAnimation.setDuration(750);
        spinAnimation.setInterpolator(new OvershootInterpolator());
        spinAnimation.addAnimation(rotate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                startParamX = buttonParams.x;
                startParamY = buttonParams.y;
                windowManager.updateViewLayout(floatView, buttonParams);
                // showDeleteButton also stamps touchDownTime, which checkTap compares against
                // on release.
                showDeleteButton();
                vibrateShort();
                return true;

            case MotionEvent.ACTION_UP:
                vibrateShort();
                // Swipe toward bottom center -> close overlay
                if (buttonParams.y > (screenHeight / 2 - 450)
                        && buttonParams.x >= screenWidth * 0.3
                        && buttonParams.x <= screenWidth * 0.7) {
                    service.stopSelf();
                    return true;
                }
                // Snap to the nearer edge
                if (buttonParams.x >= screenWidth / 2)
                    buttonParams.x = screenWidth - buttonSize;
                else
                    buttonParams.x = 0;
                windowManager.updateViewLayout(floatView, buttonParams);
                // Runs after the snap so the delete target is removed and a short press still
                // counts as a tap; the position is saved for taps too.
                checkTap();
                savePosition(buttonParams.x, buttonParams.y);
                return true;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - touchStartX;
                int dy = (int) event.getRawY() - touchStartY;
                buttonParams.x = startParamX + dx;
                buttonParams.y = startParamY + dy;
                windowManager.updateViewLayout(floatView, buttonParams);
                return true;
        }
        // Other actions are still reported as consumed.
        return true;
    }

    public void initDeleteButton() {
        deleteButton = new Button(service.getApplicationContext());
        deleteButton.setBackgroundResource(R.drawable.delete);
        deleteParams = new WindowManager.LayoutParams();
        deleteParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        deleteParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        deleteParams.format = PixelFormat.RGBA_8888;
        deleteParams.width = buttonSize;
        deleteParams.height = buttonSize;
        deleteParams.gravity = Gravity.LEFT | Gravity.CENTER_HORIZONTAL;
        // Places the target horizontally with half-width minus half a button, e.g. 540 − 69 = 471.
        deleteParams.x = screenWidth / 2 - buttonSize / 2;
        // With y measured from the middle, half the height minus a button puts the target one
        // button above the bottom edge.
        deleteParams.y = screenHeight / 2 - buttonSize;
    }

    public int computeButtonSize() {
        DisplayMetrics dm = getDisplayMetrics();
        // 55 dp in pixels, e.g. density 2.5 gives 137.5, rounded to 138.
        return Math.round(dm.density * 55f);
    }

    public int getSavedX(int fallback) { return prefs.getInt("x", fallback); }
    public int getSavedY(int fallback) { return prefs.getInt("y", fallback); }

    public DisplayMetrics getDisplayMetrics() {
        return service.getResources().getDisplayMetrics();
    }

    public void initView() {
        // Inflated with no parent because the window manager supplies the layout params when it is
        // added.
        floatView = LayoutInflater.from(service).inflate(R.layout.floatbtn, null);
        mainButton = floatView.findViewById(R.id.btn);
        hintView = floatView.findViewById(R.id.server_hint);
        hintView.setText(service.getServerName().toUpperCase());
        // Starts dimmed when the service is already paused, matching what updateAlpha would set.
        if (FloatService.instance.paused) mainButton.setAlpha(0.6f);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registration failures are swallowed, which leaves the button working but not re-clamped
        // on rotation.
        try { FloatService.instance.registerReceiver(configReceiver, filter); } catch (Exception ignored) {}
    }

    public void measureScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public void fadeOut() {
        // Used by ResultPopup.reveal so the button vanishes while a result is shown; restoreAlpha
        // brings it back.
        mainButton.animate().alpha(0f).setDuration(100).start();
        hintView.animate().alpha(0f).setDuration(100).start();
    }

    public void hideButtons() {
        removeSafely(floatView);
        removeSafely(deleteButton);
    }

    public void checkTap() {
        removeSafely(deleteButton);
        // A tap is any release within 200 ms of touch-down, whatever the distance moved, so a fast
        // 150 ms drag also triggers handleTap.
        if (System.currentTimeMillis() - touchDownTime <= 200) handleTap();
    }

    public void showDeleteButton() {
        // addView throws if the target is already attached; swallowing it keeps repeated
        // touch-downs from failing, and the time is still stamped.
        try { windowManager.addView(deleteButton, deleteParams); } catch (Exception ignored) {}
        touchDownTime = System.currentTimeMillis();
    }

    /** Re-positions floating views when the display configuration changes (e.g., rotation). */
    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                deleteParams.x = screenWidth / 2 - buttonSize / 2;
                deleteParams.y = screenHeight / 2 - buttonSize;
                // The second test holds for any x below screenWidth − buttonSize, so the button
                // moves to the right edge unless it is already there, e.g. new width 2340 with x 0
                // gives x 2202.
                if (buttonParams.x > screenWidth
                        || (screenWidth - buttonParams.x) > buttonSize) {
                    buttonParams.x = screenWidth - buttonSize;
                }
                // Keeps y inside ± half the height with a button's margin, e.g. new height 1080
                // with y 900 becomes 540 − 138 = 402.
                if (buttonParams.y > screenHeight / 2) {
                    buttonParams.y = screenHeight / 2 - buttonSize;
                } else if (buttonParams.y < -1 * (screenHeight / 2)) {
                    buttonParams.y = -1 * (screenHeight / 2) + buttonSize;
                }
                // Each update is guarded on its own because the delete target is attached only
                // during a press.
                try { windowManager.updateViewLayout(floatView, buttonParams); } catch (Exception ignored) {}
                try { windowManager.updateViewLayout(deleteButton, deleteParams); } catch (Exception ignored) {}
            }
        }
    };
}
