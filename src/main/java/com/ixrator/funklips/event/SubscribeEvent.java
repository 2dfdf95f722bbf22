/*
 * Carries no data; its type alone is the signal to subscribers.
 */
package com.ixrator.funklips.event;

public class SubscribeEvent {
    public SubscribeEvent(){}
}
