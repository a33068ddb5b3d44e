package unnamed;

import android.util.Base64;

final class Base64Util {
    static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
