import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * The real MIDlet on MicroEmulator, headless. MicroEmulator loads the game in its own class loader
 * (as on the phone, Class.getResourceAsStream then reads the MIDlet's resources), so the game's
 * classes are reached by name.
 */
final class Phone {
    /**
     * Key codes as passed to keyPressed: game keys are negative, the soft keys -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Canvas canvas;
    static int[] state;
    /** what the emulator logs: platform requests, the MIDlet's end */
    static final List<String> log = new Vector<>();

    /** starts the MIDlet, as the phone does; more emulator options may follow */
    static void boot(String... options) throws Exception {
        // Earlier appenders are dropped so each boot logs only into log, a Vector because other
        // threads add to it while tests read it.
        Logger.removeAllAppenders();
        Logger.addAppender(e -> log.add(e.getMessage()));
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // Caller options go before the device size and the MIDlet class name.
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "Renai_MIDlet"));
        // The canvas of an earlier boot is remembered so the wait ends only on a new one, not at
        // once on the old screen.
        Canvas before = canvas;
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != before);
        canvas = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // The game's own array, so reads through state follow the game live.
        state = (int[]) get("state");
    }

    /** starts the MIDlet and waits for the title's menu */
    static void start(String... options) throws Exception {
        boot(options);
        titleMenu();
    }

    /** from the title's first picture, fire to its menu */
    static void titleMenu() throws Exception {
        waitFor(() -> state[5] == 6 && get("phase").equals(1));
        press(FIRE);
        waitFor(() -> get("phase").equals(4));
    }

    static Object get(String name) {
        try {
            // Loaded through the canvas's class loader, since GameData reached from the test's
            // loader is a separate class with its own statics.
            Field f = canvas.getClass().getClassLoader().loadClass("GameData").getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            // Unchecked, so menu and the lambda conditions can call get without declaring
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = canvas.getClass().getClassLoader().loadClass("GameData").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** a key pressed and released, as the device hands it to GameScreen2, then two frames to act on it */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Tests assert right after press, so this wait is what lets them see the key's effect.
        frames(2);
    }

    /** the /mn choices are up */
    static boolean menu() {
        String first = ((String[]) get("menuLabels"))[0];
        return first != null && first.length() > 0;
    }

    /** plays on: fire on each message, until done */
    static void play(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Sixty seconds for a whole stretch of script, three times waitFor's limit.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("played out; screen " + state[5] + " line " + get("scriptLine"));
            // Fires only on screen 13 with state[9] at 1; elsewhere it just waits a frame, so
            // choices are never pressed past.
            if (state[5] == 13 && state[9] == 1)
                press(FIRE);
            else
                frames(1);
        }
    }

    static void frames(int n) throws Exception {
        // state[17] counts frames; waiting for at least n more tolerates frames passing between
        // polls.
        int end = state[17] + n;
        waitFor(() -> state[17] >= end);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen " + (state == null ? -1 : state[5]));
            Thread.sleep(10);
        }
    }

    /** one frame painted into a 240x320 image, in turn with the phone's own frames */
    static Image paint() throws Exception {
        Image img = Image.createImage(240, 320);
        Object[] done = new Object[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
            done[0] = img;
        });
        // done is set only inside the callback, so the image is returned after it is drawn.
        waitFor(() -> done[0] != null);
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB; alpha is masked off so tests compare plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
