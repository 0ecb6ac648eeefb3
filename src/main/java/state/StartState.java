package state;

/**
 * States of the main screen's start button.
 */
public enum StartState {
    AD_LOADING,
    LOADED,
    LOADING,
    START
}
