/*
 * Turns the HTTP response on one client connection into a StreamResponseMessage and passes it to a
 * listener. A response head creates the message with status and headers, each content part sets
 * the body, and the last part calls the listener and closes the channel. Behind the aggregator in
 * StreamClientInitializer, one FullHttpResponse is both head and last content, so all three steps
 * run in a single call.
 */
package org.teleal.cling.transport.impl.netty;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;

public class UpnpStreamClientHandler extends SimpleChannelInboundHandler<HttpObject> {

	private static final String TAG = TextUtil.makeTag(UpnpStreamClientHandler.class);
	
	private final AndroidUpnpApplication androidUpnpApplication;
	/**
	 * Created from the response head and filled from the content; updateResponse and the listener
	 * call read it, so content must follow a head on the same handler.
	 */
	private StreamResponseMessage responseMessage;
	private final ReceiveResponseMessageListener receiveResponseMessageListener;
	
    public UpnpStreamClientHandler(AndroidUpnpApplication androidUpnpApplication, ReceiveResponseMessageListener receiveResponseMessageListener) {
        this.androidUpnpApplication = androidUpnpApplication;
        this.receiveResponseMessageListener = receiveResponseMessageListener;
    }

	@Override
	public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
		// While network activity is disabled, messages are dropped here: no response is passed on
		// and the channel is not closed by this handler.
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			if (msg instanceof HttpResponse) {
		        HttpResponse response = (HttpResponse) msg;
		        
		        responseMessage = createResponse(response);
		    }
	
		    if (msg instanceof HttpContent) {
		        HttpContent content = (HttpContent) msg;
		        
		        updateResponse(content);
		        
		        // Last content: hand over the complete response, then close the connection, whose
		        // close StreamClientImpl waits for
		        if (content instanceof LastHttpContent) {
		        	// Passes null when createResponse saw status -1.
		        	receiveResponseMessageListener.onReceive(responseMessage);
		        	
		        	ctx.close();
		        }
		    }
        }
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// Closing ends StreamClientImpl's wait on closeFuture; when this happens before onReceive,
		// the sender gets null.
		ctx.close();
	}

    /**
     * Builds the message from the status code and reason phrase, copying each header name with all
     * its values into UpnpHeaders, so repeated headers keep every value.
     */
    protected StreamResponseMessage createResponse(HttpResponse clientResponse) {
        StreamResponseMessage responseMessage = null;

        // -1 marks a missing or invalid status line; the method then returns null.
        if (clientResponse.getStatus().code() == -1) {
            Clog.v(TAG, "Did not receive valid HTTP response");
        } else {
            UpnpResponse statusCode = new UpnpResponse(clientResponse.getStatus().code(), clientResponse.getStatus().reasonPhrase());
            Clog.va(TAG, "Received response: ", statusCode);
            responseMessage = new StreamResponseMessage(statusCode);
        	Map<String, List<String>> m = new HashMap<>();
        	HttpHeaders elHeader = clientResponse.headers();
        	for (String name : elHeader.names()) {
        		m.put(name, elHeader.getAll(name));
        	}
        	responseMessage.setHeaders(new UpnpHeaders(m));
        }

        return responseMessage;
    }

    protected void updateResponse(HttpContent content) {

    	try{
	        // Copies the readable bytes; the buffer itself is released by
	        // SimpleChannelInboundHandler after channelRead0 returns.
	        byte[] data = ByteBufUtil.getBytes(content.content());
	
	        // Behind the aggregator this runs once with the whole body; e.g. a 2048-byte text/xml
	        // body becomes the message's string body through setBodyCharacters, while a binary
	        // type keeps raw bytes.
	        if (data != null && data.length > 0 && responseMessage.isContentTypeMissingOrText()) {
	            Clog.v(TAG, "Response contains textual entity body, converting then setting string on message");
	            responseMessage.setBodyCharacters(data);
	        } else if (data != null && data.length > 0) {
	            Clog.v(TAG, "Response contains binary entity body, setting bytes on message");
	            responseMessage.setBody(UpnpMessage.BodyType.BYTES, data);
	        } else {
	            Clog.v(TAG, "Response did not contain entity body");
	        }
	
	        Clog.va(TAG, "Response message complete: ", responseMessage);
        } catch (final Exception e){
        	// A failure here is only logged; channelRead0 still calls the listener and closes the
        	// channel afterwards.
        	Clog.wtf(TAG, e);
        }
    }
	
	/**
	 * Implemented by StreamClientImpl, whose sendRequest reads what onReceive stored once the
	 * channel has closed.
	 */
	public interface ReceiveResponseMessageListener {
		public void onReceive(StreamResponseMessage responseMessage);
	}
}
