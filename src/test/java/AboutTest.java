/*
 * From the title, up and fire open screen 3 with the about picture, and the right soft key returns
 * to screen 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutOpensAndRightSoftKeyGoesBack() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state[5]);
        assertEquals(0x3C3C78, Phone.pixel(Phone.paint(), 120, 100));   // about.png
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state[5]);
    }
}
