/*
 * Polling condition that succeeds once the held instance snapshot has a non-empty public DNS name.
 * refreshState replaces the snapshot through AwsUtils.findInstance, which throws unless exactly
 * one instance comes back, and runInstance then takes its result from this check's getEndState.
 */
package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;
import com.soltator.monterey.amazon.AwsUtils;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

public class PublicHostnameAvailableCheck extends AmazonInstanceCheck {
    private static final Logger LOG = Loggers.getLogger(PublicHostnameAvailableCheck.class);

    public PublicHostnameAvailableCheck(AmazonEC2 client, Instance instance) {
        super(client, instance);
    }

    public boolean poll() {
        String hostname = getInstance().getPublicDnsName();

        // A null name and an empty name both count as not yet assigned.
        if (hostname == null || hostname.length() == 0) {
            LOG.fine("Instance "+getInstanceId()+" has no public DNS name");
            return false;
        } else {
            LOG.fine("Instance "+getInstanceId()+" now has public DNS name "+hostname);
            return true;
        }
    }

    public void refreshState() {
        setInstance(AwsUtils.findInstance(getClient(), getInstanceId()));
    }

    public String getDescription() {
        return "Checks if amazon instance "+getInstanceId()+" has a valid hostname";
    }

}
