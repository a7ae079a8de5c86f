/*
 * Checks keys during play. Held fire moves through messages on its own up to the menu. The left
 * soft key opens screen 20, and the right soft key goes back to 13 without moving the script.
 * Another right soft key opens screen 9, where down and fire resume play, and a right soft key
 * with fire ends at the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameKeysTest {
    @Test
    public void heldFireRepeatsSoftKeysOpenSettingsAndTheQuitQuestion() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.play(() -> Phone.state[9] == 1);
        // One logged message after the first fire. Holding fire for 30 frames raises the count to
        // 3.
        assertEquals(1, Phone.get("logCount"));

        // held fire goes on by itself, up to the choice
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        Phone.frames(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
        Phone.frames(2);
        assertEquals(3, Phone.get("logCount"));
        assertEquals("\u53bb\u516c\u5712", ((String[]) Phone.get("menuLabels"))[0]);
        // Kept so that each return to screen 13 can be checked to resume at the same script line.
        Object line = Phone.get("scriptLine");

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, Phone.state[5]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.state[5]);
        assertEquals(line, Phone.get("scriptLine"));

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.state[5]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.state[5]);
        assertEquals(line, Phone.get("scriptLine"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state[5] == 6);
    }
}
