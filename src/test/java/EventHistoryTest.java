/*
 * Opens the event history from settings before any message, when nothing is drawn, and again at
 * the first choice, when three messages are logged. It pages down to the oldest and back up, then
 * returns through settings to the field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EventHistoryTest {
    /** the log's first entry, drawn or not */
    static boolean firstEntryDrawn(Image img) {
        // Any nonzero pixel in the band below the heading, where the first entry goes, counts as
        // drawn.
        for (int x = 8; x < 232; x++)
            for (int y = 24; y < 40; y++)
                if (Phone.pixel(img, x, y) != 0)
                    return true;
        return false;
    }

    @Test
    public void logShowsTheMessagesNewestFirstAndGoesBack() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);            // view events: nothing yet
        assertEquals(21, Phone.state[5]);
        assertFalse(firstEntryDrawn(Phone.paint()));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(20, Phone.state[5]);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.titleMenu();
        Phone.press(Phone.FIRE);            // new game, to the choice
        Phone.play(Phone::menu);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.state[5]);
        assertEquals(2, Phone.get("eventIndex"));   // the newest of three
        assertTrue(firstEntryDrawn(Phone.paint()));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The third down press finds eventIndex already at 0 and leaves it there.
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("eventIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("eventIndex"));
        // The right soft key goes back to settings, and pressing it again there returns to the
        // field.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(20, Phone.state[5]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.state[5]);
    }
}
