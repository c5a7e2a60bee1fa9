/*
 * Returns the ItemBindingUtils that an adapter uses to fill each item it binds.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Supplies what binds a list's items.
 */
public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
