import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The message of a purchase by SMS (Session.purchaseBySms), sent through WMA (JSR-120,
// javax.wireless.messaging). Kept apart so that a platform without WMA fails here only (the purchase is then
// refused as unavailable) and the billing client still loads.
class SmsSender {
    // Opens Session.connection to the number (SmsTimeoutTask may close it) and sends the text on it.
    static void send(String number, String text) throws Exception {
        Session.connection = Connector.open("sms://" + number);
        MessageConnection messages = (MessageConnection) Session.connection;
        TextMessage message = (TextMessage) messages.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        messages.send(message);
    }
}
