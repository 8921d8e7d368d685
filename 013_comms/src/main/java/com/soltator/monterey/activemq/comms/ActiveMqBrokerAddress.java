/*
 * Identifies an ActiveMQ broker by its connection URL plus an id, and round-trips through one
 * space-separated string: getConstructionString writes "url id" and the one-string constructor
 * parses it back. Equality and hashing cover both parts.
 */
package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.util.javalang.StringConstructible;

public class ActiveMqBrokerAddress implements BrokerAddress, StringConstructible {

    private static final long serialVersionUID = 9130457531485869294L;

    private final String url;
    private final String id;
    
    public ActiveMqBrokerAddress(String url, String id) {
        if (url==null || "".equals(url)) throw new IllegalArgumentException("URL portion of address must not be null or empty");
        this.url = url;
        this.id = id;
    }
    
    public ActiveMqBrokerAddress(String representation) {
        if (representation==null) throw new NullPointerException("Address representation must not be null");
        
        String[] fields = representation.split(" ");
        if ("".equals(fields[0])) throw new IllegalArgumentException("URL portion of address must not be empty");
        this.url = fields[0];
        // With no id given, the URL doubles as the id.
        this.id = (fields.length==1) ? url : fields[1];
    }
    
    public String getBrokerUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return url.hashCode() * 37 + id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ActiveMqBrokerAddress) && (url.equals(((ActiveMqBrokerAddress)other).url)) && (id.equals(((ActiveMqBrokerAddress)other).id));
    }
    
    @Override
    public String toString() {
        return url+" "+id;
    }
    
    public String getConstructionString() {
        return url+" "+id;
    }
}
