/*
 * Describes a server by host and type. init gives a fixed salt to two known host and type pairs
 * and a random int to any other, so an unknown server gets a new salt each time one is built.
 */
package unnamed;

import java.util.Random;

public final class ServerInfo {
    public int type;
    public String host;
    public String label;
    public int salt;

    public ServerInfo(String host, int type) {
        this.host = host;
        this.type = type;
        init();
    }

    private void init() {
        if (host.equals("licensing-a.example") && type == 1) {
            salt = 475;
        } else if (host.equals("licensing-b.example") && type == 2) {
            salt = 233;
        } else {
            //use random salt
            salt = new Random().nextInt();
        }
    }
}
