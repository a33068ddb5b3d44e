/*
 * Contract between DeviceIdListener and its consumer; on the failure paths DeviceIdListener passes
 * unknown for all four values.
 */
package unnamed;

import android.support.annotation.NonNull;

/**
 * contain oaid, vaid, aaid, udid
 * will be called after get the device ids well or fail to call sdk
 */
public interface DeviceIdCallback {
    void onDeviceIds(@NonNull String oaid, @NonNull String vaid, @NonNull String aaid, @NonNull String udid);
}
