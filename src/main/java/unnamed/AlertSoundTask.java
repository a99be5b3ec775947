package unnamed;

import javax.microedition.lcdui.AlertType;

/** 
A sound that plays a system alert type through the display host,
instead of using a player object.
 */

public final class AlertSoundTask extends SoundPlayer
{
    /** The associated alert type. */
    private AlertType alertType;

    /** 
    The host that shows the alert.
     */
    private DisplayHost host;
    
    /** 
    Initialisation of alert-sound defaults.
     */
    public AlertSoundTask (String objectName,
                                AlertType objectType,
                                DisplayHost displayObject)
    {
        super (objectName);
        // Save the names.
        alertType = objectType;
        host = displayObject;
    }

    /** 
    Main method to perform the alert.  This just kicks off the sound.
     */
    public final void playFor (int from, int ms)
    {
        // The start offset and duration are ignored; this returns once the alert is requested,
        // without waiting.
        start ();
    }
    
    /** 
    Kickoff method to perform the alert.
     */
    public final void start () {
        // A null host makes this do nothing.
        if (host != null) {
            // Show the alert through the host.
            host.showAlert(alertType);
        }
    }
}
