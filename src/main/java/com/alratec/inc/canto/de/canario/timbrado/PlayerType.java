/*
 * Single-value enum: STREAM is the only kind there is to choose.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}
