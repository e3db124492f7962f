/*
 * Serves one HTTP request per server connection. channelRead converts the request head into a
 * StreamRequestMessage, then hands the body to the Router as a LocalUpnpStream. Its run fills in
 * the body, asks the UPnP protocol layer for a response, writes it back and closes the connection
 * after the write. Head and body share the requestMessage field, so the head must be read first;
 * behind the aggregator one FullHttpRequest is both. Responses are queued with ctx.write and sent
 * by an explicit flush, either in run or in channelReadComplete.
 */
package org.teleal.cling.transport.impl.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.UpnpStream;

public class UpnpStreamServerHandler extends ChannelInboundHandlerAdapter {

	private static final String TAG = TextUtil.makeTag(UpnpStreamServerHandler.class);
	/**
	 * Five-byte body written when a response has no body and for the 404 and 500 replies, so those
	 * carry Content-Length: 5.
	 */
	private static final byte[] CONTENT = {'E', 'M', 'P', 'T', 'Y'};   		
	
	private final Router router;
	private final AndroidUpnpApplication androidUpnpApplication;
    private boolean keepAlive;
	/**
	 * Written by transformRequest on the event loop and read later by LocalUpnpStream.run, on
	 * whichever thread the Router runs the stream.
	 */
	private StreamRequestMessage requestMessage;
	
    public UpnpStreamServerHandler(Router router, AndroidUpnpApplication androidUpnpApplication) {
        this.router = router;
        this.androidUpnpApplication = androidUpnpApplication;
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    	// Sends whatever was written during this read; writes made later in run are flushed there.
    	ctx.flush();
    }
    
	@Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
		// When disabled, the message is released at once, since no stream will take ownership of
		// it.
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			if (msg instanceof HttpRequest) {
	            HttpRequest request = (HttpRequest) msg;
	            try {
	            	transformRequest(request);
	            } catch (RuntimeException e) {
	            	// Not routed, so LocalUpnpStream will not free it
	            	ReferenceCountUtil.release(msg);
	            	// Rethrown so Netty passes it to exceptionCaught, which logs it and closes the
	            	// connection without a response.
	            	throw e;
	            }
	        }
	        
	        if (msg instanceof HttpContent) {
	        	// The stream takes ownership of msg and releases it in run after copying the body.
	        	router.received(new LocalUpnpStream(router.getProtocolFactory(), ctx, (HttpContent) msg));
	        }
        } else {
        	ReferenceCountUtil.release(msg);
        }
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}
	
	private void transformRequest(HttpRequest request) {
        Clog.va(TAG, "Processing HTTP request: ", request.getMethod().name(), " ", request.getUri());
        
        // URI.create throws IllegalArgumentException on a malformed request target; being a
        // RuntimeException, it is released and rethrown by channelRead.
        requestMessage = new StreamRequestMessage(UpnpRequest.Method.getByHttpName(request.getMethod().name()), URI.create(request.getUri()));
        
        if (requestMessage.getOperation().getMethod().equals(UpnpRequest.Method.UNKNOWN)) {
            Clog.v(TAG, "Method not supported by UPnP stack: ", request.getMethod().name());
            // Any method that getByHttpName maps to UNKNOWN stops processing here, with the same
            // release-and-rethrow path.
            throw new RuntimeException("Method not supported: " + request.getMethod().name());
        }

        // Only an exact match on HTTP_1_1 records minor version 1. Any other version is recorded as
        // 0.
        requestMessage.getOperation().setHttpMinorVersion(request.getProtocolVersion().equals(HttpVersion.HTTP_1_1) ? 1 : 0);
        Clog.va(TAG, "Created new request message: ", requestMessage);
        // Every header name with all its values goes into UpnpHeaders, so repeated headers keep
        // each value.
        Map<String, List<String>> m = new HashMap<>();
    	HttpHeaders elHeader = request.headers();
    	for (String name : elHeader.names()) {
    		m.put(name, elHeader.getAll(name));
    	}
    	requestMessage.setHeaders(new UpnpHeaders(m));

        // True for HTTP/1.1 without Connection: close, or for HTTP/1.0 with Connection:
        // keep-alive.
        keepAlive = HttpHeaders.isKeepAlive(request);
	}
	
	/**
	 * An inner class, so run reads the handler's requestMessage as it is when run executes, not as
	 * it was when the stream was created.
	 */
	private class LocalUpnpStream extends UpnpStream {
        private final HttpContent httpContent;
        private final ChannelHandlerContext ctx;

		protected LocalUpnpStream(ProtocolFactory protocolFactory, ChannelHandlerContext ctx, HttpContent msg) {
			super(protocolFactory);
			
			this.httpContent = msg;
			this.ctx = ctx;
		}

		@Override
		public void run() {
			try {
		        // Copied before the release below, so the body outlives the pooled buffer.
		        byte[] data = ByteBufUtil.getBytes(httpContent.content());
		        // The request came from the pooled aggregator and nothing downstream frees it
		        httpContent.release();
		        Clog.va(TAG, "Reading request body bytes: ", data.length); 
		
		        // Chooses the body type: e.g. a POST with text/xml or no Content-Type sets the
		        // string body, a binary type keeps raw bytes, and an empty body leaves the message
		        // without one.
		        if (data.length > 0 && requestMessage.isContentTypeMissingOrText()) {
		            Clog.v(TAG, "Request contains textual entity body, converting then setting string on message");
		            requestMessage.setBodyCharacters(data);
		        } else if (data.length > 0) {
		            Clog.v(TAG, "Request contains binary entity body, setting bytes on message");
		            requestMessage.setBody(UpnpMessage.BodyType.BYTES, data);
		        } else {
		            Clog.v(TAG, "Request did not contain entity body");
		        }
		
		        // Hands the message to the UPnP protocol layer through UpnpStream; a null result
		        // is answered with 404 below.
		        StreamResponseMessage responseMessage = process(requestMessage);
		        
		        if (responseMessage != null) {
		        	Clog.va(TAG, "Preparing HTTP response message: ", responseMessage);
	                byte[] bytes = responseMessage.hasBody() ? responseMessage.getBodyBytes() : null;
	                // -1 marks no body; with 0 or -1 the placeholder is sent, e.g. a 200 without
	                // body goes out with the five CONTENT bytes.
	                final int contentLength = bytes != null ? bytes.length : -1;
	                Clog.va(TAG, "Sending HTTP response message: ", responseMessage, " with content length: ", contentLength);
	                
	                // valueOf accepts any code; a standard one such as 200 maps to its usual
	                // reason phrase.
	                HttpResponseStatus elStatus = HttpResponseStatus.valueOf(responseMessage.getOperation().getStatusCode());
	                ByteBuf elContent = (contentLength > 0) ? Unpooled.wrappedBuffer(bytes) : Unpooled.wrappedBuffer(UpnpStreamServerHandler.CONTENT); 
					// OK is only the starting status. elStatus, taken from the router's status
					// code, is applied after the headers.
					FullHttpResponse elResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, elContent);
					HttpHeaders elHeader = new DefaultHttpHeaders();
					for (Map.Entry<String, List<String>> entry : responseMessage.getHeaders().entrySet()) {
						// add keeps every value of a name, so multi-valued headers are all
						// written.
						elHeader.add(entry.getKey(), entry.getValue());
					}
					elResponse.headers().add(elHeader);
					elResponse.setStatus(elStatus);
					// Taken from the buffer actually sent, so a bodiless reply declares 5 rather
					// than the -1 logged above.
					HttpUtil.setContentLength(elResponse, elContent.readableBytes());
					
					// CLOSE ends the connection once the write completes, so each connection
					// serves a single request.
					ctx.write(elResponse).addListener(ChannelFutureListener.CLOSE);
		        } else {
	                Clog.va(TAG, "Sending HTTP response status: ", 404);
	                
					FullHttpResponse elResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, Unpooled.wrappedBuffer(UpnpStreamServerHandler.CONTENT));
					
					ctx.write(elResponse).addListener(ChannelFutureListener.CLOSE);
		        }
		        
		        // Receives null on the 404 path.
		        responseSent(responseMessage);
		        // The writes above only queue the response; this flush sends it from the stream's
		        // thread.
		        ctx.flush();
		    } catch (Throwable t) {
		        Clog.v(TAG, "Exception occured during UPnP stream processing: ", t);
				
				try {
					// Any failure above, including one after a response was already written, leads
					// to a second write with INTERNAL_SERVER_ERROR. A failure of that write is only logged.
					FullHttpResponse elResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR, Unpooled.wrappedBuffer(UpnpStreamServerHandler.CONTENT));
					ctx.write(elResponse).addListener(ChannelFutureListener.CLOSE);
				} catch (Throwable t2) {
			        Clog.w(TAG, "Couldn't send error response: ", t2);
				}
				
		        // Reports the original failure, not a failure of the error write.
		        responseException(t);
		        // Sends the INTERNAL_SERVER_ERROR response queued above.
		        ctx.flush();
		    }
		}
	}
}
