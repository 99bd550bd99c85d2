/*
 * Empty marker posted on EventBus when an order is cancelled or deleted.
 */
package com.ixvabex.uprops.cart;

public class OrderEvent {
	public OrderEvent() {
	}
}
