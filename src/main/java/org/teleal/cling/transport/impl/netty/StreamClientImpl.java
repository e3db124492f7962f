package org.teleal.cling.transport.impl.netty;

import b.a.a.b_2;
import b.a.b.x;
import b.a.c.b.e;
import b.a.c.d;
import b.a.c.q;
import b.a.d.a.b.ah;
import b.a.d.a.b.t;
import b.a.d.a.b.v;
import b.a.d.a.b.z;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.transport.spi.InitializationException;
import org.teleal.cling.transport.spi.StreamClient;
import org.teleal.common.http.Headers;

/**
 * @see org.teleal.cling.transport.spi.StreamClient
 */
public class StreamClientImpl implements UpnpStreamClientHandler.ReceiveResponseMessageListener, StreamClient {

	private final static String TAG = TextUtil.makeTag(StreamClientImpl.class);
    private static final byte[] EMPTY_BODY = new byte[0];

    protected final StreamClientConfigurationImpl configuration;
    
    private final AndroidUpnpApplication androidUpnpApplication;
    
	/**
	 * Holds the last response stored by onReceive. It is shared by every request sent through this
	 * client instance.
	 */
	private StreamResponseMessage responseMessage;
    
    public StreamClientImpl(StreamClientConfigurationImpl configuration, AndroidUpnpApplication androidUpnpApplication) throws InitializationException {
        this.configuration = configuration;
        this.androidUpnpApplication = androidUpnpApplication;
        Clog.va(TAG, "Using persistent HTTP stream client connections: ", configuration.isKeepAlive());
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
    
    /**
     * Returns null when network activity is disabled or when any step throws. Each call creates
     * its own m_eventLoopGroup and calls j() on it in finally, whatever the outcome.
     */
    @Override
    public StreamResponseMessage sendRequest(final StreamRequestMessage requestMessage) {
    	StreamResponseMessage elStreamResponseMessage = null;
    	    	
    	if (!androidUpnpApplication.isNetworkActivityDisabled()) {
    		Clog.va(TAG, "Preparing HTTP request message with method '", requestMessage.getOperation().getHttpMethodName(), "': ", requestMessage);
    		
            final URI requestURI = requestMessage.getOperation().getURI();
            String host = requestURI.getHost();
            // URI.getPort returns -1 when the URI has no explicit port.
            int port = requestURI.getPort();
            
            final e m_eventLoopGroup = new e();
            
            try {
		    	b_2 elBootstrap = new b_2();
		    	elBootstrap.a(m_eventLoopGroup)
		    		.a(b.a.c.c.a.b_2.class)
		    		.a(new StreamClientInitializer(null, androidUpnpApplication, this));
		    	// Configured seconds become milliseconds narrowed to int, so the 5-second default
		    	// gives 5000.
		    	elBootstrap.a(q.s, Integer.valueOf((int) TimeUnit.SECONDS.toMillis(configuration.getSocketTimeout())));
		    	elBootstrap.a(q.d, Integer.valueOf((int) TimeUnit.SECONDS.toMillis(configuration.getConnectionTimeout())));
		    	elBootstrap.a(q.m, Boolean.valueOf(false));
		    	
		    	d ch = elBootstrap.a(host, port).f().e();
		    	
		    	// Only the raw path goes on the request line. A query string in the URI is not
		    	// sent.
		    	z send = new b.a.d.a.b.b_2(ah.b_4, v.a(requestMessage.getOperation().getHttpMethodName()), requestURI.getRawPath(), x.a(getRequestBody(requestMessage)));
		    	send.d().b("Host", host);
		    	// These fixed headers are set first. applyHeaders then writes the message's own
		    	// headers with the same call.
		    	send.d().b("Connection", "close");
		    	send.d().b("Accept-Encoding", "gzip");
		    	send.d().b("User-Agent", getConfiguration().getUserAgentValue(requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
		    	applyHeaders(send.d(), requestMessage.getHeaders());
		    	
		    	ch.a(send);
		    	
		    	// Wait until the connection is closed; the response arrives through onReceive
		    	ch.k().f();
		    	
		    	// This takes whatever onReceive last stored in the shared field.
		    	elStreamResponseMessage = responseMessage;
            } catch (Throwable t) {
            	Clog.wtf(TAG, t);
            } finally {
            	m_eventLoopGroup.j();
            }
        }
    	
        return elStreamResponseMessage;
    }

    @Override
    public void stop() {
    }

    /**
     * Each value of a multi-valued header is passed separately under the same name.
     */
    protected void applyHeaders(t message, Headers headers) {
        Clog.va(TAG, "Writing upnpRequestHeaders on httpHeaders: ", headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        	for (String v : entry.getValue()) {
                String k = entry.getKey();
                Clog.v(TAG, "Setting header '", k, "': ", v);
                message.b(k, v);
            }
        }
    }

    /**
     * Strings are encoded with the platform default charset. A message without a body, or with any
     * other body type, yields the shared empty array.
     */
    protected byte[] getRequestBody(final StreamRequestMessage requestMessage) {

        if (!requestMessage.hasBody()) {
            return EMPTY_BODY;
        }

        if (requestMessage.getBodyType().equals(UpnpMessage.BodyType.STRING)) {
            return requestMessage.getBodyString().getBytes();
        } else if (requestMessage.getBodyType().equals(UpnpMessage.BodyType.BYTES)) {
            return requestMessage.getBodyBytes();
        }

        return EMPTY_BODY;

    }

	/**
	 * UpnpStreamClientHandler calls this once the last content part has been read.
	 */
	@Override
	public void onReceive(StreamResponseMessage paramStreamResponseMessage) {
		this.responseMessage = paramStreamResponseMessage;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
