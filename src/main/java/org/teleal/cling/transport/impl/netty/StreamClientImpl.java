/*
 * Sends one UPnP stream request at a time over a fresh Netty client connection and returns the
 * response built from the reply. sendRequest builds a bootstrap whose pipeline comes from
 * StreamClientInitializer, with this object as the listener. It connects, writes one full HTTP/1.1
 * request with Connection: close, and blocks until the channel closes. Meanwhile
 * UpnpStreamClientHandler, at the end of that pipeline, calls onReceive, which stores the response
 * in a field that sendRequest reads after the close. The configuration supplies the connect and
 * read timeouts and the User-Agent value on every call.
 */
package org.teleal.cling.transport.impl.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.http.Headers;

/**
 * @see org.jupnp.transport.spi.StreamClient
 */
public class StreamClientImpl implements UpnpStreamClientHandler.ReceiveResponseMessageListener, StreamClient {

	private final static String TAG = TextUtil.makeTag(StreamClientImpl.class);
    /**
     * Shared zero-length array used when a request has no body or a body type other than STRING or
     * BYTES; wrapping it gives a buffer with no readable bytes, so Content-Length becomes 0.
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * Read on each send for both timeouts and the User-Agent value, so a change to it applies from
     * the next request on.
     */
    protected final StreamClientConfigurationImpl configuration;
    
    /**
     * Checked first in sendRequest: while it reports network activity disabled, no connection is
     * opened and null is returned. It is also handed to the pipeline, where the response handler
     * checks it again.
     */
    private final AndroidUpnpApplication androidUpnpApplication;
    
	/**
	 * Holds the response stored by onReceive for the request in progress. sendRequest is
	 * synchronized, so requests sent at once do not take each other's response.
	 */
	private StreamResponseMessage responseMessage;
    
    /**
     * Only stores its arguments and logs the keep-alive setting; no sockets or event loops are
     * created here, since each sendRequest makes its own.
     */
    public StreamClientImpl(StreamClientConfigurationImpl configuration, AndroidUpnpApplication androidUpnpApplication) throws InitializationException {
        this.configuration = configuration;
        this.androidUpnpApplication = androidUpnpApplication;
        Clog.va(TAG, "Using persistent HTTP stream client connections: ", configuration.isKeepAlive());
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    /**
     * Does nothing: there is no long-lived connection or event loop to suspend between requests.
     */
    public void pause() {
    }

    public void resume() {
    }
    
    /**
     * Returns null when network activity is disabled or when any step throws. Each call creates
     * its own eventLoopGroup and calls shutdownGracefully() on it in finally, whatever the outcome.
     */
    @Override
    public synchronized StreamResponseMessage sendRequest(final StreamRequestMessage requestMessage) {
    	// Stays null unless the exchange gets as far as the close, so a disabled network, a thrown
    	// step or a missing response all give null.
    	StreamResponseMessage elStreamResponseMessage = null;
    	// Cleared before sending, so a response stored by an earlier call is never returned for
    	// this one.
    	responseMessage = null;
    	    	
    	if (!androidUpnpApplication.isNetworkActivityDisabled()) {
    		Clog.va(TAG, "Preparing HTTP request message with method '", requestMessage.getOperation().getHttpMethodName(), "': ", requestMessage);
    		
            final URI requestURI = requestMessage.getOperation().getURI();
            String host = requestURI.getHost();
            int port = requestURI.getPort();
            
            final NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup();
            
            try {
		    	// The SSL context passed is null, so the pipeline starts with the HTTP codec and
		    	// no TLS handler.
		    	Bootstrap elBootstrap = new Bootstrap();
		    	elBootstrap.group(eventLoopGroup)
		    		.channel(NioSocketChannel.class)
		    		.handler(new StreamClientInitializer(null, androidUpnpApplication, this));
		    	// Timeouts are configured in seconds and converted to milliseconds, e.g. the
		    	// default 5 s becomes 5000.
		    	elBootstrap.option(ChannelOption.SO_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(configuration.getSocketTimeout()));
		    	// Bounds connect(): with the default 5 s, a host that has not accepted within 5000
		    	// ms makes sync() throw, which the catch logs, and null is returned.
		    	elBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) TimeUnit.SECONDS.toMillis(configuration.getConnectionTimeout()));
		    	elBootstrap.option(ChannelOption.SO_KEEPALIVE, false);
		    	
		    	// sync() blocks until connected and rethrows a connect failure, so the request
		    	// below is only built once a channel is open.
		    	Channel ch = elBootstrap.connect(host, port).sync().channel();
		    	// NIO channels ignore SO_TIMEOUT: this closes a connection that reads nothing for as
		    	// long, so an unanswered request does not hold up the requests waiting behind it.
		    	ch.pipeline().addFirst(new ReadTimeoutHandler(configuration.getSocketTimeout()));
		    	
		    	FullHttpRequest send = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(requestMessage.getOperation().getHttpMethodName()), requestURI.getRawPath(), Unpooled.wrappedBuffer(getRequestBody(requestMessage)));
		    	send.headers().set("Host", host);
		    	// Asks the server to end the connection after its response; each connection
		    	// carries this one request only.
		    	send.headers().set("Connection", "close");
		    	// A gzip reply is inflated by the HttpContentDecompressor in the client pipeline
		    	// before the handler sees it.
		    	send.headers().set("Accept-Encoding", "gzip");
		    	send.headers().set("User-Agent", getConfiguration().getUserAgentValue(requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
		    	// Runs after the fixed headers and uses set, so a message header with the same
		    	// name replaces Host, Connection, Accept-Encoding or User-Agent.
		    	applyHeaders(send.headers(), requestMessage.getHeaders());
		    	// Taken from the wrapped body, e.g. a 312-byte body gives Content-Length: 312 and
		    	// an empty body gives 0.
		    	HttpUtil.setContentLength(send, send.content().readableBytes());
		    	
		    	ch.writeAndFlush(send);
		    	
		    	// Wait until the connection is closed; the response arrives through onReceive
		    	ch.closeFuture().sync();
		    	
		    	// This takes what onReceive stored for this request, null if nothing came.
		    	elStreamResponseMessage = responseMessage;
            } catch (Throwable t) {
            	// Any failure, including an interrupt during either sync(), is only logged; the
            	// method then returns null.
            	Clog.wtf(TAG, t);
            } finally {
            	eventLoopGroup.shutdownGracefully();
            }
        }
    	
        return elStreamResponseMessage;
    }

    @Override
    public void stop() {
    }

    /**
     * Copies each UPnP header onto the Netty headers with set; when a name has several values,
     * each replaces the one before, so the last value in the list is the one sent.
     */
    protected void applyHeaders(HttpHeaders message, Headers headers) {
        Clog.va(TAG, "Writing upnpRequestHeaders on httpHeaders: ", headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        	for (String v : entry.getValue()) {
                String k = entry.getKey();
                Clog.v(TAG, "Setting header '", k, "': ", v);
                message.set(k, v);
            }
        }
    }

    /**
     * Gives the bytes that become the request content: a STRING body is encoded with getBytes() in
     * the platform default charset, a BYTES body is returned as stored, and no body or any other
     * type gives EMPTY_BODY.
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
	 * Called on the event loop thread by UpnpStreamClientHandler; sendRequest reads the stored
	 * value only after closeFuture().sync() returns.
	 */
	@Override
	public void onReceive(StreamResponseMessage responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
