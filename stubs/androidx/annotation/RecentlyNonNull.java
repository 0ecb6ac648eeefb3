// Stand-in for the Android SDK's nullness annotation of the same name (in android.jar, not served here).
package androidx.annotation;

public @interface RecentlyNonNull {
}
