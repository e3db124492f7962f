package org.teleal.cling.transport.impl.netty;

import b.a.c.aq;
import b.a.c.l;
import b.a.d.a.b.ac;
import b.a.d.a.b.ai;
import b.a.d.a.b.o;
import b.a.d.a.b.t;
import b.a.d.a.b.w;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.model.message.UpnpMessage;
import org.teleal.cling.model.message.UpnpResponse;

/**
 * StreamClientInitializer creates one instance per connection. The response built from the head is
 * kept here until the content parts arrive.
 */
public class UpnpStreamClientHandler extends aq<w> {

	private static final String TAG = TextUtil.makeTag(UpnpStreamClientHandler.class);
	
	private final AndroidUpnpApplication androidUpnpApplication;
	private StreamResponseMessage responseMessage;
	private final ReceiveResponseMessageListener receiveResponseMessageListener;
	
    public UpnpStreamClientHandler(AndroidUpnpApplication androidUpnpApplication, ReceiveResponseMessageListener receiveResponseMessageListener) {
        this.androidUpnpApplication = androidUpnpApplication;
        this.receiveResponseMessageListener = receiveResponseMessageListener;
    }

	@Override
	public void channelRead0(l ctx, w msg) {
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			// Both checks run rather than else-if. A message of both types is handled as head
			// first, then as content.
			if (msg instanceof ac) {
		        ac response = (ac) msg;
		        
		        responseMessage = createResponse(response);
		    }
	
		    if (msg instanceof o) {
		        o content = (o) msg;
		        
		        updateResponse(content);
		        
		        // Last content: close the connection and hand over the complete response
		        if (content instanceof ai) {
		        	ctx.m();
		        	
		        	// The listener receives null when createResponse found status -1.
		        	receiveResponseMessageListener.onReceive(responseMessage);
		        }
		    }
        }
	}
	
	@Override
	public void exceptionCaught(l ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.m();
	}

    protected StreamResponseMessage createResponse(ac clientResponse) {
        StreamResponseMessage responseMessage = null;

        // A status of -1 yields null. A non-empty body that arrives later then fails inside
        // updateResponse, and that failure is only logged.
        if (clientResponse.g().a() == -1) {
            Clog.v(TAG, "Did not receive valid HTTP response");
        } else {
            UpnpResponse statusCode = new UpnpResponse(clientResponse.g().a(), clientResponse.g().b());
            Clog.va(TAG, "Received response: ", statusCode);
            responseMessage = new StreamResponseMessage(statusCode);
        	Map<String, List<String>> m = new HashMap<>();
        	t elHeader = clientResponse.d();
        	// Each header name maps to all of its values, so repeated headers keep every value.
        	for (String name : elHeader.c()) {
        		m.put(name, elHeader.c(name));
        	}
        	responseMessage.setHeaders(new UpnpHeaders(m));
        }

        return responseMessage;
    }

    protected void updateResponse(o content) {

    	try{
	        byte[] data = content.a().z();
	
	        // Absent or empty data leaves the body untouched. The text-or-binary choice depends on
	        // the Content-Type stored by createResponse.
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
        	Clog.wtf(TAG, e);
        }
    }
	
	public interface ReceiveResponseMessageListener {
		public void onReceive(StreamResponseMessage paramStreamResponseMessage);
	}
}
