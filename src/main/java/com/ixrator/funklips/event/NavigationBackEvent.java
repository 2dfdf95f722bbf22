/*
 * Posted on the EventBus when the toolbar up button is pressed.
 */
package com.ixrator.funklips.event;

public class NavigationBackEvent {
    public NavigationBackEvent() {}
}
