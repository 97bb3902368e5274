package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.device.DeviceInfo;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

/**
 * {@link com.talvarix.core.Operation#GET_DEVICE_INFO} handler.
 */
public class GetDeviceInfo extends BaseHandler {

    /**
     * gets the device ID hash and signature
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @see DeviceInfo
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) {
        logEntry(getClass().getSimpleName(), startEvent);

        String deviceIdHash = DeviceInfo.getDeviceIdHash(caller);

        // set offline device sig
        String offlineSignature = DeviceInfo.getDeviceSignature(caller);
        output.put(ParamKey.DEV_DESCRIPTOR_OFFLINE, offlineSignature);

        // set device id hash
        output.put(ParamKey.FINGERPRINT, deviceIdHash);
    }
}
