/*
 * Opens settings from the title with the left soft key. Right, left and fire change volume in
 * state[30] and vibration in state[31]. The right soft key returns to the title, and startApp is
 * then called again to check that both values come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
    @Test
    public void volumeAndVibrationChangeAndAreKeptForTheNextStart() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, Phone.state[5]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.state[19]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Starting from 2, three rights wrap past 5 to 0, and one left wraps back to 5.
        assertEquals(0, Phone.state[30]);      // 3, 4, 5, wraps to 0
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.state[30]);
        // Fire on this row sets the value to 0, here from 5, and does the same for vibration
        // below.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.state[30]);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.state[31]);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.state[31]);
        assertTrue((Integer) Phone.get("vibrateCountdown") > 0);   // vibrates once when switched on
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.state[31]);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state[5]);

        // the next start reads the renaidata record back
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Called by reflection because the MIDlet class belongs to the emulator's class loader.
        midlet.getClass().getMethod("startApp").invoke(midlet);
        assertEquals(0, Phone.state[30]);
        assertEquals(0, Phone.state[31]);
    }
}
