/*
 * Stores only the oaid through SessionStore.save, then calls TrackingCore.sendPendingRecords;
 * vaid, aaid and udid are ignored.
 */
package unnamed;

import android.support.annotation.NonNull;

final class DeviceIdCallbackImpl implements DeviceIdCallback{
    @Override
    public void onDeviceIds(@NonNull String oaid, @NonNull String vaid, @NonNull String aaid, @NonNull String udid) {

        SessionStore.save(oaid, false);

        TrackingCore.sendPendingRecords();
    }
}
