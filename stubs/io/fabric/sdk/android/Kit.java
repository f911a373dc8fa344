/*
 * Stand-in for a Fabric kit (io.fabric.sdk.android).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
