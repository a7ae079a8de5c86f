/*
 * Boots the MIDlet and samples painted frames at fixed points of the start sequence: a logo on
 * black, the white fade with its logo, that logo partly faded, then the title screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosThenWhiteFadeWithLogoThenTitle() throws Exception {
        Phone.boot();
        // Waiting on GameData's counters, not on clock time, samples each stage at the same point
        // in its animation.
        Phone.waitFor(() -> (Integer) Phone.get("logoFrame") >= 5);
        Image img = Phone.paint();
        assertEquals(0x28A028, Phone.pixel(img, 120, 160));   // log_1 in the middle
        assertEquals(0x000000, Phone.pixel(img, 5, 5));

        Phone.waitFor(() -> (Integer) Phone.get("fadeTimer") >= 12);
        img = Phone.paint();
        assertEquals(0xFFFFFF, Phone.pixel(img, 5, 5));
        assertEquals(0x2850A0, Phone.pixel(img, 120, 150));   // the iccp logo

        Phone.waitFor(() -> (Integer) Phone.get("fadeTimer") >= 35);
        int faded = Phone.pixel(Phone.paint(), 120, 150);      // the logo fading to white
        // Red has risen above the logo's 0x28 but is not yet white, so the frame is mid-fade.
        assertTrue(faded >> 16 > 0x28 && faded != 0xFFFFFF);

        Phone.waitFor(() -> Phone.state[5] == 6);
        img = Phone.paint();
        assertEquals(0x782878, Phone.pixel(img, 100, 10));    // the title's 9999
    }
}
