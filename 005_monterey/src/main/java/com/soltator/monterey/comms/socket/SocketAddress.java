/*
 * Network endpoint for socket messaging, holding an InetAddress and a port. In either two-argument
 * constructor a null address is replaced by NetworkUtil's preferred local IPv4 address. A host
 * name string is resolved through InetAddress.getByName, whose UnknownHostException is rethrown
 * unchecked. Equality prefers host names over raw IPs when both sides carry one, which is why
 * hashing uses the port alone.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.DirectAddress;
import com.soltator.util.NetworkUtil;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.StringConstructible;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class SocketAddress implements DirectAddress, StringConstructible {

    private static final long serialVersionUID = 3724313476637845322L;
    
    private final InetAddress ip; 
    private final int port;
    
    @SuppressWarnings("unused")
    private String hostname;

    public SocketAddress(@NonNull String address) {
        this(NetworkUtil.parseInetSocketAddress(address));
    }
    
    public SocketAddress(@NonNull InetSocketAddress address) {
        this(address.getAddress(), address.getPort());
    }
	
	public SocketAddress(@Nullable("to autodetect ip address of preferred network interface") InetAddress inetAddress, int localPort) {
	    ip = (inetAddress != null) ? inetAddress : NetworkUtil.findPreferredLocalIp4();
	    port = localPort;
	}

    public SocketAddress(@Nullable("to autodetect ip address of preferred network interface") String inetAddress, int localPort) {
        try {
            ip = (inetAddress != null) ? InetAddress.getByName(inetAddress) : NetworkUtil.findPreferredLocalIp4();
            port = localPort;
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @NonNull
    public InetSocketAddress getInetSocketAddress() {
        return new InetSocketAddress(ip, port);
    }
	
    public @Override @NonNull String toString() {
        return ip.toString()+":"+port;
    }

    public @Override boolean equals(Object other) {
        if (!(other instanceof SocketAddress)) return false;
        SocketAddress o = (SocketAddress) other;
        
        // toString for InetAddress is <hostname>/<address string>
        String ipstr = ip.toString();
        String oipstr = o.ip.toString();
        
        // indexOf('/') > 0 only holds when text precedes the slash, so an address without a host
        // name yields null here.
        String hostname = (ipstr.indexOf('/') > 0) ? ipstr.substring(0, ipstr.indexOf('/')) : null;
        String ohostname = (oipstr.indexOf('/') > 0) ? oipstr.substring(0, oipstr.indexOf('/')) : null;
        
        boolean ipsMatch = ((hostname != null) && (ohostname != null)) ? hostname.equals(ohostname) : ip.equals(o.ip);
        return (ipsMatch && (port == ((SocketAddress)other).port));
    }
    
    public @Override int hashCode() {
        final int prime = 31;
        int result = 17;
        // Only the port is hashed: equals compares hostnames when both sides have one and IPs
        // otherwise, so two equal addresses may differ in either, but never in the port.
        result = prime * result + port;
        return result;
    }

    /**
     * Returns the toString form as this address's text for StringConstructible.
     */
    public String getConstructionString() {
        return toString();
    }
}
