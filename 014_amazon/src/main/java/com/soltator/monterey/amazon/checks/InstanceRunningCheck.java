/*
 * Polling condition that succeeds once an EC2 instance reports the running state, keeps waiting
 * while it is pending, and aborts by throwing on any other state. Between failed polls,
 * PollingCheck calls refreshState, which describes the instance again by id and replaces the
 * snapshot the check holds.
 */
package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.Reservation;
import com.soltator.util.Loggers;

import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

public class InstanceRunningCheck extends AmazonInstanceCheck {
    private static final Logger LOG = Loggers.getLogger(InstanceRunningCheck.class);

    private final String desiredState = InstanceStateName.Running.toString();
    private final Collection<String> acceptableWaitingStates = Arrays.asList(InstanceStateName.Pending.toString());

    public InstanceRunningCheck(AmazonEC2 client, Instance instance) {
        super(client, instance);
    }

    /**
     * Reads only the held snapshot and makes no API call, so a new answer depends on refreshState
     * having run. For example, an instance that turns to terminated ends the wait at once instead
     * of after the full timeout.
     */
    public boolean poll() {
        String stateName = getInstance().getState().getName();

        LOG.fine("Instance "+getInstanceId()+" is in state '"+stateName+"'");
        if (desiredState.equals(stateName)) {
            return true;
        } else if (acceptableWaitingStates.contains(stateName)) {
            return false;
        } else {
            throw new IllegalStateException("Instance in invalid state: " + stateName);
        }
    }

    public void refreshState() {        
    	DescribeInstancesResult description = getClient().describeInstances(new DescribeInstancesRequest().withInstanceIds(getInstanceId()));
        setInstance(description.getReservations().get(0).getInstances().get(0));
    }

    public String getDescription() {
        return "Checks if Amazon instance ["+getInstanceId()+"] state is '"+desiredState+"'";
    }

}
