package component;

import android.view.View;

/**
 * A component with a view whose brightness and background state are pushed to its control.
 */
public interface ViewComponent {

    Control getControl();

    boolean isTrackingFocus();

    View getView();

    interface Control {
        void setBrightness(float brightness);

        void setBackground(boolean background);
    }
}
