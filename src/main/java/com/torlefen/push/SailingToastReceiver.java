/*
 * Forwards the "message" string extra of each received broadcast to a listener; the message is
 * dropped when no listener is set.
 */
package com.torlefen.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SailingToastReceiver extends BroadcastReceiver {
    public interface MessageInterface{
        void MessageReach(String message);
    }
    MessageInterface _messageInterface;
    public SailingToastReceiver(MessageInterface messageInterface){
        _messageInterface=messageInterface;
    }
    /**
     * Can replace the listener, or clear it with null, after the receiver is registered, because
     * onReceive reads the field on each delivery.
     */
    public void setMessageInterface(MessageInterface messageInterface){
        _messageInterface=messageInterface;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if(_messageInterface!=null){
            _messageInterface.MessageReach(message);
        }

    }
}
