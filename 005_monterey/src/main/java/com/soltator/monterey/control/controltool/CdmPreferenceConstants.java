package com.soltator.monterey.control.controltool;

/**
 * Keys of the control-client session preferences. They are the same strings as the matching system
 * properties in CloudsoftSystemProperties, so a session that reads its preferences from the system
 * properties (the default) and a launcher passing -D&lt;key&gt;=value agree.
 */
public class CdmPreferenceConstants {

    /** id of the control-plane extension to connect through */
    public static final String CONTROL_PLANE_EXTENSION = "com.soltator.monterey.controlplane";

    /** address of a remote management node's web API */
    public static final String REMOTE_CONTROL_PLANE_URL = "com.soltator.monterey.controlplane.url";

    /**
     * Credentials for the web API at REMOTE_CONTROL_PLANE_URL. Like the other keys, they can be
     * passed as system properties with -D.
     */
    public static final String REMOTE_CONTROL_PLANE_USERNAME = "com.soltator.monterey.controlplane.username";

    public static final String REMOTE_CONTROL_PLANE_PASSWORD = "com.soltator.monterey.controlplane.password";
}
