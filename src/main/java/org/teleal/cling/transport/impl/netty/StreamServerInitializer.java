/*
 * Sets up the pipeline of each accepted server connection: an optional TLS handler, the HTTP
 * server codec, a 1 MiB aggregator and UpnpStreamServerHandler, which routes the request through
 * the Router. When the application reports network activity disabled at accept time, none of these
 * handlers is added.
 */
package org.teleal.cling.transport.impl.netty;

import io.netty.channel.socket.SocketChannel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;

import org.teleal.cling.android.AndroidUpnpApplication;
import org.jupnp.transport.Router;

public class StreamServerInitializer extends ChannelInitializer<SocketChannel>{

    /**
     * When null, no TLS handler is added to the pipeline.
     */
    private final SslContext sslCtx;
    private final Router router;
    private final AndroidUpnpApplication androidUpnpApplication;
    
    public StreamServerInitializer(final SslContext sslCtx, final Router router, final AndroidUpnpApplication androidUpnpApplication) {
        this.sslCtx = sslCtx;
        this.router = router;
        this.androidUpnpApplication = androidUpnpApplication;
    }
    
	@Override
	public void initChannel(SocketChannel ch) {
		// Checked once per accepted connection: a connection accepted while disabled keeps no HTTP
		// handlers, even if activity is enabled later.
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			ChannelPipeline pipeline = ch.pipeline();
	        if (this.sslCtx != null) {
	        	pipeline.addLast(this.sslCtx.newHandler(ch.alloc()));
	        }
	
	        pipeline.addLast(new HttpServerCodec());
	        // One message per request, however many parts the body arrives in
	        pipeline.addLast(new HttpObjectAggregator(1024 * 1024));
	
	        // A new instance per connection, because the handler keeps per-request state in
	        // fields.
	        pipeline.addLast(new UpnpStreamServerHandler(this.router, this.androidUpnpApplication));
	    }
		
	}

}
