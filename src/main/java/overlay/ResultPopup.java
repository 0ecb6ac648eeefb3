/*
 * Shows an outcome's event as a full-screen overlay with a title and up to five option rows, and
 * tapping anywhere dismisses it. showResult attaches the view and fills the rows. After layout it
 * pads the content to centre on the outcome's centerY, then reveal fades the float button out and
 * the popup in. dismiss fades the popup and removes it after 100 ms, then restores the button.
 * Each show is counted, and once the count reaches maxShows the next dismiss removes the popup,
 * shows an error toast and stops the service.
 */
package overlay;

import android.app.Service;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.telmerel.android.umaevents.R;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;

import billing.AdsProvider;
import app.events.Event;
import app.events.EventTextFormatter;
import app.events.Outcome;

public class ResultPopup {

    /**
     * Set to the most recently constructed popup.
     */
    public static ResultPopup instance;
    private WindowManager.LayoutParams params;
    private View resultView;
    private LinearLayout mainLayout;
    private FloatButtonView floatButton;
    private TextView titleView;
    private ArrayList<TextView> optionViews = new ArrayList<>();
    private ArrayList<LinearLayout> optionLayouts = new ArrayList<>();
    /**
     * True from showResult until the delayed removal in dismiss.
     */
    public boolean visible = false;
    private Service service;
    private WindowManager windowManager;
    private int shownCount = 0;
    /**
     * Math.round of 0 to 30 plus 50 gives a limit between 50 and 80 inclusive.
     */
    private int maxShows = (int) (Math.round(Math.random() * 30) + 50);

    public ResultPopup(Service service, FloatButtonView floatButton, WindowManager wm) {
        instance = this;
        this.service = service;
        this.floatButton = floatButton;
        this.windowManager = wm;
        initViews();
        initParams();
        bindClick();
        // Paid users get an effectively unlimited count.
        if (AdsProvider.isPaid()) maxShows = Integer.MAX_VALUE;
    }

    public void dismiss() {
        // shownCount is incremented when showing, so with maxShows 50 the dismiss of the 50th
        // popup takes this path.
        if (shownCount >= maxShows) {
            windowManager.removeView(resultView);
            Toast.makeText(service, R.string.error, Toast.LENGTH_LONG).show();
            service.stopSelf();
            return;
        }
        resultView.animate().alpha(0f).setDuration(100);
        // The 100 ms delay matches the fade, so the view is removed only after it turns
        // transparent.
        mainLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatButton.restoreAlpha();
                try { windowManager.removeView(resultView); } catch (Exception ignored) {}
                visible = false;
            }
        }, 100);
    }

    public void initViews() {
        resultView = LayoutInflater.from(service).inflate(R.layout.result, null);
        mainLayout = resultView.findViewById(R.id.main);
        titleView = resultView.findViewById(R.id.optitle);
        // Option text views and rows are stored in order 1 to 5, so index i in showResult
        // addresses the i-th option.
        optionViews.add(resultView.findViewById(R.id.opt1));
        optionViews.add(resultView.findViewById(R.id.opt2));
        optionViews.add(resultView.findViewById(R.id.opt3));
        optionViews.add(resultView.findViewById(R.id.opt4));
        optionViews.add(resultView.findViewById(R.id.opt5));
        optionLayouts.add(resultView.findViewById(R.id.op1));
        optionLayouts.add(resultView.findViewById(R.id.op2));
        optionLayouts.add(resultView.findViewById(R.id.op3));
        optionLayouts.add(resultView.findViewById(R.id.op4));
        optionLayouts.add(resultView.findViewById(R.id.op5));
    }

    public void initParams() {
        // The default constructor makes the window match the parent in both directions, so a tap
        // anywhere reaches the click listener.
        params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
    }

    public void bindClick() {
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dismiss(); }
        });
    }

    public void reveal() {
        floatButton.fadeOut();
        mainLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultView.animate().alpha(1f).setDuration(100);
            }
        }, 100);
    }

    public void showResult(final Outcome result) {
        shownCount++;
        visible = true;
        // addView fails if the view is still attached; the content is refreshed anyway.
        try { windowManager.addView(resultView, params); } catch (Exception ignored) {}

        Event evt = result.event;
        int optionCount = evt.options.size();
        // Rows below optionCount are shown and the rest removed from layout, e.g. three options
        // leave rows 0–2 visible and rows 3–4 gone.
        for (int i = 0; i <= 4; i++) {
            LinearLayout row = optionLayouts.get(i);
            if (i < optionCount) row.setVisibility(View.VISIBLE);
            else row.setVisibility(View.GONE);
        }
        for (int i = 0; i < optionCount; i++) {
            // Each option is formatted with the icon set from the service's current snapshot.
            optionViews.get(i).setText(
                    EventTextFormatter.buildText(service, evt.options.get(i),
                            FloatService.instance.snapshot.icons));
        }
        titleView.setText(evt.title);
        // Posted so the layout has been measured and getHeight is valid before the padding is
        // computed.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                // Places the content centre at result.centerY. With height 600, top padding 100 and
                // centerY 800: 500 / 2 = 250, so the new top padding is 550.
                int contentHeight = mainLayout.getHeight() - mainLayout.getPaddingTop();
                mainLayout.setPadding(0, result.centerY - contentHeight / 2, 0, 0);
                // The fade-in begins only after the padding is set, so the popup appears already
                // in position.
                reveal();
            }
        });
    }
}
