// Stand-in for the billing library: one shared manager that always answers unpaid. Only a test
// can turn the paid state on, through setPaid.
package billing;

public class AdsProvider {
    private static final AdManager manager = new AdManager();
    private static boolean paid;

    public static boolean isPaid() {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static String getPrice() {
        return "¥300";
    }

    public static AdManager getManager() {
        return manager;
    }
}
