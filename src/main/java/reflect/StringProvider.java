/*
 * Supplies a string asynchronously as a Google Play services Task.
 */
package reflect;

import com.google.android.gms.tasks.Task;

public interface StringProvider {
   Task<String> fetch();
}
