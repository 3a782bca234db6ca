/*
 * A Handler base class that runs the default handling for each message and then hands the message
 * to the subclass's onMessageReceived.
 */
package app.logger;

import android.os.Handler;
import android.os.Message;

public abstract class MessageHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        this.onMessageReceived(msg);
    }

    public abstract void onMessageReceived(Message msg);
}
