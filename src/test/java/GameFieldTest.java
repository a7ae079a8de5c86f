/*
 * Plays the headless MIDlet from a new game to the title twice, once for each branch of the first
 * menu, through the shared helper playChapters. Each run checks the message and log at the choice,
 * the flags the choice sets, the message after a key sequence, a platform request, and the next
 * script loading.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameFieldTest {
    static String message() {
        return (String) Phone.get("message");
    }

    /** new game from the title, to the end of the second chapter and back to the title */
    static void playChapters(int choice, int[] code, String keyResult) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.state[5]);
        Phone.play(Phone::menu);
        assertEquals("\u90a3\u9ebc\uff0c\u8981\u53bb\u54ea\u88e1\u5462\uff1f", message());
        String[] log = (String[]) Phone.get("messageLog");
        assertEquals("\u5c0f\u6625:\\n \\n\u65e9\u5b89\uff01\u4eca\u5929\u5929\u6c23\u771f\u597d\u3002", log[0]);   // @1 expanded, the speaker's name
        assertEquals(6, ((int[]) Phone.get("flags"))[0]);
        // Choice 0 keeps the first menu entry and choice 1 moves down to the second, so flags[1]
        // ends as choice + 1, for example 2 on the second branch.
        if (choice == 1)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // play only presses fire while state[9] is 1, so waiting for 2 stops the firing and leaves
        // the key sequence to the loop below.
        Phone.play(() -> Phone.state[9] == 2);
        assertEquals(choice + 1, ((int[]) Phone.get("flags"))[1]);
        for (int k : code)
            Phone.press(k);
        Phone.play(() -> message().equals(keyResult));
        Phone.play(() -> Phone.log.toString().contains("handle the following URL: http://portal.example/renai"));
        Phone.play(() -> "s101_2.pck".equals(Phone.get("scriptName")) && Phone.state[9] == 1);
        Phone.play(() -> Phone.state[5] == 6);
    }

    @Test
    public void bothBranchesPlayThroughTheSecondChapterToTheTitle() throws Exception {
        Phone.start();
        // titleMenu between the runs brings the title's menu back before the second new game.
        playChapters(0, new int[] {Phone.UP, Phone.DOWN, Phone.FIRE}, "\u6697\u865f\u6b63\u78ba\uff01");
        Phone.titleMenu();
        playChapters(1, new int[] {Phone.LEFT, Phone.DOWN, Phone.FIRE}, "\u6697\u865f\u932f\u8aa4\u3002");
    }
}
