import java.util.Hashtable;

import javax.microedition.io.Connection;

import billing.OperatorStore;

// The game's billing client: the items it sells, what the player bought, the state of a purchase.
// The operator's billing service answers every charge (see stubs/billing/OperatorStore). Its social part
// (worldB below) stands in for the unreachable social server and answers as an offline game does.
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
  // ---- worldB: the social side of the town (friends' gifts and visitors, the counters the social server
  // collects). The server is not reachable in this build: Session answers as an offline game does. No gift
  // arrives (a friend's gift slots stay empty until the server fills them), no friend's visitor comes by,
  // nothing is unlocked by friends; what the game reports (purchases, harvests, thanks, counters) is
  // counted here, locally.
  static final int GIFT_SLOTS = 2;
  // friend id (Integer) -> int[GIFT_SLOTS]: the value of each gift waiting, 0 an empty slot
  static Hashtable gifts = new Hashtable();
  // features friends unlocked (by feature index)
  static boolean[] friendUnlocks = new boolean[8];
  // the local counters, each an Integer key -> int[] {times, total, second total}: tracked events (by
  // event id), harvests away from home (by balance), the game's counters, items consumed (by id), thanks
  // sent (by friend)
  static Hashtable events = new Hashtable();
  static Hashtable harvests = new Hashtable();
  static Hashtable counters = new Hashtable();
  static Hashtable consumed = new Hashtable();
  static Hashtable thanks = new Hashtable();

  static void count(Hashtable table, int key, int amount, int amount2) {
    Integer k = new Integer(key);
    int[] c = (int[]) table.get(k);
    if (c == null) {
      c = new int[3];
      table.put(k, c);
    }
    c[0]++;
    c[1] += amount;
    c[2] += amount2;
  }

  static int[] giftSlots(int friend) {
    return (int[]) gifts.get(new Integer(friend));
  }

  // gifts waiting from the friend
  static int giftCount(int friend) {
    int[] slots = giftSlots(friend);
    int n = 0;
    for (int i = 0; slots != null && i < slots.length; i++) {
      if (slots[i] != 0) {
        n++;
      }
    }
    return n;
  }

  static boolean hasGifts(int friend) {
    return giftCount(friend) > 0;
  }

  static boolean hasGift(int friend, int slot) {
    int[] slots = giftSlots(friend);
    return slots != null && slot >= 0 && slot < slots.length && slots[slot] != 0;
  }

  static int giftValue(int friend, int slot) {
    return hasGift(friend, slot) ? giftSlots(friend)[slot] : 0;
  }

  // the gift was taken
  static void removeGift(int friend, int slot) {
    if (hasGift(friend, slot)) {
      giftSlots(friend)[slot] = 0;
    }
  }

  // the player thanks the friend whose gifts he took (counted until the server takes the thanks)
  static void sendThanks(int friend) {
    count(thanks, friend, 1, 0);
  }

  // a feature a friend unlocked for the player
  static boolean isUnlocked(int feature) {
    return feature >= 0 && feature < friendUnlocks.length && friendUnlocks[feature];
  }

  // a friend's visitor for a shop of the player's level: offline no visitor comes (null)
  static SpriteData randomVisitor(int level) {
    return null;
  }

  // an idle walker of the town a visitor can take (GameLogic2.pickRandomIdleUnit)
  static MobileEntity idleWorker() {
    return GameLogic2.pickRandomIdleUnit();
  }

  // where the player's inventory holds the item with this id (table 12), -1 not there
  static int indexOfItem(int id) {
    return Game.inventoryIndexOf(Game.lookup(12, id));
  }

  // The town lacks workers for a building that takes `workers` more of them (Game.statusValues[1]: the
  // free workers, negative when the workplaces take more than the houses give): its production stalls.
  static boolean lacksFunds(int workers) {
    return Game.statusValues[1] < workers;
  }

  // the town's workplaces stall
  static boolean isStalled() {
    return lacksFunds(0);
  }

  // the counters the game reports: an event (id, two values), a harvest of a balance away from home, a
  // counter of the game, an item consumed
  static void track(int event, int value, int value2) {
    count(events, event, value, value2);
  }

  static void trackHarvest(int balance, int amount) {
    count(harvests, balance, amount, 0);
  }

  static void addCounter(int amount, int counter) {
    count(counters, counter, amount, 0);
  }

  static void consume(SpriteData item) {
    count(consumed, item.group, 1, 0);
  }

  // an event of a building for the running quests (QuestManager.triggerEvent)
  static void trigger(int event, SpriteData record, Unit unit) {
    QuestManager.triggerEvent(event, record, unit);
  }
  // sound, billing, saving
  // io: a purchase by SMS (billing mode "sms_2d", GameController.startBilling): the message `text` goes to the
  // operator's `number` through WMA (javax.wireless.messaging); once it is sent the operator answers the charge
  // of the item `name` (purchase). A send that does not end within SMS_TIMEOUT ms is given up: SmsTimeoutTask
  // closes the connection. No number, no message service (SmsSender cannot load) or a failed send: the
  // purchase is refused as unavailable.
  static final long SMS_TIMEOUT = 30000L;

  static boolean purchaseBySms(String number, String text, String name) {
    sendFinished = false;
    timedOut = false;
    if (state == STOPPED) {
      error = ERR_NOT_STARTED;
      return false;
    }
    if (number == null) {
      error = ERR_UNAVAILABLE;
      return false;
    }
    java.util.Timer timer = new java.util.Timer();
    try {
      timer.schedule(new SmsTimeoutTask(), SMS_TIMEOUT);
      SmsSender.send(number, text);
      sendFinished = !timedOut;
    } catch (Throwable e) {
    }
    timer.cancel();
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception e) {
    }
    connection = null;
    if (!sendFinished) {
      error = ERR_UNAVAILABLE;
      return false;
    }
    return purchase(name);
  }
}
