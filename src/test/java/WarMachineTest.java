/*
 * Drives one running WarMachine sketch end to end. Class setup listens for OSC on port 8805 and
 * starts the sketch through main. It records the startup message, finds the sketch component among
 * the AWT frames, measures the frame rate and then stops the loop. Each test sends commands
 * straight into oscEvent, or once over UDP, steps frames with redraw and checks pixels from get()
 * and the reports queued by the listener. The sketch and the queue are static and shared, so
 * several tests draw extra frames at the end to let their explosions run out before the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import oscP5.OscMessage;

/**
 * Starts the sketch once through WarMachine.main, as a user does, and reads what it shows and sends
 * on 8805. Frames are stepped one at a time with noLoop() and redraw(), so each test sees whole frames.
 */
public class WarMachineTest {

	/**
	 * The listener thread fills this queue and the test thread reads it, so poll with a timeout
	 * can wait for a report to arrive.
	 */
	static final BlockingQueue<OSCMessage> reports = new LinkedBlockingQueue<OSCMessage>();
	static OSCMessage gameInitialized;
	/**
	 * This is read after two seconds of free running and before noLoop, so it reflects the
	 * sketch's own pacing.
	 */
	static float measuredFrameRate;
	static WarMachine sketch;

	@BeforeClass
	public static void startTheSketch() throws Exception {
		// The port is bound before main runs, so the GameInitialized message sent during startup
		// is not lost.
		OSCPortIn in = new OSCPortIn(8805);
		in.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"),
				event -> reports.add(event.getMessage()));
		in.startListening();
		WarMachine.main(new String[0]);
		// poll returns null after 20 seconds with nothing received, and the first test then fails
		// when it reads the address.
		gameInitialized = reports.poll(20, TimeUnit.SECONDS);
		// Each frame is cast to JFrame, and if more than one WarMachine is found, the last one is
		// kept.
		for (Frame frame : Frame.getFrames()) {
			for (Component component : ((JFrame) frame).getContentPane().getComponents()) {
				if (component instanceof WarMachine) {
					sketch = (WarMachine) component;
				}
			}
		}
		Thread.sleep(2000);
		measuredFrameRate = sketch.frameRate;
		sketch.noLoop();
		// Waits for any frame already in progress to finish, so later frameCount comparisons start
		// from a still sketch.
		Thread.sleep(200);
	}

	@Before
	public void emptyTheSky() throws Exception {
		// The kill only shows from the next frame, which is why one frame is drawn before the
		// reports are cleared.
		command("/WarMachine/KillAllMissiles", 0f);
		frame();
		// A fixed seed makes the random parts of the drawing repeat from run to run.
		sketch.randomSeed(7);
		// Lets that frame's UDP reports arrive first, so clear removes them and they do not leak
		// into the test.
		Thread.sleep(100);
		reports.clear();
	}

	/**
	 * Calls oscEvent on the test thread without UDP. An Integer is added as an int, and anything
	 * else is cast to Float, so a Double would throw ClassCastException.
	 */
	static void command(String address, Object... values) {
		OscMessage message = new OscMessage(address);
		for (Object value : values) {
			if (value instanceof Integer) {
				message.add((Integer) value);
			} else {
				message.add((Float) value);
			}
		}
		sketch.oscEvent(message);
	}

	/**
	 * A rise in frameCount marks the redraw as done. The five-second deadline turns a stalled draw
	 * thread into a failed assertion instead of a hang.
	 */
	static void frame() throws InterruptedException {
		int before = sketch.frameCount;
		sketch.redraw();
		long deadline = System.currentTimeMillis() + 5000;
		while (sketch.frameCount == before) {
			assertTrue("no frame was drawn", System.currentTimeMillis() < deadline);
			Thread.sleep(1);
		}
	}

	static void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/**
	 * get returns an ARGB int, which is compared with grey(level) or masked with 0xff to read the
	 * blue channel.
	 */
	static int pixel(int x, int y) {
		return sketch.get(x, y);
	}

	static int grey(int level) {
		return sketch.color(level);
	}

	/** The next report, which must be sent to this address. */
	static float report(String name) throws InterruptedException {
		// Waits up to two seconds, and the address must match the name exactly, in order.
		OSCMessage message = reports.poll(2, TimeUnit.SECONDS);
		assertNotNull("no report " + name, message);
		assertEquals("/WarMachine/" + name, message.getAddress());
		return (Float) message.getArguments().get(0);
	}

	/** Where the oldest missile is after the next frame, in pixels. */
	static float[] oldestAfterFrame() throws InterruptedException {
		frame();
		// Reports are fractions of the window, so 0.5 becomes 320 by 240. X must be read before Y
		// because that is the order they arrive.
		return new float[] { report("OldestMissileX") * 640, report("OldestMissileY") * 480 };
	}

	/** How many reports the next frame sends. */
	static int reportsOfOneFrame() throws InterruptedException {
		frame();
		// Gives the UDP reports of that frame 300 ms to arrive, and then counts them whatever
		// their address.
		Thread.sleep(300);
		int count = reports.size();
		reports.clear();
		return count;
	}

	@Test
	public void startOpensTheCityWindowAndAnnouncesIt() throws Exception {
		assertEquals("/WarMachine/GameInitialized", gameInitialized.getAddress());
		assertEquals(1, gameInitialized.getArguments().get(0));
		assertEquals(640, sketch.width);
		assertEquals(480, sketch.height);
		// Passes for any measured rate from 27 to 33.
		assertEquals(30, measuredFrameRate, 3);
		command("/WarMachine/SetCrosshairY", 0.2f);
		frame();
		assertEquals(grey(133), pixel(630, 20));
		// Each building spans 40 columns, for example 64 to 103, and ends at row 454, so one pixel
		// past any edge is sky grey 133.
		for (int x : new int[] { 64, 144, 224, 376, 456, 536 }) {
			assertEquals(grey(55), pixel(x, 440));
			assertEquals(grey(55), pixel(x + 39, 454));
			assertEquals(grey(133), pixel(x - 1, 454));
			assertEquals(grey(133), pixel(x + 40, 454));
			assertEquals(grey(133), pixel(x + 2, 455));
		}
	}

	@Test
	public void crosshairAtTheMiddleDrawsTheLinesAndTheRingThere() throws Exception {
		command("/WarMachine/SetCrosshairX", 0.5f);
		command("/WarMachine/SetCrosshairY", 0.5f);
		frame();
		for (int x : new int[] { 64, 144, 224, 376, 456, 536 }) {
			// halfway between the building's centre and (320, 240)
			int level = pixel((x + 20 + 320) / 2, (447 + 240) / 2) & 0xff;
			assertTrue("no line from the building at " + x, level > 200);
		}
		// Eight pixels from the centre lies on the ring, and twenty pixels away is sky again.
		assertNotEquals(grey(133), pixel(328, 240));
		assertEquals(grey(133), pixel(340, 240));
	}

	@Test
	public void addMissileOverUdpDropsALineFromTheTopEdge() throws Exception {
		// 8804 is the port the sketch itself listens on, so this goes through real UDP decoding.
		new OSCPortOut(new InetSocketAddress("127.0.0.1", 8804))
				.send(new OSCMessage("/WarMachine/AddMissile", List.of(1.0f)));
		Thread.sleep(300);
		float[] start = oldestAfterFrame(), later = start;
		// A y below one pixel means the missile began on the top edge.
		assertTrue(start[1] < 1);
		for (int i = 0; i < 10; i++) {
			later = oldestAfterFrame();
		}
		assertTrue(later[1] > start[1]);
	}

	@Test
	public void onlyAnExactOneForWarMachineAddsAMissile() throws Exception {
		command("/WarMachine/AddMissile", 0.5f);
		command("/Other/AddMissile", 1.0f);
		// No missile exists, so the frame sends no OldestMissile reports.
		assertEquals(0, reportsOfOneFrame());
	}

	@Test
	public void breathingTurnsAtItsBoundsInStepsOfOne() {
		// The missile is built on its own and is never added to the sketch's list.
		WarMachine.Missile missile = sketch.new Missile();
		float lowest = 5, highest = 1, previous = -1;
		for (int i = 0; i < 20; i++) {
			// time 0 is a multiple of every breathRate, so each update steps
			missile.update(0);
			missile.draw();
			// Reads the stroke weight that draw left in the sketch's graphics.
			float thickness = sketch.g.strokeWeight;
			assertTrue(thickness >= 1 && thickness < 5);
			if (i > 0) {
				assertTrue(Math.abs(thickness - previous) <= 1.0001f);
			}
			// The first eight steps are skipped so the thickness has had room to reach both
			// bounds.
			if (i >= 8) {
				lowest = Math.min(lowest, thickness);
				highest = Math.max(highest, thickness);
			}
			previous = thickness;
		}
		assertTrue(lowest <= 2 && highest >= 4);
	}

	@Test
	public void launchExplosionGrowsAtTheCrosshairForAboutEightyFrames() throws Exception {
		command("/WarMachine/SetCrosshairX", 0.9f);
		command("/WarMachine/SetCrosshairY", 0.2f);
		command("/WarMachine/LaunchExplosion", 0f);
		// The explosion is still drawn after 79 frames and gone after 81.
		frames(79);
		// the rectangle's fill, just below and right of (576, 96)
		assertEquals(grey(0), pixel(578, 98));
		frames(2);
		assertEquals(grey(133), pixel(578, 98));
	}

	@Test
	public void explodeAtCoordinateUsesItsColourAndMovesTheCrosshair() throws Exception {
		command("/WarMachine/ExplodeAtCoordinateWithColor", 0.9f, 0.2f, 77);
		frames(79);
		assertEquals(grey(77), pixel(578, 98));
		// halfway between the first building's centre and (576, 96)
		assertTrue((pixel((84 + 576) / 2, (447 + 96) / 2) & 0xff) > 200);
		frames(2);
	}

	@Test
	public void explosionRadiusIsTruncatedAndKeptByEarlierExplosions() throws Exception {
		command("/WarMachine/SetExplosionRadius", 0.5f);
		command("/WarMachine/ExplodeAtCoordinateWithColor", 0.9f, 0.2f, 0);
		// back to the default 40, which the explosion already launched does not take
		command("/WarMachine/SetExplosionRadius", 39.5f / 49);
		frames(49);
		assertNotEquals(grey(133), pixel(578, 98));
		frames(2);
		assertEquals(grey(133), pixel(578, 98));
	}

	@Test
	public void drawModeSwitchesToCirclesOnlyOnOneAndWraps() throws Exception {
		command("/WarMachine/ExplodeAtCoordinateWithColor", 0.9f, 0.2f, 0);
		frames(30);
		// up and left of the centre only a circle reaches
		assertEquals(grey(133), pixel(573, 93));
		// A value other than exactly 1.0 leaves the mode unchanged.
		command("/WarMachine/ChangeDrawMode", 0.5f);
		frame();
		assertEquals(grey(133), pixel(573, 93));
		command("/WarMachine/ChangeDrawMode", 1.0f);
		frame();
		assertNotEquals(grey(133), pixel(573, 93));
		// A second 1.0 wraps back to rectangles, and the fill point at (578, 98) is covered again.
		command("/WarMachine/ChangeDrawMode", 1.0f);
		frame();
		assertEquals(grey(133), pixel(573, 93));
		assertNotEquals(grey(133), pixel(578, 98));
		// Lets the explosion finish before the next test.
		frames(50);
	}

	@Test
	public void setColorOfAllMissilesTakesItsOneValue() throws Exception {
		command("/WarMachine/SetCrosshairY", 0.9f);
		command("/WarMachine/AddMissile", 1.0f);
		frames(5);
		command("/WarMachine/SetColorOfAllMissiles", 200);
		command("/WarMachine/AddMissile", 1.0f);
		frames(30);
		int lighter = 0, darker = 0;
		// Counts the upper 300 rows against sky grey 133.
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 640; x++) {
				int level = pixel(x, y) & 0xff;
				lighter += level > 133 ? 1 : 0;
				darker += level < 133 ? 1 : 0;
			}
		}
		// Resets the colour so later tests see the default.
		command("/WarMachine/SetColorOfAllMissiles", 0);
		// only the missiles' random grey tips may be darker than the sky
		assertTrue(lighter + " lighter, " + darker + " darker", lighter > 4 * darker);
	}

	@Test
	public void killAllMissilesEmptiesTheSkyFromTheNextFrame() throws Exception {
		command("/WarMachine/AddMissile", 1.0f);
		command("/WarMachine/AddMissile", 1.0f);
		// One frame reports only the oldest missile, as X and Y, so two missiles still give two
		// reports.
		assertEquals(2, reportsOfOneFrame());
		command("/WarMachine/KillAllMissiles", 0f);
		assertEquals(0, reportsOfOneFrame());
	}

	@Test
	public void missileInsideAnExplosionIsRemovedReportedAndFlashesTheSky() throws Exception {
		command("/WarMachine/AddMissile", 1.0f);
		float[] first = oldestAfterFrame(), second = oldestAfterFrame();
		// where the missile will be six frames on
		float aheadX = 7 * second[0] - 6 * first[0], aheadY = 7 * second[1] - 6 * first[1];
		command("/WarMachine/ExplodeAtCoordinateWithColor", aheadX / 640, aheadY / 480, 0);
		OSCMessage next = null;
		for (int i = 0; i < 12; i++) {
			frame();
			// The sky keeps its grey until the missile is hit.
			assertEquals(grey(133), pixel(635, 300));
			next = reports.poll(2, TimeUnit.SECONDS);
			// In the frame that destroys the missile, ExplodedMissileX comes where OldestMissileX
			// would, and otherwise the Y report is read and dropped.
			if (next.getAddress().endsWith("ExplodedMissileX")) {
				break;
			}
			report("OldestMissileY");
		}
		// Allows three pixels of error.
		assertEquals(aheadX / 640, (Float) next.getArguments().get(0), 3f / 640);
		assertEquals(aheadY / 480, report("ExplodedMissileY"), 3f / 480);
		assertEquals(1.0f, report("MissileExploded"), 0);
		frame();
		// The flash shows one frame after the reports.
		assertNotEquals(grey(133), pixel(635, 300));
		assertEquals(0, reportsOfOneFrame());
		assertEquals(grey(133), pixel(635, 300));
		// Lets the explosion run out.
		frames(80);
	}

	@Test
	public void oldestMissileIsReportedEveryFrame() throws Exception {
		command("/WarMachine/AddMissile", 1.0f);
		float[] first = oldestAfterFrame(), second = oldestAfterFrame();
		command("/WarMachine/AddMissile", 1.0f);
		float[] third = oldestAfterFrame();
		// The first missile stays the oldest, so its motion stays linear and the third point
		// extends the first two.
		assertEquals(2 * second[0] - first[0], third[0], 0.05);
		assertEquals(2 * second[1] - first[1], third[1], 0.05);
	}

	@Test
	public void atMostThreeHundredMissilesStayTheOldestGoingFirst() throws Exception {
		command("/WarMachine/AddMissile", 1.0f);
		// The list already holds the missile before any frame, so AddMissile adds at once.
		List<?> missiles = activeMissiles();
		Object first = missiles.get(0);
		for (int i = 0; i < 300; i++) {
			command("/WarMachine/AddMissile", 1.0f);
		}
		frame();
		missiles = activeMissiles();
		// 301 missiles were added, the list holds 300 and the first is gone.
		assertEquals(300, missiles.size());
		assertTrue(!missiles.contains(first));
	}

	static List<?> activeMissiles() throws ReflectiveOperationException {
		// warMachine is read without setAccessible, but rhizome and activeMissiles need it.
		Object engine = WarMachine.class.getDeclaredField("warMachine").get(sketch);
		Field rhizome = engine.getClass().getDeclaredField("rhizome");
		rhizome.setAccessible(true);
		Field missiles = rhizome.getType().getDeclaredField("activeMissiles");
		missiles.setAccessible(true);
		return (List<?>) missiles.get(rhizome.get(engine));
	}
}
