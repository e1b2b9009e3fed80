package com.ixrarex.statcalc.billing;

/**
 * Marks the activity whose ads follow the billing state (MainActivity). The billing state itself
 * reaches it through BillingHelper.PurchaseListener, so this interface declares nothing.
 */
public interface StateListener {
}
