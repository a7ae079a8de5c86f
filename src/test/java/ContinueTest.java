/*
 * Plays past the save, quits the MIDlet, then starts it again over the same file-backed records
 * and checks that continue restores the script line, flags, message, music, background, character
 * and message-box settings, and that the choices still lead on.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ContinueTest {
    @Test
    public void continueAfterARestartResumesAtTheSavedLine() throws Exception {
        // A fresh user.home gives this run its own empty record files, which both starts share.
        System.setProperty("user.home", Files.createTempDirectory("renai").toString());   // the records, in files
        Phone.start("--rms", "file");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.state[5]);    // no save yet: continue does nothing
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.play(Phone::menu);     // past the /sv
        // The line reached after the save, which the resumed game must come back to.
        Object line = Phone.get("scriptLine");
        // The right soft key, then fire with the cursor on yes, answers the quit confirmation and
        // returns to the title.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state[5] == 6);
        // The right soft key on the title goes straight to the display, and the test waits for the
        // MIDlet to destroy itself.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.log.contains("notifyDestroyed"));

        Phone.start("--rms", "file");
        // A new start has flags cleared; only continue brings back the saved value.
        assertEquals(0, ((int[]) Phone.get("flags"))[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.play(Phone::menu);
        assertEquals(line, Phone.get("scriptLine"));
        assertEquals(6, ((int[]) Phone.get("flags"))[0]);
        assertEquals("\u90a3\u9ebc\uff0c\u8981\u53bb\u54ea\u88e1\u5462\uff1f", Phone.get("message"));
        assertEquals(1, Phone.state[16]);                                        // the music
        assertNotNull(((Object[]) Phone.get("images"))[9]);                       // the background
        assertTrue(((boolean[]) Phone.get("charaVisible"))[0]);                   // the character, with its face
        assertNotNull(((Object[][]) Phone.get("charaImages"))[0][1]);
        assertEquals(1, ((short[]) Phone.get("charaFace"))[0]);

        // what the script's *init sets, and the question above the choices, whole
        Image img = Phone.paint();
        // Choices on screen force textPos to the message length, so the question shows whole after
        // a resume.
        assertEquals(((String) Phone.get("message")).length(), Phone.get("textPos"));
        String[] names = {"textBoxX", "textBoxY", "textBoxWidth", "textBoxHeight", "fontRed", "fontGreen", "fontBlue", "icon1X", "icon1Y", "icon2X", "icon2Y"};
        int[] set = {5, 200, 230, 80, 0, 0, 64, 200, 40, 170, 40};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], set[i], Phone.get(names[i]));
        // Choice rows are 24 high from /mst 20 70, so y 75 falls in the lit first row and y 99 in
        // the second.
        assertEquals(0xFFE080, Phone.pixel(img, 25, 75));     // the lit choice at /mst 20 70, in its /mcl colour
        assertEquals(0x202040, Phone.pixel(img, 25, 99));     // the other, 24 below
        // Down then fire picks the second choice, which leads to the home message.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.play(() -> "\u5bb6\u88e1\u5f88\u5b89\u975c\u3002".equals(Phone.get("message")));   // home
    }
}
