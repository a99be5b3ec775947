package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodeTest {

    private static final String SEED = "uk.co.zenleza.midp.net.NetDetect"; // NetDetectView.getSeed()

    private static void rejected(String phoneCode, String key) {
        try {
            new CodeVerifier(new LicenseInfo("vendor.example", 1)).decode(SEED, phoneCode, key);
            fail("accepted " + key);
        } catch (Exception expected) {
        }
    }

    /** Job 4: wrong and malformed keys are refused; the phone and uninstall code rules. */
    @Test
    public void keysAreCheckedAndCodesFollowTheirRules() {
        rejected("2123456", "adgjmptwbehknqux");
        rejected("2123456", "abc");
        rejected("2123456", "");
        rejected("21234", "adgjmptwbehknqux"); // phone code not six digits after its prefix
        assertEquals(475, new LicenseInfo("vendor.example", 1).getLicenceCode());

        // phone code: six digits of the device hash (LicenceManager.getPhoneCodeValue)
        assertEquals(123456, CodeHasher.reduceToDigits(1234567, 6));
        assertEquals(123456, CodeHasher.reduceToDigits(-1234567, 6));
        assertEquals(987654, CodeHasher.reduceToDigits(0, 6));
        assertEquals(295245, CodeHasher.reduceToDigits(5, 6));
        // uninstall code: eight digits from the phone code and the app name
        assertEquals(41567829, new CodeHasher().hashNumber(12, ""));
        int uninstall = new CodeHasher().hashNumber(123456, "Net Detect");
        assertEquals(8, Integer.toString(uninstall).length());
        assertEquals(CodeUtil.computeCode(123456, "Net Detect"), uninstall);
    }

    @Test
    public void keyAlphabetChecksumAndDigitRules() throws Exception {
        assertEquals("awupnj", new String(CodeUtil.encodeCode("000000")));
        assertEquals("awupnj", new String(CodeHasher.encodeCode("000000")));
        assertEquals("du", new String(CodeUtil.checksumChars("")));
        assertEquals(new String(CodeUtil.checksumChars("qux1")), new String(CodeHasher.checksumChars("qux1")));
        assertEquals("xd", CodeHasher.toHex(0x1f));
        assertEquals("", CodeUtil.toHex(0));
        assertEquals(CodeUtil.roundTo(-42, 6), CodeHasher.reduceToDigits(-42, 6));
        assertEquals("123456789012345", CodeHasher.digitsOnly(" 12-34:5678 9012 3456 "));
        assertNull(CodeUtil.digitsOnly(""));
    }
}
