/*
 * Keeps a list of SoundPlayer elements and builds the array of their names once.
 */
package unnamed;

import java.util.Vector;

public final class SoundList extends Vector {
    private String[] nameCache;
    public final void removeDisabled() {
		// Walks backwards so that a removal does not shift elements not yet checked.
		for (int i = size() - 1; i >= 0; i--) {
			if (!((SoundPlayer)elementAt(i)).isEnabled()) {
				removeElementAt(i);
			}
		}
	}

    public final String[] getNames() {
        // The array is built on the first call and then reused; later list changes do not rebuild
        // it.
        if (nameCache == null) {
            int n;
            String[] sa = new String[n = size()];
            for (int i = 0; i < n; i++) {
                sa[i] = ((SoundPlayer)elementAt(i)).getName();
            }
            nameCache = sa;
        }
        return nameCache;
    }
}
