/*
 * Keeps a reference to the XPickup plugin passed at construction.
 */
package jn.willfrydev.xpickup.api;

import jn.willfrydev.xpickup.XPickup;

public class XPickupAPI {

    private final XPickup plugin;

    public XPickupAPI(XPickup plugin) {
        this.plugin = plugin;
    }
}
