/*
 * STAND-IN for an item to print in the application's POS library (outside code, not available
 * here); the terminal takes it only as a type.
 */
package com.quavirex.poslib.deviceinterface.printer;

/**
 * An item of a receipt.
 */
public interface Printable {
}
