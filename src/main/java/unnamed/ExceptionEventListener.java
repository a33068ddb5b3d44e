/*
 * Forwards each map it is given to TrackingCore.setEvent under the event name exception.
 */
package unnamed;

import java.util.Map;

final class ExceptionEventListener implements MapEventCallback {

    @Override
    public void onEvent(Map map) {
        TrackingCore.setEvent("exception", map);
    }
}
