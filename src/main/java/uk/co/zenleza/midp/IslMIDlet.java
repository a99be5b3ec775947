/*
 * Passes this MIDlet's help text, a key and a link target to a CodeVerifierImpl decoder, and
 * supplies a DefaultAboutScreen as the about screen.
 */
package uk.co.zenleza.midp;

import unnamed.AboutScreen;
import unnamed.CodeVerifierImpl;
import unnamed.DefaultAboutScreen;

public abstract class IslMIDlet extends AbstractMIDlet {

    public final String processInput(String key, String linkTo) throws Exception {
        return new CodeVerifierImpl().decode(getHelpText(), key, linkTo);
    }

    public AboutScreen createAboutScreen() {
        return new DefaultAboutScreen();
    }
}
