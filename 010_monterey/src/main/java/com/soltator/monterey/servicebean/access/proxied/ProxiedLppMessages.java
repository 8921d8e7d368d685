package com.soltator.monterey.servicebean.access.proxied;

import java.io.Serializable;

/**
 * The payloads passed between a {@link ProxiedLpp} and the {@link ProxyingLppServer} at its hub:
 * requests one way, private and public responses the other.
 */
public class ProxiedLppMessages {

    /**
     * Only holds the message classes; never instantiated.
     */
    private ProxiedLppMessages() {
    }

    /**
     * Null-safe equality, so any field may be null.
     */
    private static boolean eq(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Sent toward the hub; userRef names the user asking, segment the one asked.
     */
    public static class MediationRequest implements Serializable {
        private static final long serialVersionUID = -3604418302693860217L;

        public final String userRef;
        public final String segment;
        public final Serializable data;

        public MediationRequest(String userRef, String segment, Serializable data) {
            this.userRef = userRef;
            this.segment = segment;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MediationRequest)) return false;
            MediationRequest other = (MediationRequest) o;
            // Compares data too, so data needs a meaningful equals.
            return eq(userRef, other.userRef) && eq(segment, other.segment) && eq(data, other.data);
        }

        @Override
        public int hashCode() {
            // e.g. with userRef and segment null this is just hash(data).
            return 31 * (31 * hash(userRef) + hash(segment)) + hash(data);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+userRef+"; "+segment+"; "+data+"]";
        }
    }

    /**
     * Carries the userRef back, so it answers one user's request.
     */
    public static class MediationPrivateResponse implements Serializable {
        private static final long serialVersionUID = 2170863929560981412L;

        public final String userRef;
        public final String segment;
        public final Serializable data;

        public MediationPrivateResponse(String userRef, String segment, Serializable data) {
            this.userRef = userRef;
            this.segment = segment;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MediationPrivateResponse)) return false;
            MediationPrivateResponse other = (MediationPrivateResponse) o;
            return eq(userRef, other.userRef) && eq(segment, other.segment) && eq(data, other.data);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * hash(userRef) + hash(segment)) + hash(data);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+userRef+"; "+segment+"; "+data+"]";
        }
    }

    /**
     * Has no userRef, so it is not tied to one user.
     */
    public static class MediationPublicResponse implements Serializable {
        private static final long serialVersionUID = -7794216405536413160L;

        public final String segment;
        public final Serializable data;

        public MediationPublicResponse(String segment, Serializable data) {
            this.segment = segment;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MediationPublicResponse)) return false;
            MediationPublicResponse other = (MediationPublicResponse) o;
            return eq(segment, other.segment) && eq(data, other.data);
        }

        @Override
        public int hashCode() {
            return 31 * hash(segment) + hash(data);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+segment+"; "+data+"]";
        }
    }
}
