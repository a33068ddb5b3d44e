/*
 * Reads the device identifiers through MdidSdkHelper.InitSdk and forwards them to a
 * DeviceIdCallback. getDeviceIds starts the request and checks the returned code. For the error
 * codes it logs the reason and reports unknown for every id at once. For the asynchronous code the
 * ids arrive later through OnSupport, possibly on a worker thread. OnSupport reads all four ids
 * from the supplier and shuts it down before passing them on.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

/**
 * .DeviceIdListener : 设备ID获取
 */
public class DeviceIdListener implements IIdentifierListener {
    private static final String TAG = "fa";
    private DeviceIdCallback callback;

    public DeviceIdListener(DeviceIdCallback callback) {
        this.callback = callback;
    }

    private int initSdk(Context ctx) {
        // Passes this object as the listener, so OnSupport is the path by which the ids come back.
        return MdidSdkHelper.InitSdk(ctx, true, this);
    }

    // 获取设备ID结果回调
    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // With a null supplier the callback is never called, so the consumer gets neither ids nor
        // unknown on this path.
        if (supplier == null) {
            return;
        }
        String oaid = supplier.getOAID();
        String vaid = supplier.getVAID();
        String aaid = supplier.getAAID();
        String udid = supplier.getUDID();
        supplier.shutDown();

        /**------------获取到OAID得到值---------**/
        if (callback != null) {
            callback.onDeviceIds(oaid, vaid, aaid, udid);
        }
    }


    public void getDeviceIds(Context ctx) {
        long timeStart = System.currentTimeMillis();
        int errCode = initSdk(ctx);
        long timeCost = System.currentTimeMillis() - timeStart;

        // Per the log messages, codes 1008612, 1008613, 1008611 and 1008615 are failures and
        // report unknown ids. 1008614 means the result comes through OnSupport, so no callback is
        // made here. Any other code is only logged below.
        if (errCode == 1008612) {
            Log.e(TAG, "不支持的设备");

            if (callback != null) {
                callback.onDeviceIds("unknown", "unknown", "unknown", "unknown");
            }
        } else if (errCode == 1008613) {
            Log.e(TAG, "加载配置文件出错");

            if (callback != null) {
                callback.onDeviceIds("unknown", "unknown", "unknown", "unknown");
            }
        } else if (errCode == 1008611) {
            Log.e(TAG, "不支持的设备厂商");

            if (callback != null) {
                callback.onDeviceIds("unknown", "unknown", "unknown", "unknown");
            }
        } else if (errCode == 1008614) {
            Log.e(TAG, "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (errCode == 1008615) {
            Log.e(TAG, "反射调用出错");

            if (callback != null) {
                callback.onDeviceIds("unknown", "unknown", "unknown", "unknown");
            }
        }

        // timeCost covers only the InitSdk call, not the later asynchronous delivery.
        Log.d(getClass().getSimpleName(), "consume time:" + timeCost + "ms");
        Log.d(getClass().getSimpleName(), "return value: " + errCode);
    }
}
