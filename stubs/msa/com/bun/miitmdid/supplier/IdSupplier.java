// Stand-in for the device-id library com.bun.miitmdid (a device's OAID service): see MdidSdkHelper.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    void shutDown();
}
