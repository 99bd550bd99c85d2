/*
 * Declares CartEvent, an empty class with no fields or methods.
 */
package com.ixvabex.uprops.cart;

public class CartEvent {
}
