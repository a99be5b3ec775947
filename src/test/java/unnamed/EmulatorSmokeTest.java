package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class EmulatorSmokeTest {

    @BeforeClass
    public static void setUp() {
        EmulatorTestSupport.init();
    }

    @Test
    public void formAndRecordStoreWork() throws Exception {
        Form form = new Form("Smoke");
        assertEquals(0, form.append("item"));
        assertEquals(1, form.size());
        assertTrue(form.getWidth() > 0);

        RecordStore rs = RecordStore.openRecordStore("smoke", true);
        int id = rs.addRecord(new byte[] {7}, 0, 1);
        assertEquals(7, rs.getRecord(id)[0]);
        rs.closeRecordStore();
        RecordStore.deleteRecordStore("smoke");
    }

    @Test
    public void appPropertiesComeFromTheJad() {
        assertEquals("1.0.0", MIDletBridge.getAppProperty("MIDlet-Version"));
        assertEquals((1L << 48), VersionParser.parseVersion("1.0.0"));
    }
}
