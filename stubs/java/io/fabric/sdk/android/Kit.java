/*
 * Stand-in for the Fabric SDK's kit type (see Fabric): the base of the kits handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
