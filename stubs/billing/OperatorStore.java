/*
 * Stand-in for the operator's billing service: the store that would charge the player for an in-app purchase
 * (by SMS or online) and list the items' names and prices. No operator is reachable here. The service answers,
 * but it refuses every charge: nothing is paid unless a test marks an item paid with markPaid. It has no item
 * catalogue, so the game shows its own names and prices.
 */
package billing;

import java.util.Hashtable;

public final class OperatorStore {
    public static final int PAID = 0;

    public static final int REFUSED = 1;

    private static final Hashtable paid = new Hashtable();

    private OperatorStore() {
    }

    public static boolean isReachable() {
        return true;
    }

    // asks the operator to charge the player for an item; PAID only for an item a test marked paid
    public static int charge(String item) {
        return paid.containsKey(item) ? PAID : REFUSED;
    }

    // an item's name, description, price or currency from the operator's catalogue: none here
    public static String detail(String item, String field) {
        return null;
    }

    // for tests: the player has paid for this item
    public static void markPaid(String item) {
        paid.put(item, Boolean.TRUE);
    }

    // for tests: no item paid
    public static void clearPaid() {
        paid.clear();
    }
}
