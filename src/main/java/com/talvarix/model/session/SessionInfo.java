/*
 * Fills the inherited status with a fixed decoded label, the code from the connection status, and
 * the payload with the container's JSON object.
 */
package com.talvarix.model.session;

import static com.talvarix.der.SimpleStringDecoder.decode;

import com.talvarix.model.ResponseBase;
import com.talvarix.model.session.params.ParamContainer;

public class SessionInfo extends ResponseBase {

    private static final String label = decode("5F03");

    public SessionInfo(ConnectionStatus connectionStatus, ParamContainer params) {
        this.status = label;
        this.code = connectionStatus.getCode();
        this.payload = params.getData();
    }
}
