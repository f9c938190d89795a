package com.garmevel.horizon.events;

/**
 * Posted on BillingHelper's bus once the full version is marked as purchased.
 */
public class purchaseCompletedSuccessfullyEvent {
}
