/*
 * Drives the game under test from JUnit. start launches the MIDlet headless and keeps a reference
 * to it, and every later call finds its Display again through MIDletBridge, so all helpers see
 * null once the game has ended. Keys are queued on that Display and then flushed with an empty
 * callSerially task, so each key helper returns only after the event thread has handled the key.
 * Pixel reads run on the event thread in the same way. Fields of GameScreen are read and written
 * by reflection, and nextFrame watches the game thread's state to tell when a frame has been
 * painted.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet BJGame in MicroEmulator with no window, inside the test JVM.
 *
 * <p>The JVM needs {@code java.awt.headless=true} and {@code src/device} on its class path (the
 * surefire configuration in pom.xml gives both). The device is {@code bjgame.xml}: a 176 x 182
 * canvas, soft keys -21 and -22, and the default device's other keys. Keys go through the MIDlet's
 * Display onto the emulator's event thread, as the device's input method sends them, so they never
 * run while paint does. Once BJGame has ended, keys go nowhere. The emulator cannot be stopped:
 * each test class runs in its own JVM.
 */
final class Emulator {

    /**
     * Key codes as the device sends them: the four directions and fire, then the two soft keys,
     * SELECT on -21 and BACK on -22.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -21, BACK = -22;

    /** How long a key or a pixel read may wait for the event thread. */
    private static final long EVENT_TIMEOUT = 10000;

    /**
     * Set by start and used by display to find the running MIDlet's context. It stays set after
     * BJGame ends, when the context lookup gives null.
     */
    private static MIDlet midlet;

    private Emulator() {
    }

    /**
     * Starts BJGame, with the RMS in memory and its classes from the class path, and returns once a
     * GameScreen is the current Displayable and the display has been painted. startApp runs on the calling thread. Called again, it
     * ends the running BJGame (destroyApp) and starts a new one; static fields keep their values.
     */
    static void start() {
        // The arguments keep record stores in memory, load the bjgame.xml device from the class
        // path and take the MIDlet class from the system class loader, so the test's own compiled
        // BJGame is the one that runs.
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/default/bjgame.xml",
                "--appclassloader", "system", "BJGame"});
        // Taken right after startup. The instanceof check also fails on null, when no MIDlet came
        // up.
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof BJGame)) {
            throw new AssertionError("BJGame did not start (see the emulator's log)");
        }
        waitUntil("a GameScreen is current", () -> current() instanceof GameScreen, EVENT_TIMEOUT);
        // The display image is waited for separately because shown casts it and reads from it, so
        // it must exist before any pixel read.
        waitUntil("the first paint", () -> device().getDisplayImage() != null, EVENT_TIMEOUT);
    }

    /** The current GameScreen, or null once BJGame has ended. */
    static GameScreen screen() {
        // A plain cast of whatever is current: null passes it, but a Displayable of another type
        // made current by a test throws ClassCastException here.
        return (GameScreen) current();
    }

    /** A quick tap: press and release queued together; returns once the screen has handled both. */
    static void press(int keyCode) {
        // Only the press is queued here. release then queues the release and waits for the event
        // thread, so both are handled before this returns. If BJGame has ended, both halves do
        // nothing.
        DisplayAccess display = display();
        if (display != null) {
            display.keyPressed(keyCode);
        }
        release(keyCode);
    }

    /** Presses a key and keeps it down; returns once the screen has handled it. */
    static void hold(int keyCode) {
        key(keyCode, true);
    }

    /** Releases a key; returns once the screen has handled it. */
    static void release(int keyCode) {
        key(keyCode, false);
    }

    /** Polls the condition every 5 ms; fails naming {@code what} if it is still false after the timeout. */
    static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        // The condition is tested before the clock, so a condition that is already true returns at
        // once. A false one fails at the first check after the deadline, up to one 5 ms sleep
        // late.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + timeoutMillis + " ms waiting until " + what);
            }
            sleep(5);
        }
    }

    /**
     * Waits until the game thread sleeps or has ended. It sleeps only right after it has painted a
     * frame, so what the display shows then was drawn after anything the thread did before.
     */
    static void nextFrame() {
        // Read from GameScreen's field named thread. get throws AssertionError if there is no such
        // field.
        Thread game = (Thread) get("thread");
        // TIMED_WAITING is the state of a thread inside Thread.sleep or a timed wait. A thread
        // that has ended also counts, so the wait ends when the game stops.
        waitUntil("the game thread paints a frame", () -> game.getState() == Thread.State.TIMED_WAITING
                || !game.isAlive(), EVENT_TIMEOUT);
    }

    /** A GameScreen field, static or of the current screen, private ones too. */
    static Object get(String field) {
        try {
            Field f = field(field);
            // Static fields take a null receiver; instance fields are read from the object in
            // EventQueue.screen.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : EventQueue.screen);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a GameScreen field, static or of the current screen, private ones too. */
    static void set(String field, Object value) {
        try {
            Field f = field(field);
            // A primitive field takes a boxed value that widens to its type: a Byte can set a byte
            // or int field, but an Integer makes Field.set throw IllegalArgumentException on a
            // byte field.
            f.set(Modifier.isStatic(f.getModifiers()) ? null : EventQueue.screen, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The ARGB colour that the display shows at canvas point (x, y): read on the event thread from
     * the device's screen image, after the repaints asked for before this call.
     */
    static int pixel(int x, int y) {
        // A one-element array lets the lambda on the event thread hand the value back. The latch
        // in onEventThread orders that write before this read.
        int[] argb = new int[1];
        if (!onEventThread(() -> argb[0] = shown(x, y))) {
            throw new AssertionError("BJGame has ended");
        }
        return argb[0];
    }

    /**
     * The ARGB colour that the device's screen image holds at canvas point (x, y) now, read on the
     * calling thread, between paints or during one.
     */
    static int shown(int x, int y) {
        J2SEDeviceDisplay device = device();
        // The BufferedImage behind the display image, which paint draws into on the event thread.
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
        // A canvas as large as the whole display is drawn at its corner, any other at the paintable area.
        boolean full = screen().getWidth() == device.getFullWidth() && screen().getHeight() == device.getFullHeight();
        // An empty Rectangle gives an offset of (0, 0), so point (x, y) is image pixel (x, y).
        // Otherwise (x, y) is shifted by the corner of the paintable area.
        Rectangle at = full ? new Rectangle() : device.getDisplayPaintable();
        return image.getRGB(at.x + x, at.y + y);
    }

    /** The emulator's display, whose screen image paint draws into. */
    private static J2SEDeviceDisplay device() {
        return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    }

    /** Whether BJGame has ended: after notifyDestroyed, once the emulator has taken its Display away. */
    static boolean destroyed() {
        return display() == null;
    }

    /** The Display of BJGame, or null once it has ended. */
    private static DisplayAccess display() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // A null context means the bridge no longer knows this MIDlet; every helper that needs the
        // Display checks for this null.
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    private static void key(int keyCode, boolean down) {
        DisplayAccess display = display();
        if (display == null) {
            return;
        }
        if (down) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
        // An empty task queued after the key. Once it has run, the event thread has already
        // handled the key queued before it, which is how every key helper waits.
        onEventThread(() -> { });
    }

    private static Field field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            // setAccessible lets private fields be read and written as well.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError("GameScreen has no field " + name);
        }
    }

    /**
     * Runs the task on the emulator's event thread after the events queued before it and waits for
     * it, unless BJGame ends first (its event thread then stops). Returns whether the task ran.
     */
    private static boolean onEventThread(Runnable task) {
        DisplayAccess display = display();
        if (display == null) {
            return false;
        }
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // callSerially runs the task on the event thread after the events and repaints already
        // queued. The catch carries any failure back to the waiting thread.
        display.getDisplay().callSerially(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // The wait also stops if BJGame ends, since its event thread then never runs the task. The
        // 10 s EVENT_TIMEOUT still fails on a stuck thread.
        waitUntil("the emulator's event thread runs a task", () -> done.getCount() == 0 || destroyed(),
                EVENT_TIMEOUT);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // False when the wait ended because BJGame was destroyed before the task ran.
        return done.getCount() == 0;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }
}
