// Stand-in for the ads library's helper factory.
package net.telmerel.android.umaevents.ads;

public class AdHelperFactory {
    public static AdHelper create() {
        return new AdHelper();
    }
}
