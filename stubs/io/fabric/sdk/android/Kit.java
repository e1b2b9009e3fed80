// Stand-in for the Fabric SDK's Kit: one service that Fabric.with sets up.
package io.fabric.sdk.android;

/**
 * This stub's Kit is empty, unlike Fabric's, which declares identifier, version and background
 * setup methods.
 */
public abstract class Kit {
}
