import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAtTheLanguageMenuThenLoadsTheChosenLanguageIntoTheMainMenu() throws Exception {
        Midlet.clearStore();
        Midlet.start();
        assertEquals(6, Midlet.get(Midlet.canvas.getClass(), "optionCount"));
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("loading", () -> Midlet.screen() == 3);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        assertEquals(Boolean.TRUE, Midlet.canvas("resourcesLoaded"));
        assertEquals(2, ((Number) Midlet.canvas("languageIndex")).intValue());
        assertEquals(Midlet.str(33), Midlet.canvas("menuTitle"));
        assertEquals("Hauptmen\u00fc", Midlet.str(33));
        final String[] labels = (String[]) Midlet.canvas("optionLabels");
        assertEquals(Midlet.str(34), labels[0]);
        assertNotEquals("Play", labels[0]);
        assertEquals(Midlet.str(18), Midlet.canvas("leftLabel"));
        assertEquals(Midlet.str(53) + "1", Midlet.get(Midlet.slot(), "name"));
        assertTrue(((String) Midlet.canvas("helpText")).length() > 0);
    }
}
