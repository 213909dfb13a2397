/*
 * Callbacks for connecting, receiving a JSON object, and disconnecting.
 */
package zentabex.lv.duraks;

import org.json.JSONObject;

public interface Response {

    void onConnect();
    void onData(JSONObject data);
    void onDisconnect();
}
