package unnamed;

import java.util.Map;

interface MapEventCallback {
    void onEvent(Map map);
}
