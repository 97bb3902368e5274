package com.garvidor.library.apiclient.models.user;

import lombok.Data;

/**
 * Where the user's XMPP service lives: the host to connect to, the XMPP domain (service name) and
 * the port.
 */
@Data
public class BrandDomain {
    private String hostname;
    private String serviceName;
    private Integer port;

    public BrandDomain(String hostname, String serviceName, Integer port) {
        this.hostname = hostname;
        this.serviceName = serviceName;
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
