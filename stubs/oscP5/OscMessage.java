/*
 * A small replacement for the oscP5 library's message, which no package registry serves. It keeps
 * only the members that WarMachine calls.
 */
package oscP5;

import java.util.ArrayList;
import java.util.List;

public class OscMessage {

	private final String address;
	final List<Object> arguments;

	public OscMessage(String address) {
		this(address, new ArrayList<Object>());
	}

	OscMessage(String address, List<Object> arguments) {
		this.address = address;
		this.arguments = arguments;
	}

	public void add(int value) {
		arguments.add(value);
	}

	public void add(float value) {
		arguments.add(value);
	}

	public String addrPattern() {
		return address;
	}

	/** Numbers are the only arguments WarMachine reads; it takes floatValue() or intValue(). */
	public Number get(int index) {
		return (Number) arguments.get(index);
	}
}
