/*
 * Holds the path strings and request parameter names for the control plane's web endpoints, plus
 * the web authentication settings. Every path is built by string concatenation from ROOT, either
 * directly for command groups such as deployment, provisioning, controller, bot, external client,
 * internal and policy operations, or through STATUS_ROOT for the status queries. Each nested class
 * groups one endpoint family: its URL constants and the ARG_ names of its parameters. HTTP_AUTH
 * gathers default user names, roles, realm and method, and BUNDLE_MANAGER adds two helpers that
 * build a bundle fetch URL and read the bundle id back out of one.
 */
package com.soltator.monterey.network.control.plane.web.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.web.AuthenticationMethod;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Constants, such as status URIs, to provide an easy way to access the control plane from web.
 */
@StagingApi
public final class ControlPlaneWebConstants {

    /**
     * Base of every path below. The strings here are compile-time constants, so Java inlines their
     * values into any class that uses them, and a change here only reaches those classes once they
     * are recompiled.
     */
    public static final String ROOT = "/root";
	/**
	 * Prefix for the status endpoints, giving "/root/status"; ERRORS, NODES and the other status
	 * groups append their own segment to it.
	 */
	public static final String STATUS_ROOT = ROOT+"/status";

    
    /**
     * Deployment operation paths under "/root/deployment"; for example, GET_DESCRIPTOR_URL
     * resolves to "/root/deployment/getDescriptor".
     */
    public static final class DEPLOYMENT {
        public static final String DEPLOYMENT_ROOT = ROOT+"/deployment";
        public static final String GET_DESCRIPTOR_URL = DEPLOYMENT_ROOT+"/getDescriptor";
        public static final String DEPLOY_APPLICATION_URL = DEPLOYMENT_ROOT+"/deployApplication";
        public static final String DEPLOY_APPLICATION_AND_BUNDLES_URL = DEPLOYMENT_ROOT+"/deployApplicationAndBundles";
        public static final String UNDEPLOY_APPLICATION_URL = DEPLOYMENT_ROOT+"/undeployApplication";
        public static final String IS_UNDEPLOYABLE_URL = DEPLOYMENT_ROOT+"/isUndeployable";
        public static final String IS_DEPLOYABLE_URL = DEPLOYMENT_ROOT+"/isDeployable";
        public static final String GET_REASON_CANNOT_UNDEPLOY_URL = DEPLOYMENT_ROOT+"/getReasonCannotUndeploy";
        public static final String GET_REASON_CANNOT_DEPLOY_URL = DEPLOYMENT_ROOT+"/getReasonCannotDeploy";
        
        /**
         * Parameter names for the deployment requests. Nothing in these constants ties a given ARG
         * to a given URL, so the handler and the caller have to agree on which ones are sent.
         */
        public static final String ARG_DESCRIPTOR = "descriptor";
        public static final String ARG_BUNDLES = "bundles";
        
        public static final String DEPLOY_CLOUD_ENVIRONMENT_URL = DEPLOYMENT_ROOT+"/deployCloudEnvironment";
        public static final String ARG_CLOUD_ENVIRONMENT = "cloudEnvironment";
    }
    
	/**
	 * Error status endpoint at "/root/status/errors", with the names of its query parameters.
	 */
	public static final class ERRORS {
        public static final String URL = STATUS_ROOT+"/errors";
        
        /**
         * SINCE and MOST_RECENT use the same strings as the matching fields in NODE_QUEUE_EVENTS,
         * but they are separate fields.
         */
        public static final String SINCE = "since";

        public static final String MOST_RECENT = "mostRecent";
        
        public static final String SEVERITY = "severity";
    }

	public static final class NODE_QUEUE_EVENTS {
		public static final String URL = STATUS_ROOT+"/nodeQueueEvents";
		
		public static final String SINCE = "since";

        public static final String MOST_RECENT = "mostRecent";
    }

	public static final class SEGMENT_SUMMARY {
		/**
		 * Segment paths nest one level deeper than the other status groups, giving
		 * "/root/status/segments/summary".
		 */
		public static final String URL = STATUS_ROOT+"/segments/summary";
		
		public static final String ARG_SEGMENT = "segment";
	}

	public static final class SEGMENT_ALLOCATION {
		public static final String URL = STATUS_ROOT+"/segments/allocation";
		
		public static final String ARG_SEGMENT = "segment";
		public static final String ARG_NODE = "node";
	}

	public static final class TOPOLOGY {
		public static final String URL = STATUS_ROOT+"/topology";
	}

	public static final class NODES {
		public static final String URL = STATUS_ROOT+"/nodes";
		
		public static final String ARG_TYPE = "type";
        public static final String ARG_NODE = "node";
    }

	public static final class RESILIENCE {
		/**
		 * These two URLs sit directly under the status root rather than under a group path:
		 * "/root/status/backups" and "/root/status/lppMasters". Both share the single ARG_NODE
		 * name.
		 */
		public static final String BACKUPS_URL = STATUS_ROOT+"/backups";
		public static final String LPP_MASTERS_URL = STATUS_ROOT+"/lppMasters";
		
		public static final String ARG_NODE = "node";
	}

	public static final class NODE_SUMMARIES {
		/**
		 * Nested below NODES.URL, so "/root/status/nodes/summary" begins with the same text as
		 * "/root/status/nodes".
		 */
		public static final String URL = STATUS_ROOT+"/nodes/summary";
		
		public static final String ARG_NODE = "node";
    }

	public static final class USERS {
		public static final String URL = STATUS_ROOT+"/users";
    }

	public static final class LOCATIONS {
        public static final String URL = STATUS_ROOT+"/locations";
    }

    public static final class ACTIVIY_MODEL {
        /**
         * This group path is private, so only the two derived URLs are visible outside:
         * "/root/status/activityModel/machineLoad" and "/root/status/activityModel/workrate".
         */
        private static final String URL = STATUS_ROOT+"/activityModel";
        public static final String MACHINE_LOAD_URL = URL+"/machineLoad";
        public static final String NODE_WORKRATE_URL = URL+"/workrate";

        public static final String ARG_NODE = "node";
        public static final String ARG_NODES = "nodes";
    }

	public static final class PROVISIONER {
		/**
		 * Provisioner paths; for example, CREATE_NODES_URL is "/root/provisioner/createNodes".
		 */
		public static final String PROVIONER_ROOT = ROOT+"/provisioner";
        public static final String CREATE_NODES_URL = PROVIONER_ROOT+"/createNodes";

		public static final String ARG_NUM_NODES = "numNodes";
		public static final String ARG_ACCOUNT = "account";
        public static final String ARG_LOCATION = "location";
        public static final String ARG_PROPERTIES = "properties";
    }

	public static final class SENDER {
		public static final String SENDER_ROOT = ROOT+"/sender";
        public static final String SEND_URL = SENDER_ROOT+"/send";
        
        public static final String ARG_MESSAGE = "message";
        public static final String ARG_NODE = "node";
    }

	public static final class PLUMBER {
		/**
		 * The path segment is "controller", not the class name, so ROLLOUT_NODE_URL, for example,
		 * is "/root/controller/rollout".
		 */
		public static final String PLUMBING_ROOT = ROOT+"/controller";
		public static final String SET_WORKRATE_REPORTING_URL = PLUMBING_ROOT+"/setWorkrateReporting";
        public static final String ROLLOUT_NODE_URL = PLUMBING_ROOT+"/rollout";
        public static final String MIGRATE_SEGMENT_URL = PLUMBING_ROOT+"/migrateSegment";
        public static final String SWITCHOVER_ROUTER_URL = PLUMBING_ROOT+"/switchoverRouter";
        public static final String OFFLOAD_NODE_URL = PLUMBING_ROOT+"/offload";
        public static final String REVERT_NODE_URL = PLUMBING_ROOT+"/revert";
        public static final String RELEASE_NODE_URL = PLUMBING_ROOT+"/release";
        public static final String ADD_SEGMENTS_URL = PLUMBING_ROOT+"/addSegments";
        public static final String QUERY_TASK_URL = PLUMBING_ROOT+"/queryTask";
       
        public static final String ARG_ROUTER = "router";
        public static final String ARG_NODE = "node";
        public static final String ARG_NODES = "nodes";
        public static final String ARG_PERIOD = "period";
        public static final String ARG_SEGMENT = "segment";
        public static final String ARG_SEGMENTS = "segments";
        public static final String ARG_DESCRIPTOR = "descriptor";
        public static final String ARG_TYPE = "type";
        public static final String ARG_LOCATION = "location";
        public static final String ARG_ACCOUNT = "account";
		public static final String ARG_COUNT = "count";
		public static final String ARG_ID = "id";
    }

	public static final class PLUMBER_BOT {
		/**
		 * Bot controller paths under "/root/botController"; for example, SET_TIME_URL is
		 * "/root/botController/setTime".
		 */
		public static final String PLUMBING_BOT_ROOT = ROOT+"/botController";
        public static final String SEND_MANAGEMENT_MESSAGE_URL = PLUMBING_BOT_ROOT+"/sendManagementMessage";
        public static final String ROLLOUT_BOTS_URL = PLUMBING_BOT_ROOT+"/rolloutBots";
        public static final String CONFIGURE_BOTS_URL = PLUMBING_BOT_ROOT+"/configureBots";
        public static final String CONFIGURE_ALL_BOTS_URL = PLUMBING_BOT_ROOT+"/configureAllBots";
        public static final String STOP_CLIENT_ACTIITY_URL = PLUMBING_BOT_ROOT+"/stopClientActivity";
        public static final String SET_TIME_URL = PLUMBING_BOT_ROOT+"/setTime";
        public static final String GET_TIME_URL = PLUMBING_BOT_ROOT+"/getTime";

        /**
         * These fifteen names have the same values, in the same order, as the first fifteen in
         * PLUMBER_INTERNAL. They are declared separately, so editing one set leaves the other
         * unchanged.
         */
        public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
		public static final String ARG_PAYLOAD = "payload";
		public static final String ARG_DESCRIPTION = "desription";
		public static final String ARG_TIMEOUT = "timeout";
		public static final String ARG_CONFIG = "config";
		public static final String ARG_PERIOD = "period";
		public static final String ARG_SEGMENTS = "segments";
		public static final String ARG_SEGMENT = "segment";
        public static final String ARG_OLD_NODE = "oldNode";
        public static final String ARG_NEW_NODE = "newNode";
        public static final String ARG_TRANSITION_UID = "transitionUid";
		public static final String ARG_NOW = "now";
		public static final String ARG_CLASSLOADER = "classloader";
        public static final String ARG_CLOCK = "clock";
    }

	public static final class PLUMBER_EXTERNAL_CLIENT {
		/**
		 * External client registration paths under "/root/externalClient". The satellite variant
		 * is a separate endpoint rather than a parameter of the plain one.
		 */
		public static final String CLIENT_ROOT = ROOT+"/externalClient";
		public static final String REGISTER_EXTERNAL_LPP_URL = CLIENT_ROOT+"/registerExternalLpp";
		public static final String REGISTER_EXTERNAL_SATELLITE_LPP_URL = CLIENT_ROOT+"/registerExternalSatelliteLpp";
		public static final String UNREGISTER_EXTERNAL_LPP_URL = CLIENT_ROOT+"/unregisterExternalLpp";
		
		public static final String ARG_NODE = "node";
		public static final String ARG_LOCATION = "location";

        public static final String ARG_CREATION_UID = "creationUid";
	}

	public static final class PLUMBER_INTERNAL {
		/**
		 * Same field name as PLUMBER.PLUMBING_ROOT but a different value,
		 * "/root/internalController", so it has to be referenced through its enclosing class to
		 * get the intended path.
		 */
		public static final String PLUMBING_ROOT = ROOT+"/internalController";
		public static final String ROLLOUT_NODES_URL = PLUMBING_ROOT+"/rolloutNodes";
		public static final String KILL_NODES_URL = PLUMBING_ROOT+"/killNodes";
		public static final String SHUTDOWN_ALL_NODES_URL = PLUMBING_ROOT+"/shutdownAllNodes";
		public static final String SET_SEGMENT_LOCATIION_CONSTRAINT_URL = PLUMBING_ROOT+"/setSegmentLocationConstraint";
        /**
         * The path segment is "controlNode", giving "/root/internalController/controlNode".
         */
        public static final String GET_CONTROL_NODE_ID_URL = PLUMBING_ROOT+"/controlNode";
        public static final String WAIT_FOR_ALL_TRANSITIONS_COMPLETE_URL = PLUMBING_ROOT+"/waitForAllTransitionsComplete";
		public static final String DUMP_DIAGNOSTICS_URL = PLUMBING_ROOT+"/dumpDiagnostics";

		public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
		public static final String ARG_PAYLOAD = "payload";
		public static final String ARG_DESCRIPTION = "desription";
		public static final String ARG_TIMEOUT = "timeout";
		public static final String ARG_CONFIG = "config";
		public static final String ARG_PERIOD = "period";
		public static final String ARG_SEGMENTS = "segments";
		public static final String ARG_SEGMENT = "segment";
        public static final String ARG_OLD_NODE = "oldNode";
        public static final String ARG_NEW_NODE = "newNode";
        public static final String ARG_TRANSITION_UID = "transitionUid";
		public static final String ARG_NOW = "now";
		public static final String ARG_CLASSLOADER = "classloader";
        public static final String ARG_CLOCK = "clock";
		public static final String ARG_GRACEFULLY = "gracefully";
		public static final String ARG_CONSTRAINT = "constraint";
		public static final String ARG_CONSTRAINTS = "constraints";
		public static final String ARG_LOCATION = "location";
        public static final String ARG_CREATION_UID = "creationUid";
	}

	public static final class POLICY_MANAGER {
        /**
         * Policy manager paths under "/root/policy"; CREATE_URL maps to the "instantiate" segment.
         */
        public static final String POLICY_ROOT = ROOT+"/policy";

        public static final String GET_EXTANT_POLICIES_URL = POLICY_ROOT+"/extantPolicies";
        public static final String GET_AVAILABLE_POLICIES_URL = POLICY_ROOT+"/availablePolicies";
		public static final String CREATE_URL = POLICY_ROOT+"/instantiate";
		public static final String DISPOSE_URL = POLICY_ROOT+"/dispose";
        public static final String SUSPEND_URL = POLICY_ROOT+"/suspend";
        public static final String RESUME_URL = POLICY_ROOT+"/resume";
        public static final String UPDATE_CONFIGURATION_URL = POLICY_ROOT+"/updateConfiguration";

        /**
         * The parameter that carries a policy id is literally "id", the same name BUNDLE_MANAGER
         * uses for bundle ids.
         */
        public static final String ARG_POLICY_ID = "id";
		public static final String ARG_CONFIG = "config";
    }

    /**
     * Default guest and admin user names, the three role names, the realm string and the
     * authentication method used by the web API.
     */
    public static final class HTTP_AUTH {
		public static final String DEFAULT_GUEST_USERNAME = "guest";
		public static final String DEFAULT_ADMIN_USERNAME = "admin";
		public static final String ADMIN_ROLE = "admin";
		public static final String CLIENT_ROLE = "client";
		public static final String INTERNAL_ROLE = "internal";
		public static final String DEFAULT_PASSWORD = "password";
		public static final String REALM = "monterey-management";
		/**
		 * An enum reference is not a compile-time constant, so unlike the strings above this value
		 * is read from this class at run time.
		 */
		public static final AuthenticationMethod METHOD = AuthenticationMethod.DIGEST;
	}
	
	public static final class BUNDLE_MANAGER {
        public static final String BUNDLE_ROOT = ROOT+"/bundles";
		public static final String GET_BUNDLES_URL = BUNDLE_ROOT+"/fetch";
		public static final String ARG_BUNDLE_ID = "id";
		
		/**
		 * Appends the fetch path and the id query to the base URL's string form. For example, a
		 * base ending in ":8080" with id "b1" gives "...:8080/root/bundles/fetch?id=b1", and any
		 * path already in the base comes before "/root".
		 */
		public static URL appendUrlForBundle(URL baseUrl, String bundleId) throws MalformedURLException {
			return new URL(baseUrl.toString()+GET_BUNDLES_URL+"?"+ARG_BUNDLE_ID+"="+bundleId);
	    }
	    
        public static String getBundleIdFromUrl(URL bundleUrl) {
            // getQuery returns null when the URL has no query part, which leads straight to a null
            // result.
            String queryString = bundleUrl.getQuery();
            if (queryString == null) {
                return null;
            }
            // Scans the "name=value" pairs split on "&" and returns the value of the first pair
            // named "id", or null if none matches. For example, with "a=1&id=b1" the first pair is
            // skipped and "b1" is returned.
            for (String query : queryString.split("&")) {
                String[] queryParts = query.split("=");
                if (queryParts[0].equals(ARG_BUNDLE_ID)) {
                    return queryParts[1];
                }
            }
            return null;
        }
    }

    public static final class PING_MANAGER {
        public static final String PING_ROOT = ROOT+"/ping";
        public static final String PING_URL = PING_ROOT+"";
    }
}
