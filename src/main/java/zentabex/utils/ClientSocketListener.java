/*
 * Callbacks for a Socket connecting, delivering read bytes, and disconnecting.
 */
package zentabex.utils;

import java.nio.ByteBuffer;

public interface ClientSocketListener {

    void onConnected(Socket conn);
    void onData(Socket conn, ByteBuffer buffer, int read);
    void onDisconnect(Socket conn);
}
