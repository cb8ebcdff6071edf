import java.util.Hashtable;

import javax.microedition.io.Connection;

import billing.OperatorStore;

// The game's billing client: the items it sells, what the player bought, the state of a purchase.
// The operator's billing service answers every charge (see stubs/billing/OperatorStore).
class Session {
  // states
  static final int STOPPED = 0;
  static final int READY = 1;
  static final int BUSY = 2;

  // errors
  static final int ERR_NONE = 0;
  static final int ERR_UNAVAILABLE = 1;
  static final int ERR_NOT_STARTED = 2;
  static final int ERR_UNKNOWN_ITEM = 3;
  static final int ERR_REFUSED = 4;

  static String appName;
  static int state = STOPPED;
  static int error = ERR_NONE;
  // charges asked and not answered yet
  static int pending;
  // item id (Integer) -> the item's name at the store
  static Hashtable items = new Hashtable();
  // names of the items paid for
  static Hashtable bought = new Hashtable();

  // an SMS purchase: the message connection, and whether the send ended or timed out (SmsTimeoutTask)
  static Connection connection;
  static boolean sendFinished;
  static boolean timedOut;

  static boolean isAvailable() {
    return OperatorStore.isReachable();
  }

  static void start(String name) {
    appName = name;
    if (!isAvailable()) {
      state = STOPPED;
      error = ERR_UNAVAILABLE;
      return;
    }
    state = READY;
    error = ERR_NONE;
    pending = 0;
  }

  static void register(int item, String name) {
    items.put(new Integer(item), name);
  }

  static void stop() {
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
      }
      connection = null;
    }
    state = STOPPED;
    pending = 0;
  }

  static int getState() {
    return state;
  }

  // asks the operator to charge for the item; true once it is paid
  static boolean purchase(String name) {
    if (state == STOPPED) {
      error = ERR_NOT_STARTED;
      return false;
    }
    if (name == null || !items.contains(name)) {
      error = ERR_UNKNOWN_ITEM;
      return false;
    }
    pending++;
    state = BUSY;
    int answer = OperatorStore.charge(name);
    pending--;
    state = READY;
    if (answer != OperatorStore.PAID) {
      error = ERR_REFUSED;
      return false;
    }
    bought.put(name, Boolean.TRUE);
    error = ERR_NONE;
    return true;
  }

  static boolean isPurchased(String name) {
    return name != null && bought.containsKey(name);
  }

  static boolean isItemPurchased(int item) {
    return isPurchased((String) items.get(new Integer(item)));
  }

  static int getPending() {
    return pending;
  }

  static int getError() {
    return error;
  }

  static String getName(int item, String fallback) {
    return detail(item, "name", fallback);
  }

  static String getDescription(int item, String fallback) {
    return detail(item, "description", fallback);
  }

  static String getPrice(int item, String fallback) {
    return detail(item, "price", fallback);
  }

  static String getCurrency(int item, String fallback) {
    return detail(item, "currency", fallback);
  }

  // the store's text for an item, or fallback when the store has none
  static String detail(int item, String field, String fallback) {
    String name = (String) items.get(new Integer(item));
    String value = name == null ? null : OperatorStore.detail(name, field);
    return value == null ? fallback : value;
  }

  // ends the purchase in hand: no error, nothing pending, the SMS flags down; what was bought stays
  static void reset() {
    error = ERR_NONE;
    pending = 0;
    sendFinished = false;
    timedOut = false;
    if (state == BUSY) {
      state = READY;
    }
  }

  static void log(String message) {
    DebugConsole.logMessage(message);
  }
}
