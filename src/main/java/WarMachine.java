/*
 * A Processing sketch that draws missiles falling from the top of a 640x480 window toward two rows
 * of buildings. It listens for OSC messages on port 8804 that move a crosshair, add or clear
 * missiles, set explosion size and color, and trigger explosions. It reports exploded and oldest
 * missile positions, scaled to 0..1, to port 8805 on the local machine. Each frame, explosions
 * register collision circles with the Rhizome, which then moves and draws missiles, removes any
 * inside a circle and reports them through Broadcaster. The sky turns a random color after a frame
 * in which something exploded. The missile and explosion lists are locked because calls from
 * oscEvent can arrive while a frame is being updated.
 */
import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PVector;

public class WarMachine extends PApplet {

	/**
	 * Window size, the target range for crosshair OSC values, and the source range when missile
	 * coordinates are scaled back to 0..1.
	 */
	int RES_WIDTH = 640;
	int RES_HEIGHT = 480;
	
	/**
	 * Incoming OSC values are read as 0..1, and HIGH_OSC doubles as a trigger: AddMissile and
	 * ChangeDrawMode act only on exactly 1.0.
	 */
	static final float HIGH_OSC = 1.0f;
	static final float LOW_OSC = 0.0f;
	static final float midOSC = 0.5f;
	
	OscP5 oscP5;
	NetAddress myRemoteLocation;
	int incomingPort = 8804;
	int outgoingPort = 8805;

	Engine warMachine;
	
	String name = "WarMachine";
	
	public void setup() {		
		frameRate(30);
		
		size(RES_WIDTH, RES_HEIGHT);
		smooth();
		
		// Runs after size() so that the Engine, whose City is laid out from width and height, sees
		// the real window size.
		initialize();
	}

	public void initialize() {
		oscP5 = new OscP5(this, incomingPort);
		myRemoteLocation = new NetAddress("127.0.0.1", outgoingPort);
		
		warMachine = new Engine();

		// Announces startup by sending /WarMachine/GameInitialized with the int 1.
		OscMessage myMessage = new OscMessage("/"+ name +"/GameInitialized");
		myMessage.add(1);
		oscP5.send(myMessage, myRemoteLocation);
		
	}

	public void draw() {
		// The sky color is read before this frame's update, so a color chosen after an explosion
		// on frame n fills the background on frame n+1.
		background(warMachine.getSkyColor());
		
		// frameCount serves as time; breathing and explosion growth act only on frames where time
		// is a multiple of their rate.
		warMachine.updateAndDraw(frameCount);
		
	}

	/*
	 * A Rhizome which is composed of many missiles 
	 */

	class Rhizome {
		private static final int NUMBER_OF_MISSILES_AT_LAUNCH = 0;
		/**
		 * When the cap is exceeded, the oldest missiles (lowest indices) are trimmed at the end of
		 * each update.
		 */
		private static final int MAX_NUMBER_OF_MISSILES = 300;

		/**
		 * New missiles are appended, so index 0 is always the oldest survivor.
		 */
		private ArrayList<Missile> activeMissiles;

		// need to keep track of the places missiles
		// should get destroyed
		
		private class Circle{
			float x, y, radius;
			Circle(float x, float y, float radius){
				this.x = x;
				this.y = y;
				this.radius = radius;
			}
		}
		
		/**
		 * Filled by Engine from live explosions just before each updateAndDraw, and cleared at the
		 * end of it, so each zone applies to one frame only.
		 */
		private ArrayList<Circle> collisionZones;
		private volatile boolean shouldResetTheRhizome = false;

		private Broadcaster broadcaster;	// received onto constructor
		private int rhizomeColor;

		Rhizome(Broadcaster broadcaster) {
			rhizomeColor = color(0);
			
			this.broadcaster = broadcaster;

			activeMissiles = new ArrayList<Missile>();
			for (int i = 0; i < NUMBER_OF_MISSILES_AT_LAUNCH; i++) {
				addMissile();
			}

			collisionZones = new ArrayList<Circle>();
			}

		/**
		 * Returns true if at least one missile hit a collision zone during this pass.
		 */
		public synchronized boolean updateAndDraw(float time) {
			boolean somethingExplodedLastPass = false;
			// killTheRhizome() only sets a flag, so the swap happens on the drawing thread. This and
			// addMissile() hold the Rhizome's lock, so no missile is added to a list being dropped.
			if (shouldResetTheRhizome) {
				// needs to reset it
				activeMissiles = new ArrayList<Missile>();
				shouldResetTheRhizome = false;
			}
			synchronized (activeMissiles) {
				// Iterating backwards lets remove(i) run without skipping the missiles not yet
				// checked.
				for (int i = activeMissiles.size() - 1; i >= 0; i--) {
					Missile m = activeMissiles.get(i);
					m.update(time);
					m.setColor(rhizomeColor);
					m.draw();

					for (Circle c : collisionZones) {
						// check to see if they've collided
						float distBetween = dist(m.getX(), m.getY(), c.x, c.y);
						// The test is strict, so a zone of radius 0 (a brand-new explosion) never
						// hits anything.
						if (distBetween < c.radius) {
							broadcaster.aMissileExplodedAt(m.getX(), m.getY());
							activeMissiles.remove(i);
							somethingExplodedLastPass = true;
							// The missile is already gone, so no further zones are tested against
							// it.
							break;
						}
					}
				}
				collisionZones.clear();

				if (!activeMissiles.isEmpty()) {
					broadcaster.sendOldestMissileCoordinates(
							activeMissiles.get(0).getX(), activeMissiles.get(0)
									.getY());
				}

				// trim the number of active missiles to MAX_NUMBER_OF_MISSILES
				for (int i = activeMissiles.size() - MAX_NUMBER_OF_MISSILES - 1; i >= 0; i--) {
					activeMissiles.remove(i);
				}
			}
			
			

			return somethingExplodedLastPass;
		}

		/**
		 * Only raises the flag; the list is replaced at the start of the next updateAndDraw.
		 */
		public void killTheRhizome() {
			shouldResetTheRhizome = true;
		}
		
		public synchronized void addMissile() {
			synchronized (activeMissiles) {
				activeMissiles.add(new Missile());
			}
		}

		/**
		 * Called from Engine's frame update right before this Rhizome's updateAndDraw, so the zone
		 * is tested in the same frame.
		 */
		public void destroyMissiles(float radius, float x, float y) {
			collisionZones.add(new Circle(x, y, radius));
		}

		/**
		 * The color is pushed to every missile during the next update.
		 */
		public void setColor(int rhizomeColor) {
			this.rhizomeColor = rhizomeColor;
			
		}
	}

	/*
	 * Missile is a simple class that creates falling lines 
	 * The missiles are responsible for breathing (expanding and contracting
	 * in thickness) 
	 */

	class Missile {

		/**
		 * The origin stays fixed at the spawn point, so the line drawn from origin to location
		 * forms a growing trail.
		 */
		private PVector origin;
		private PVector location; // current location
		private PVector velocity; // velocity

		private int strokeColor;
		private float strokeThickness = 1.0f;
		private boolean strokeIsExpanding = true;
		private int breathRate = 1;

		Missile() {
			// missiles get drawn by drawing a line
			// from origin to location
			float randomX = random(0, RES_WIDTH);
			origin = new PVector(randomX, 0f);
			location = new PVector(randomX, 0f);

			// dy lies in 0..1, so missiles never rise; dx lets them drift up to one pixel sideways
			// per frame.
			velocity = new PVector(random(-1f, 1f), random(0f, 1f));
			strokeColor = color(0);
			strokeThickness = random(1, 5);
			// random's upper bound is exclusive, so the truncated rate is an int from 1 to 9.
			breathRate = (int) random(1, 10);
		}

		public void update(float time) {
			// adds velocity to location
			location.add(velocity);

			// Missiles breathe
			if (time % breathRate == 0) {
				if (strokeIsExpanding) {
					if (strokeThickness < 4) {
						strokeThickness += 1;
					} else {
						strokeIsExpanding = false;
						strokeThickness -= 1;
					}
				} else {
					if (strokeThickness > 2) {
						strokeThickness -= 1;
					} else {
						strokeIsExpanding = true;
					}
				}
			}

		}

		public void draw() {

			strokeWeight(strokeThickness);
			stroke(strokeColor);

			// draws a line from origin to location

			line(origin.x, origin.y, location.x, location.y);

			// then draws points at current location
			stroke(random(0, 255));
			point(location.x, location.y);

		}

		public float getX() {
			return location.x;
		}

		public float getY() {
			return location.y;
		}

		public void setColor(int strokeColor) {
			this.strokeColor = strokeColor;

		}
	}

	class Explosion {
		/*
		 * An explosion is a visual representation of several expanding
		 * geometries.
		 */


		private float x, y;
		private float radius;
		private float maxRadius;

		private int growthRate = 2;

		private int explosionColor;

		private int explosionDrawMode;

		/**
		 * nextDrawMode only cycles between RECTANGLES and CIRCLES.
		 */
		public static final int RECTANGLES = 0;
		public static final int CIRCLES = 1;
		public static final int LETTERS = 2;
		public static final int GROWINGLETTERS = 3;

		Explosion(float x, float y, int maxRadius) {
			explosionColor = color(0);

			this.x = x;
			this.y = y;
			this.maxRadius = maxRadius;
			this.radius = 0;
		}

		public void update(float time) {
			// Example: with growthRate 2 and maxRadius 40, the radius grows on even frames and
			// reaches 40 after about 80 frames, when Engine removes it.
			if ((time % growthRate == 0) && radius <= maxRadius) {
				radius++;
			}
		}

		public void draw(int drawMode) {

			switch (drawMode) {

			case RECTANGLES:
				stroke(random(255));
				strokeWeight(random(3));
				fill(explosionColor);
				// The rectangle is redrawn each frame at a random 20%-100% of the radius on each
				// side, starting from x,y as its corner.
				rect(x, y, random(.2f, 1) * radius, random(.2f, 1) * radius);
				break;

			case CIRCLES:
				fill(random(0, 255), random(0, 255), random(0, 255));
				// The radius value is used as the ellipse's width and height.
				ellipse(x, y, radius, radius);
				break;

			case LETTERS:
				break;

			case GROWINGLETTERS:
				break;
			}

		}

		/**
		 * maxRadius is at least 1 when set over OSC, so each explosion finishes after a finite
		 * number of growth steps.
		 */
		public boolean isFinishedExploding() {
			if (radius >= maxRadius) {
				return true;
			} else {
				return false;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getRadius() {
			return radius;
		}

		public void setColor(int color){
			explosionColor = color;
		}
	
	}

	class City {
		private float crossHairX, crossHairY;
		private float crossHairRadius;

		private ArrayList<Building> buildings;

		/**
		 * Example at 640x480: buildings are 40x15 at y=440. The left ones sit at x=64, 144 and
		 * 224, and the mirrored right ones at 536, 456 and 376. An odd count loses one building to
		 * integer division.
		 */
		City(float width, float height, int NUMBER_OF_BUILDINGS_IN_THE_CITY) {
			buildings = new ArrayList<Building>();

			float buildingWidth = width / 16;
			float buildingHeight = height / 32;
			float buildingYCoordinate = height - (height / 12);
			int buildingColor = color(55);
			float locationOffset = width / 10;

			for (int i = 0; i < NUMBER_OF_BUILDINGS_IN_THE_CITY / 2; i++) {

				Building b = new Building(i * width / 8 + locationOffset,
						buildingYCoordinate, buildingWidth, buildingHeight,
						buildingColor);

				buildings.add(b);
			}
			for (int i = 0; i < NUMBER_OF_BUILDINGS_IN_THE_CITY / 2; i++) {

				Building b = new Building(width - (i * width / 8)
						- locationOffset - width / 16, buildingYCoordinate,
						buildingWidth, buildingHeight, buildingColor);

				buildings.add(b);
			}

			// set the radius of the cross hair to something
			// givin the size of the resolution
			crossHairRadius = width / 40;
		}

		public void draw() {
			// draw some buildings
			for (int i = 0; i < buildings.size(); i++) {
				Building b = buildings.get(i);

				// draws a line between the cross hair
				// and each of the buildings

				strokeWeight(2);
				stroke(255);
				// Each building is joined to the crosshair by a white line from the building's
				// center.
				line(b.x + (b.width / 2), b.y + (b.height / 2), crossHairX,
						crossHairY);

				
				b.draw();
			}

			// draw the crosshair
			stroke(random(0, 255));
			point(crossHairX, crossHairY);
			// Zero alpha leaves the crosshair circle as an outline only.
			fill(255f, 0f, 0f, 0f);
			strokeWeight(2);
			ellipse(crossHairX, crossHairY, crossHairRadius, crossHairRadius);
		}

		public void setCrossHairX(float crossHairX) {
			this.crossHairX = crossHairX;
		}

		public void setCrossHairY(float crossHairY) {
			this.crossHairY = crossHairY;
		}

		public float getCrossHairX() {
			return crossHairX;
		}

		public float getCrossHairY() {
			return crossHairY;
		}

		private class Building {
			float x, y, width, height;
			int buildingColor;

			Building(float x, float y, float width, float height,
					int buildingColor) {
				this.x = x;
				this.y = y;
				this.width = width;
				this.height = height;
				this.buildingColor = buildingColor;
			}

			public void draw() {
				noStroke();
				fill(buildingColor);
				rect(x, y, width, height);
			}
		}

	}

	/*
	 * Engine is the centeral of the Engine class which is responisible for
	 * instantiating all the necessary components
	 * so it doesn't all have to happen in a large Main()
	 */
	class Engine {

		private City city;
		static final int NUMBER_OF_BUILDINGS_IN_THE_CITY = 6;

		private Rhizome rhizome;

		private ArrayList<Explosion> explosions;

		private boolean somethingExplodedLastPass = false;

		// this gets set in the OSC
		private int maxExplosionSize = 40;

		// Drawmode is to be set in the OSC
		// after the last draw mode
		// drawmode wraps back to 0
		private int drawMode = 0;
		
		private int numberOfDrawModes = 2;

		private int skyColor;
		
		Engine() {
			skyColor = color(133);

			// width and height are the applet's, which are already set because setup() calls
			// size() before creating the Engine.
			city = new City(width, height, NUMBER_OF_BUILDINGS_IN_THE_CITY);

			rhizome = new Rhizome(new Broadcaster());

			explosions = new ArrayList<Explosion>();
		}

		public void updateAndDraw(float time) {

			// Each explosion hands its radius to the Rhizome before growing, so the collision zone
			// uses this frame's pre-growth radius.
			synchronized (explosions) {
				for (int i = explosions.size() - 1; i >= 0; i--) {
					Explosion e = explosions.get(i);
					rhizome.destroyMissiles(e.getRadius(), e.getX(), e.getY());
					e.update(time);
					e.draw(drawMode);

					if (e.isFinishedExploding()) {
						// A finished explosion is still drawn once before removal.
						explosions.remove(i);
					}
				}
			}

			// The sky color set here is used by the next frame's background.
			if (rhizome.updateAndDraw(time)) {
				skyColor = color(random(255), random(255), random(255));
			} else {
				skyColor = color(133);
			}

			city.draw();
		}

		public void setCrossHairX(float crossHairX) {
			city.setCrossHairX(crossHairX);
		}

		public void setCrossHairY(float crossHairY) {
			city.setCrossHairY(crossHairY);
		}

		public int getSkyColor() {
			return skyColor;
		}

		public void killAllMissiles() {
			rhizome.killTheRhizome();
		}

		public void addMissile() {
			rhizome.addMissile();

		}

		public void setColorOfAllMissiles(int color) {
			rhizome.setColor(color);
		}

		public void addExplosionAtCrossHair() {

			// Locked because this is called from oscEvent while the frame loop may be iterating
			// the list.
			synchronized (explosions) {
				// adds an explosion at the current location of the crosshair
				explosions.add(new Explosion(city.getCrossHairX(), city
						.getCrossHairY(), maxExplosionSize));
			}

		}
		
		public void addExplosionAtCoordinate(float x, float y, int color){
			Explosion e = new Explosion(x, y, maxExplosionSize);
			e.setColor(color);
			synchronized (explosions) {
				explosions.add(e);
			}
		}

		/**
		 * Affects only explosions created afterward; existing ones keep their own maxRadius.
		 */
		public void setMaxExplosionSize(int maxExplosionSize) {
			this.maxExplosionSize = maxExplosionSize;

		}

		/**
		 * With two modes, the value goes 0, 1, 0, and so on.
		 */
		public void nextDrawMode() {
			if (drawMode < numberOfDrawModes - 1) {
				drawMode++;
			} else {
				drawMode = 0;
			}
			
		}

	} // end of Engine class

	public void oscEvent(OscMessage theOscMessage) {

		// Example: "/WarMachine/LaunchExplosion" splits into "", "WarMachine" and
		// "LaunchExplosion", so index 1 is the sketch name and index 2 the command. An address
		// with fewer segments throws on those indices.
		String addressTokens[] = theOscMessage.addrPattern().split("/");

		if (addressTokens[1].equals("WarMachine")) {

			if (addressTokens[2].equals("LaunchExplosion")) {
				// The argument must exist but its value is ignored; any LaunchExplosion message
				// fires at the crosshair.
				theOscMessage.get(0).floatValue();
				warMachine.addExplosionAtCrossHair();

			} else if (addressTokens[2].equals("SetCrosshairX")) {
				float value = theOscMessage.get(0).floatValue();
				// Example: 0.5 maps to x=320. Values outside 0..1 place the crosshair off screen,
				// since map does not clamp.
				warMachine.setCrossHairX(map(value, LOW_OSC, HIGH_OSC, 0,
						RES_WIDTH));

			} else if (addressTokens[2].equals("SetCrosshairY")) {
				float value = theOscMessage.get(0).floatValue();
				warMachine.setCrossHairY(map(value, LOW_OSC, HIGH_OSC, 0,
						RES_HEIGHT));

			} else if (addressTokens[2].equals("AddMissile")) {
				float value = theOscMessage.get(0).floatValue();
				if (value == HIGH_OSC) {
					warMachine.addMissile();
				}
			} else if (addressTokens[2].equals("SetColorOfAllMissiles")) {
				warMachine.setColorOfAllMissiles(color(theOscMessage.get(0)
						.intValue()));
			} else if (addressTokens[2].equals("SetExplosionRadius")) {
				float value = theOscMessage.get(0).floatValue();
				// Example: 0.5 maps to 25.5, which parseInt truncates to 25.
				warMachine.setMaxExplosionSize(parseInt(map(value, LOW_OSC,
						HIGH_OSC, 1, 50)));
			} else if (addressTokens[2].equals("KillAllMissiles")) {
				theOscMessage.get(0).floatValue();
				warMachine.killAllMissiles();
			} else if (addressTokens[2].equals("ChangeDrawMode")) {
				float value = theOscMessage.get(0).floatValue();
				if (value == HIGH_OSC) {
					warMachine.nextDrawMode();
				}
			} else if(addressTokens[2].equals("ExplodeAtCoordinateWithColor")){
				// width and height equal RES_WIDTH and RES_HEIGHT once size() has run.
				float remoteX = map(theOscMessage.get(0).floatValue(), LOW_OSC, HIGH_OSC, 0, width);
				float remoteY = map(theOscMessage.get(1).floatValue(), LOW_OSC, HIGH_OSC, 0, height);
				int remoteColor = color(theOscMessage.get(2).intValue());
				warMachine.addExplosionAtCoordinate(remoteX, remoteY, remoteColor);
				
				// move the crosshair to the origin of the explosion
				warMachine.setCrossHairX(remoteX);
				warMachine.setCrossHairY(remoteY);
			}
		}
	}

	/**
	 * Scales positions to 0..1, the inverse of the incoming crosshair mapping. For example, x=320
	 * is sent as 0.5.
	 */
	class Broadcaster {
		// encapsulate all of the sending of all of the messages implied by OSC
		public void aMissileExplodedAt(float x, float y) {

			// Send these numbers out in the range between 0 and 1
			OscMessage message;

			message = new OscMessage("/" + name + "/ExplodedMissileX");
			message.add(map(x, 0, RES_WIDTH, LOW_OSC, HIGH_OSC));
			oscP5.send(message, myRemoteLocation);

			message = new OscMessage("/" + name + "/ExplodedMissileY");
			message.add(map(y, 0, RES_HEIGHT, LOW_OSC, HIGH_OSC));
			oscP5.send(message, myRemoteLocation);

			// Sent after both coordinates, with the value 1.0 as a trigger.
			message = new OscMessage("/" + name + "/MissileExploded");
			message.add(HIGH_OSC);
			oscP5.send(message, myRemoteLocation);

		}

		/**
		 * Called every frame while any missile remains, so two messages go out per frame.
		 */
		public void sendOldestMissileCoordinates(float x, float y) {

			// Send these numbers out in the range between 0 and 1
			OscMessage message;

			message = new OscMessage("/" + name + "/OldestMissileX");
			message.add(map(x, 0, RES_WIDTH, LOW_OSC, HIGH_OSC));
			oscP5.send(message, myRemoteLocation);

			message = new OscMessage("/" + name + "/OldestMissileY");
			message.add(map(y, 0, RES_HEIGHT, LOW_OSC, HIGH_OSC));
			oscP5.send(message, myRemoteLocation);

		}

	}

	static public void main(String args[]) {
		String list[] = { "WarMachine" };
		if (args != null) {
			// concat puts the sketch's class name first, as PApplet.main expects, followed by any
			// command-line arguments.
			PApplet.main(concat(list, args));
		} else {
			PApplet.main(list);
		}
	}
}
