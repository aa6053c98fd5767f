/*
 * Checks the first start on an empty store. The language menu opens with six options, the first
 * being ENGLISH, and choosing it with FIRE shows loading on screen 3. The main menu then appears
 * on screen 4 with fonts, images, labels and help text in place, and the first slot is named
 * Player1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAtTheLanguageMenuThenLoadsIntoTheMainMenu() throws Exception {
        Midlet.clearStore();
        Midlet.start();
        assertEquals(6, Midlet.get(Midlet.canvas.getClass(), "optionCount"));
        assertEquals("ENGLISH", ((String[]) Midlet.get(Midlet.canvas.getClass(), "optionLabels"))[0]);
        Midlet.press(Midlet.FIRE);
        // Requiring progress above zero shows that loading had begun on screen 3, not merely that
        // the screen was shown.
        Midlet.waitFor("loading", () -> Midlet.screen() == 3 && (Integer) Midlet.canvas("progressValue") > 0);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        assertEquals(Boolean.TRUE, Midlet.canvas("resourcesLoaded"));
        assertNotNull(Midlet.get(Midlet.canvas.getClass(), "labelFont"));
        assertNotNull(((Object[]) Midlet.get(Midlet.canvas.getClass(), "images"))[2]);
        assertEquals("Main menu", Midlet.canvas("menuTitle"));
        assertEquals(5, Midlet.get(Midlet.canvas.getClass(), "optionCount"));
        assertEquals("Play", ((String[]) Midlet.canvas("optionLabels"))[0]);
        assertEquals("Player1", Midlet.get(Midlet.slot(), "name"));
        assertTrue(((String) Midlet.canvas("helpText")).length() > 0);
    }
}
