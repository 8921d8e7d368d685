/*
 * Runs a standalone node-down detector against the hostnames given as arguments, printing each
 * node-down event to standard output. It builds a BasicNode over socket communications and hands
 * that node's communications to the detector, which polls every 1000 ms and treats 60 seconds of
 * silence after a send as down.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;

import java.net.InetSocketAddress;

public class NodeDownDetectorMain {

	public static void main(String[] args) {
		BasicSocketCommunications comms = new BasicSocketCommunications();
		BasicNode node = new BasicNode(new PropertiesContext(), comms, true, new MessageProcessor[0]);
		NodeDownDetector.NodeDownListener listener = new NodeDownDetector.NodeDownListener() {
			@Override public void onNodeDown(NodeId node, String description) {
				System.out.println("Node down: node="+node+"; description="+description);
			}};
		NodeDownDetectorImpl.NodeDownDetectorConfig conf = new NodeDownDetectorImpl.NodeDownDetectorConfig(1000, 60*1000);
		NodeDownDetectorImpl detector = new NodeDownDetectorImpl(node.getCommunications(), listener, conf);
		
		// Each hostname becomes a tracked node; with no arguments the detector runs but tracks
		// nothing.
		for (String hostname : args) {
			detector.addNode(newNodeId(hostname));
		}
	}
	
	private static NodeId newNodeId(String hostname) {
		// Every node is addressed at port 43500 on the given host.
		return new BasicNodeId(new SocketAddress(new InetSocketAddress(hostname, 43500)));
	}
}
