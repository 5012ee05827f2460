/*
 * A small replacement for the netP5 library's address, which no package registry serves. It keeps
 * only the members that WarMachine and the oscP5 replacement call.
 */
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

	private final InetSocketAddress socketAddress;

	public NetAddress(String host, int port) {
		socketAddress = new InetSocketAddress(host, port);
	}

	public InetSocketAddress socketAddress() {
		return socketAddress;
	}
}
