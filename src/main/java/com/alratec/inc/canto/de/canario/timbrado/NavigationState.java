/*
 * Keeps its two values in static fields, so every screen sees the same ones.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Navigation state shared by the app's screens; a dashboard resets it when it opens a screen.
 */
public class NavigationState {
    public static boolean active;
    public static int count;
}
