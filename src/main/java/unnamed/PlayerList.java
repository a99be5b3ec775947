package unnamed;

import java.util.Vector;

/** A list of sound players. */
public final class PlayerList extends Vector
{
    /** The list of names. */
    private String [] names;

    /** Creates and returns the list of player name strings. */
    public final String[] getNames ()
    {
        // The array is rebuilt on every call; every element must be a SoundPlayer or the cast
        // fails.
        names = new String [size ()];

        for (int i = 0; i < names.length; i++)
        {
            names [i] = ((SoundPlayer)elementAt (i)).getName ();
        }
    
        // Return the list of names.
        return names;
    }
    
}
