/*
 * Checks SPManager's defaults and the wrap of its prompt counter, and CarerDAO's id rules, on the
 * app state that AppTest prepares.
 */
package galvezo.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.Utils.SPManager;

public class StorageTest extends AppTest {

    @Test
    public void settingsDefaultsAndThePromptCounterWrapsAtSeven() {
        // Empties the sosSP preferences so that every getter below falls back to its default.
        app.getSharedPreferences("sosSP", 0).edit().clear().commit();
        assertTrue(SPManager.isFirst());
        assertTrue(SPManager.shouldQuickStart());
        assertTrue(SPManager.isSirenOn());
        assertFalse(SPManager.isFlashLightOn());
        assertFalse(SPManager.sendMsgWhenSOSOn());
        assertFalse(SPManager.sendLocWhenSOSOn());
        assertEquals(3, SPManager.getHoldDur());
        assertEquals("000", SPManager.getAmbulanceNo());
        assertEquals("", SPManager.getSOSMsg());

        // The counter goes from 1 to 6, and the seventh increase wraps it to 0.
        for (int i = 0; i < 6; i++)
            SPManager.increasePromptCounter();
        assertEquals(6, SPManager.getPromptCounter());
        SPManager.increasePromptCounter();
        assertEquals(0, SPManager.getPromptCounter());
    }

    @Test
    public void contactIdsAndTheBlankContact() {
        // An empty table gives a max id of 0.
        assertEquals(0, CarerDAO.getMaxId());
        saveContact(7, "Ana", "34-612345678");
        saveContact(3, "Ben", "1-5551234567");
        assertEquals(7, CarerDAO.getMaxId());

        // saveContact reports false for id 7, which is already taken, and the count and Ana's name
        // stay as they were.
        assertFalse("a taken id is refused and said so", saveContact(7, "Dup", "44-7700900123"));
        assertEquals(2, CarerDAO.countContact());
        assertEquals("Ana", CarerDAO.getContact(7).getName());

        // An unknown id gives a blank Contact rather than null, with a null name and color -1.
        Contact none = CarerDAO.getContact(99);
        assertNull(none.getName());
        assertEquals(-1, none.getColor());
    }
}
