package org.teleal.cling.transport.impl.netty;

import org.jupnp.transport.spi.StreamServerConfiguration;

/**
 * @see org.jupnp.transport.spi.StreamServer
 */
public class StreamServerConfigurationImpl implements StreamServerConfiguration {

    private final int listenPort;

    /**
     * Kept in whole seconds, as in StreamClientConfigurationImpl. StreamServerImpl converts it to
     * milliseconds.
     */
    private final int socketTimeoutInSeconds;

    public StreamServerConfigurationImpl(int listenPort) {
        this.listenPort = listenPort;
        // Defaults
        this.socketTimeoutInSeconds = 5;
    }

    @Override
    public int getListenPort() {
        return listenPort;
    }

    /**
     * Zero leaves the system default backlog.
     */
    public int getTcpConnectionBacklog() {
        return 0;
    }

    public int getSocketTimeout() {
        return socketTimeoutInSeconds;
    }

    public boolean isTcpNoDelay() {
        return true;
    }

}
