/*
 * Builds the pipeline of each client connection opened by StreamClientImpl: optional TLS, the HTTP
 * client codec, a decompressor, a 1 MiB aggregator and UpnpStreamClientHandler, which passes the
 * finished response to the listener given here.
 */
package org.teleal.cling.transport.impl.netty;

import io.netty.channel.socket.SocketChannel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;

import org.teleal.cling.android.AndroidUpnpApplication;

public class StreamClientInitializer extends ChannelInitializer<SocketChannel> {
	
    /**
     * When null, no TLS handler is added; StreamClientImpl passes null.
     */
    private final SslContext sslContext;
    private final AndroidUpnpApplication androidUpnpApplication;
    /**
     * Handed to each new UpnpStreamClientHandler, which calls it once per complete response.
     */
    private final UpnpStreamClientHandler.ReceiveResponseMessageListener receiveResponseMessageListener;
	
	public StreamClientInitializer(SslContext sslCtx, AndroidUpnpApplication androidUpnpApplication, UpnpStreamClientHandler.ReceiveResponseMessageListener receiveResponseMessageListener) {
        this.sslContext = sslCtx;
        this.androidUpnpApplication = androidUpnpApplication;
        this.receiveResponseMessageListener = receiveResponseMessageListener;
    }

	@Override
	public void initChannel(SocketChannel aCh) {
        ChannelPipeline pipeline = aCh.pipeline();
        
        if (sslContext != null) {
        	pipeline.addLast(sslContext.newHandler(aCh.alloc()));
        }

        // The order of addition matters. UpnpStreamClientHandler goes last so it receives what the
        // earlier entries produce.
        pipeline.addLast(new HttpClientCodec());
        // Inflates gzip or deflate bodies, matching the Accept-Encoding: gzip that
        // StreamClientImpl sends, before the aggregator joins the parts.
        pipeline.addLast(new HttpContentDecompressor());
        // One message per request, however many parts the body arrives in
        pipeline.addLast(new HttpObjectAggregator(1024 * 1024));

        // A new handler per channel, since it keeps the response it is building in a field.
        pipeline.addLast(new UpnpStreamClientHandler(androidUpnpApplication, receiveResponseMessageListener));
		
	}

}
