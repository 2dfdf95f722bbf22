/*
 * Holds no data, so only the event's type carries meaning.
 */
package com.ixrator.funklips.event;

public class ShareAppEvent {
    public ShareAppEvent(){}
}
