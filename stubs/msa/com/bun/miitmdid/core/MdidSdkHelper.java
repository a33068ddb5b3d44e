// Stand-in for the device-id library com.bun.miitmdid, which asks the phone maker's service for
// the device's ids. There is no such device here: this one answers as a supported device, with ids
// made once per process, and calls the listener before it returns 0.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String OAID = UUID.randomUUID().toString();
    private static final String VAID = UUID.randomUUID().toString();
    private static final String AAID = UUID.randomUUID().toString();
    private static final String UDID = UUID.randomUUID().toString();

    /** The device's answer: 0 for a supported one, else the library's error code. Tests set it. */
    public static int deviceResult = 0;

    public static int InitSdk(Context context, boolean isLog, IIdentifierListener listener) {
        // Any nonzero code returns without calling the listener, even the delayed one, which the
        // library answers later through OnSupport.
        if (deviceResult != 0) {
            return deviceResult;
        }
        listener.OnSupport(true, new IdSupplier() {
            public String getOAID() {
                return OAID;
            }

            public String getVAID() {
                return VAID;
            }

            public String getAAID() {
                return AAID;
            }

            public String getUDID() {
                return UDID;
            }

            public void shutDown() {
            }
        });
        return 0;
    }
}
