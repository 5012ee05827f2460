/*
 * A small replacement for the oscP5 library, which no package registry serves. It keeps only the
 * members that WarMachine calls and hands the OSC encoding, decoding and UDP work to javaosc.
 */
package oscP5;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializeException;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {

	private final Object parent;
	private final Method oscEvent;
	private final Map<NetAddress, OSCPortOut> senders = new HashMap<NetAddress, OSCPortOut>();

	/**
	 * Listens for OSC over UDP on port and hands every message received to the parent's public
	 * oscEvent(OscMessage), on the listener's own thread.
	 */
	public OscP5(Object parent, int port) {
		this.parent = parent;
		try {
			oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
			OSCPortIn in = new OSCPortIn(port);
			in.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"),
					event -> deliver(event.getMessage()));
			in.startListening();
		} catch (IOException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	private void deliver(OSCMessage message) {
		try {
			oscEvent.invoke(parent, new OscMessage(message.getAddress(), message.getArguments()));
		} catch (ReflectiveOperationException e) {
			// An exception thrown in oscEvent is printed and the listening goes on.
			e.printStackTrace();
		}
	}

	public void send(OscMessage message, NetAddress address) {
		try {
			OSCPortOut out = senders.get(address);
			if (out == null) {
				out = new OSCPortOut(address.socketAddress());
				senders.put(address, out);
			}
			out.send(new OSCMessage(message.addrPattern(), message.arguments));
		} catch (IOException | OSCSerializeException e) {
			e.printStackTrace();
		}
	}
}
