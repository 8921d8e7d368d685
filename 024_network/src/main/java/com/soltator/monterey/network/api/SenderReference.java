package com.soltator.monterey.network.api;

/**
 * Opaque reference to the sender of a mediation request; a segment service passes it back to
 * {@link SegmentServiceContext#send(SenderReference, java.io.Serializable)} to reply to that sender.
 */
public interface SenderReference {
}
