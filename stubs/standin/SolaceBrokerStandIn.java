package standin;

import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the Solace message router: an embedded ActiveMQ broker on 127.0.0.1 that the
 * stand-in of Solace's JMS client (com.solacesystems.jms) connects to. Messages are not kept
 * on disk.
 *
 * Usage: SolaceBrokerStandIn [port]   (default 55555, the Solace client's default port)
 */
public class SolaceBrokerStandIn {

    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("solace-standin-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Binds to loopback only, unlike a router that remote clients reach.
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 55555;
        start(port);
        System.out.println("Solace stand-in broker listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
