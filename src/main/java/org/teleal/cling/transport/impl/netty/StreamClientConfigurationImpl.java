package org.teleal.cling.transport.impl.netty;

import java.util.concurrent.ExecutorService;

import org.jupnp.model.ServerClientTokens;
import org.jupnp.transport.spi.StreamClientConfiguration;

/**
 * @see org.jupnp.transport.spi.StreamClient
 */
public class StreamClientConfigurationImpl implements StreamClientConfiguration {

    private boolean keepAlive;

    /**
     * Timeouts are kept in whole seconds. StreamClientImpl converts them to milliseconds, so the
     * default of 5 becomes 5000.
     */
    private int connectionTimeoutInSeconds;
    private int socketTimeoutInSeconds;

    public StreamClientConfigurationImpl() {
        // Defaults
    	this.keepAlive = false;
        this.connectionTimeoutInSeconds = 5;
        this.socketTimeoutInSeconds = 5;
    }

    /**
     * StreamClientImpl only logs this value. Its requests carry "Connection: close" whatever this
     * returns.
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int getConnectionTimeout() {
        return connectionTimeoutInSeconds;
    }

    public void setConnectionTimeout(int connectionTimeoutInSeconds) {
        this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
    }

    public int getSocketTimeout() {
        return socketTimeoutInSeconds;
    }

    public void setSocketTimeout(int socketTimeoutInSeconds) {
        this.socketTimeoutInSeconds = socketTimeoutInSeconds;
    }

    /**
     * The <tt>User-Agent</tt> to perform requests to TCP/HTTP streams.
     *
     * @param majorVersion The UDA major version number to be included in the header.
     * @param minorVersion The UDA minor version number to be included in the header.
     * @return The UPnP user agent value as native header, a human-readable <tt>String</tt>.
     */
    @Override
    public String getUserAgentValue(int majorVersion, int minorVersion) {
        // A new token object is built on each call, so the value follows whatever UDA version the
        // caller passes.
        return new ServerClientTokens(majorVersion, minorVersion).toString();
    }

    /**
     * StreamClientImpl sends each request on the calling thread.
     */
    @Override
    public ExecutorService getRequestExecutorService() {
        return null;
    }

    @Override
    public int getTimeoutSeconds() {
        return socketTimeoutInSeconds;
    }

    @Override
    public int getRetryIterations() {
        return 0;
    }

    @Override
    public int getLogWarningSeconds() {
        return 5;
    }

    @Override
    public int getRetryAfterSeconds() {
        return 0;
    }

}
