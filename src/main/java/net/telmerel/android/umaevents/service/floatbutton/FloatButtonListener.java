package net.telmerel.android.umaevents.service.floatbutton;

public interface FloatButtonListener {
    void onButtonTapped();
}
