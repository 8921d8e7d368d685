/*
 * Declares the policy management operations offered to DMN clients on top of CdmPolicyManager,
 * together with the value types they use. A policy is created from one of several
 * PolicyConfiguration data holders and is then addressed by the PolicyId that create returns, for
 * updating its configuration, suspending, resuming or disposing it. AbstractPolicySummary gives
 * summaries value equality over their id, status, suspended and disposed flags.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.StringUtils;
import com.soltator.util.javalang.StringConstructible;

import java.util.List;

/** API for clients of the DMN to manage policies. */
public interface DmnPolicyManager extends CdmPolicyManager {

    /**
     * Marker type with no methods; create and updateConfiguration accept any implementation, and
     * each configuration class below is one.
     */
    public interface PolicyConfiguration {}

    /**
     * Wraps a non-null string. Equality, hash and both string forms all come from that string, so
     * two instances with the same text behave as the same key in hash-based collections.
     */
    final class PolicyId implements StringConstructible {

        private final String id;

        public static PolicyId newInstance() {
            // The id comes from StringUtils.makeRandomId(8), and this method does not check it
            // against existing ids.
            return new PolicyId(StringUtils.makeRandomId(8));
        }
        
        public PolicyId(String id) {
            if (id == null)
                throw new NullPointerException("ID must not be null");
            this.id = id;
        }

        /**
         * Returns the raw id, the same text the constructor accepts.
         */
        @Override
        public String getConstructionString() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof PolicyId) && ((PolicyId) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
    
    /**
     * Plain data holder with public mutable fields and no constructor logic; every field starts as
     * null until a caller sets it.
     */
    class NodePoolElasticityPolicyConfiguration implements PolicyConfiguration {

        public MontereyActiveLocation location;
        public String nameSuffix;
        public NodePoolElasticityParameters params;
        
    }
 
    /**
     * Unlike the Specific and NonFollowerSpecific variants, this configuration has no nodeType
     * field.
     */
    class WatermarkElasticityPolicyAllConfiguration implements PolicyConfiguration {

        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
        
    }
 
    class WatermarkElasticityPolicySpecificConfiguration implements PolicyConfiguration {

        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public NodeType nodeType;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
        
    }

    class InterGeographyPolicyConfiguration implements PolicyConfiguration {

        public InterGeographyLatencyPolicy.InterGeographyLatencyParameters params;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
        
    }

    class LowestCostGeographyPolicyConfiguration implements PolicyConfiguration {

        public InterGeographyCostPolicy.InterGeographyCostParameters params;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
        
    }

    /**
     * Has exactly the same fields as WatermarkElasticityPolicySpecificConfiguration; only the
     * class itself differs.
     */
    class WatermarkElasticityPolicyNonFollowerSpecificConfiguration implements PolicyConfiguration {

        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public NodeType nodeType;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
        
    }

    /**
     * Two summaries are equal only when id, status and both flags match, while the hash uses the
     * id alone, so equal summaries still hash alike. getId and getStatus must not return null,
     * because equals and hashCode call methods on their results.
     */
    public static abstract class AbstractPolicySummary implements PolicySummary {

        @Override
        public boolean equals(Object other) {
            if (other instanceof PolicySummary) {
                return ((PolicySummary) other).getId().equals(getId()) &&
                        ((PolicySummary) other).getStatus().equals(getStatus()) &&
                        ((PolicySummary) other).isSuspended() == isSuspended() &&
                        ((PolicySummary) other).isDisposed() == isDisposed();
            }
            return false;
        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }
    }

    List<PolicySummary> getExtantPolicies();

    /**
     * Returns the id that updateConfiguration, dispose, suspend and resume take.
     */
    PolicyId create(PolicyConfiguration configuration);
    
    void updateConfiguration(PolicyId id, PolicyConfiguration configuration);

    void dispose(PolicyId id);

    void suspend(PolicyId id);

    void resume(PolicyId id);

    void disposeAll();

    /** List of all the policies available to be used. */
    List<UserPolicyDescriptor> getAvailableUserPolicies();
	
}
