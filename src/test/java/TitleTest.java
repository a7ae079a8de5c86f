/*
 * Checks the title menu: the cursor wrap in state[19], the colour of the lit entry, fire on the
 * third entry opening a platform request, and the right soft key ending the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {
    @Test
    public void cursorWrapsPortalOpensRightSoftKeyExits() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state[19]);
        Phone.press(Phone.UP);
        // Up from 0 wraps to 3, then three downs go 0, 1, 2.
        assertEquals(3, Phone.state[19]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.state[19]);
        Phone.frames(10);
        Image img = Phone.paint();
        // Entry 2 is sampled at y 38 + 80 + 10 = 128 and lit, while y 52 falls in an unlit entry.
        assertEquals(0xE6A028, Phone.pixel(img, 5, 38 + 40 * 2 + 10));   // the lit entry
        assertEquals(0x5A5A5A, Phone.pixel(img, 5, 42 + 10));            // the others

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.log.toString().contains("handle the following URL: http://portal.example"));

        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.log.contains("notifyDestroyed"));
    }
}
