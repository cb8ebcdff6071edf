/*
 * Timer task that acts only if the send has not finished: it marks Session timed out, closes its
 * connection and logs. A failing close is logged instead.
 */
import java.util.TimerTask;

class SmsTimeoutTask extends TimerTask {
  public void run() {
    if (!Session.sendFinished)
      try {
        Session.timedOut = true;
        Session.connection.close();
        Session.log("PaySMS.buy: SMS Timed Out");
      } catch (Exception exception) {
        Session.log("PaySMS.buy: Failed to close connection in timer. Exception: " + exception.toString());
      }  
  }
}
