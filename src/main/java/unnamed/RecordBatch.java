package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class RecordBatch {
    final List<Long> ids = new ArrayList<>();
    final List<JSONObject> records = new ArrayList<>();
}
