// Stand-in for the device-id library com.bun.miitmdid (a device's OAID service): see MdidSdkHelper.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
