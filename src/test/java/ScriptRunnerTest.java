/*
 * Runs ScriptRunner directly, without the emulator, by writing script lines into GameData's
 * statics and reading flags, message, menu and error fields after runScript. It covers /if
 * nesting, the 0 to 99 flag clamp, /mn gathering, /jp with findLabel, and an image name missing
 * from the resource map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The script engine's rules, on a script of the test's own */
public class ScriptRunnerTest {
    /**
     * Resets the cursor and blanks the first ten menu slots so choices from an earlier run cannot
     * leak in. runScript returns 1 here when choices were gathered and 0 otherwise.
     */
    static int run(String... lines) {
        GameData.scriptLines = lines;
        GameData.scriptLine = 0;
        for (int i = 0; i < 10; i++)
            GameData.menuLabels[i] = GameData.menuTargets[i] = "";
        return new ScriptRunner().runScript();
    }

    @Test
    public void ifSkipsNestedBlocksToItsOwnElseOrEnd() {
        // f1 is 1, so the outer /if fails. Its nested /if, /el and /fi are skipped as a unit, the
        // outer /el is reached, and D is shown.
        assertEquals(0, run("/fl 1 = 1", "/if f1 = 2", "/if f1 = 1", "A", "/el", "B", "/fi", "C", "/el", "D", "/fi"));
        assertEquals("D", GameData.message);
        assertEquals(0, run("/fl 1 = 2", "/if f1 = 2", "/if 3 <= f1", "A", "/fi", "/fl 2 = 7", "/el", "/fl 2 = 9", "/fi", "E"));
        assertEquals("E", GameData.message);
        // /fl 2 writes flags[1], so script flag numbers count from 1.
        assertEquals(7, GameData.flags[1]);
        assertEquals(0, run("/if f1 < 1", "A", "/fi", "/if f2 > f1", "B", "/fi"));
        assertEquals("B", GameData.message);
        // a true /if skips its whole else branch, nested blocks and blank lines too
        assertEquals(0, run("/fl 2 = 5", "/if f2 = 5", "/el", "/if f2 = 5", "/fl 2 = 7", "/fi", "", "/fl 2 = 8", "/fi", "F"));
        assertEquals("F", GameData.message);
        assertEquals(5, GameData.flags[1]);
        assertEquals(0, run("/if 1 = 2", "", "A", "/fi", "G"));
        assertEquals("G", GameData.message);
    }

    @Test
    public void flagsStayWithin0To99() {
        // 150 clamps to 99 and 0 - 200 to 0. Then 60 + 60 would be 120 but stops at 99.
        run("/fl 3 = 150", "x");
        assertEquals(99, GameData.flags[2]);
        run("/fl 3 - 200", "x");
        assertEquals(0, GameData.flags[2]);
        run("/fl 3 + 60", "/fl 3 + 60", "x");
        assertEquals(99, GameData.flags[2]);
    }

    @Test
    public void choicesGatherUntilEdOrABlankLine() {
        assertEquals(1, run("/mn a la", "/mn b lb", "*ed", "x"));
        assertEquals("b", GameData.menuLabels[1]);
        assertEquals("lb", GameData.menuTargets[1]);
        assertEquals("", GameData.menuLabels[2]);
        // A blank line ends the menu as *ed does and still returns 1. A blank line with no /mn
        // before it returns 0.
        assertEquals(1, run("/mn a la", "", "x"));
        assertEquals(0, run("", "x"));
    }

    @Test
    public void jumpsLandAfterTheirLabel() {
        assertEquals(0, run("/jp b", "*a", "A", "*b", "B"));
        assertEquals("B", GameData.message);
        // *b sits at index 3, so the jump goes on at 4 and shows B. An unknown label gives -1.
        assertEquals(3, ScriptRunner.findLabel("b"));
        assertEquals(-1, ScriptRunner.findLabel("c"));
    }

    @Test
    public void anImageTheMapDoesNotNameLeadsToScreen27WithItsName() {
        // 20001 is in resourceNames, so state[5] stays 0. 99999 is not, so the screen becomes 27
        // and errorCode carries the name.
        GameData.resourceNames = new String[] {"1 0 0 0 0 0 1", "10000", "20001"};
        new ScriptRunner().loadSlotImage("20001", 9);
        assertEquals(0, GameData.state[5]);
        new ScriptRunner().loadSlotImage("99999", 9);
        assertEquals(27, GameData.state[5]);
        assertEquals("strResget error:99999", GameData.errorCode);
    }
}
