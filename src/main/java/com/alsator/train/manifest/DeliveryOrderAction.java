/*
 * Declares six bare constants naming delivery order actions, carrying no data.
 */
package com.alsator.train.manifest;

public enum DeliveryOrderAction {
	MARK_COMPLETE,
	TOGGLE_DISMISSED,
	RESET_CYCLE,
	HIDE_COMPLETED,
	SHOW_HIDDEN,
	RESET_COMPLETED
}
