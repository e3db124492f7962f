package org.teleal.cling.transport.impl.netty;

import b.a.b.f;
import b.a.b.x;
import b.a.c.i;
import b.a.c.l;
import b.a.c.n;
import b.a.d.a.b.af;
import b.a.d.a.b.ah;
import b.a.d.a.b.c;
import b.a.d.a.b.e;
import b.a.d.a.b.m;
import b.a.d.a.b.o;
import b.a.d.a.b.t;
import b.a.d.a.b.z;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.model.message.UpnpMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.spi.UpnpStream;

public class UpnpStreamServerHandler extends n {

	private static final String TAG = TextUtil.makeTag(UpnpStreamServerHandler.class);
	/**
	 * This body is sent whenever a response has no bytes of its own, including the 404 and error
	 * replies.
	 */
	private static final byte[] CONTENT = {'E', 'M', 'P', 'T', 'Y'};   		
	
	private final Router router;
	private final AndroidUpnpApplication androidUpnpApplication;
    private boolean keepAlive;
	/**
	 * Each connection gets its own handler. transformRequest sets this field from the request
	 * head, and LocalUpnpStream reads it when the content arrives.
	 */
	private StreamRequestMessage requestMessage;
	
    public UpnpStreamServerHandler(Router router, AndroidUpnpApplication androidUpnpApplication) {
        this.router = router;
        this.androidUpnpApplication = androidUpnpApplication;
    }
    
    @Override
    public void channelReadComplete(l ctx) {
    	ctx.o();
    }
    
	@Override
    public void channelRead(final l ctx, final Object msg) {
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			// A message of both types sets requestMessage first and is then routed as content.
			if (msg instanceof z) {
	            z request = (z) msg;
	            transformRequest(request);
	        }
	        
	        if (msg instanceof o) {
	        	// The response is written from LocalUpnpStream.run, whenever the router runs it.
	        	router.received(new LocalUpnpStream(router.getProtocolFactory(), ctx, (o) msg));
	        }
        }
	}
	
	@Override
	public void exceptionCaught(l ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.m();
	}
	
	private void transformRequest(z request) {
        Clog.va(TAG, "Processing HTTP request: ", request.g().a(), " ", request.h());
        
        // URI.create throws on a malformed request target, as does the unknown-method check below.
        requestMessage = new StreamRequestMessage(UpnpRequest.Method.getByHttpName(request.g().a()), URI.create(request.h()));
        
        if (requestMessage.getOperation().getMethod().equals(UpnpRequest.Method.UNKNOWN)) {
            Clog.v(TAG, "Method not supported by UPnP stack: ", request.g().a());
            throw new RuntimeException("Method not supported: " + request.g().a());
        }

        // Only an exact match on ah.b_4 records minor version 1. Any other version is recorded as
        // 0.
        requestMessage.getOperation().setHttpMinorVersion(request.e().equals(ah.b_4) ? 1 : 0);
        Clog.va(TAG, "Created new request message: ", requestMessage);
        Map<String, List<String>> m = new HashMap<>();
    	t elHeader = request.d();
    	for (String name : elHeader.c()) {
    		m.put(name, elHeader.c(name));
    	}
    	requestMessage.setHeaders(new UpnpHeaders(m));

        keepAlive = t.a(request);
	}
	
	private class LocalUpnpStream extends UpnpStream {
        private final o httpContent;
        private final l ctx;

		protected LocalUpnpStream(ProtocolFactory protocolFactory, l ctx, o msg) {
			super(protocolFactory);
			
			this.httpContent = msg;
			this.ctx = ctx;
		}

		@Override
		public void run() {
			try {
		        byte[] data = httpContent.a().z();
		        Clog.va(TAG, "Reading request body bytes: ", data.length); 
		
		        if (data.length > 0 && requestMessage.isContentTypeMissingOrText()) {
		            Clog.v(TAG, "Request contains textual entity body, converting then setting string on message");
		            requestMessage.setBodyCharacters(data);
		        } else if (data.length > 0) {
		            Clog.v(TAG, "Request contains binary entity body, setting bytes on message");
		            requestMessage.setBody(UpnpMessage.BodyType.BYTES, data);
		        } else {
		            Clog.v(TAG, "Request did not contain entity body");
		        }
		
		        StreamResponseMessage responseMessage = process(requestMessage);
		        
		        if (responseMessage != null) {
		        	Clog.va(TAG, "Preparing HTTP response message: ", responseMessage);
	                byte[] bytes = responseMessage.hasBody() ? responseMessage.getBodyBytes() : null;
	                // -1 means no body and an empty array gives 0. In both cases CONTENT is sent
	                // instead.
	                final int contentLength = bytes != null ? bytes.length : -1;
	                Clog.va(TAG, "Sending HTTP response message: ", responseMessage, " with content length: ", contentLength);
	                
	                af elStatus = af.a(responseMessage.getOperation().getStatusCode());
	                f elContent = (contentLength > 0) ? x.a(bytes) : x.a(UpnpStreamServerHandler.CONTENT); 
					// af.d_3 is only the starting status. elStatus, taken from the router's status
					// code, is applied after the headers.
					m elResponse = new c(ah.b_4, af.d_3, elContent);
					t elHeader = new e();
					for (Map.Entry<String, List<String>> entry : responseMessage.getHeaders().entrySet()) {
						elHeader.a(entry.getKey(), entry.getValue());
					}
					elResponse.d().a(elHeader);
					elResponse.a(elStatus);
					
					ctx.c(elResponse).a(i.g);
		        } else {
	                // A null result from process is answered with 404 and the CONTENT body.
	                Clog.va(TAG, "Sending HTTP response status: ", 404);
	                
					m elResponse = new c(ah.b_4, af.w, x.a(UpnpStreamServerHandler.CONTENT));
					
					ctx.c(elResponse).a(i.g);
		        }
		        
		        // responseSent receives null in the 404 case.
		        responseSent(responseMessage);
		        ctx.o();
		    } catch (Throwable t) {
		        Clog.v(TAG, "Exception occured during UPnP stream processing: ", t);
				
				try {
					// Any failure above, including one after a response was already written, leads
					// to a second write with af.S. A failure of that write is only logged.
					m elResponse = new c(ah.b_4, af.S, x.a(UpnpStreamServerHandler.CONTENT));
					ctx.c(elResponse).a(i.g);
				} catch (Throwable t2) {
			        Clog.w(TAG, "Couldn't send error response: ", t2);
				}
				
		        // These calls run whether or not the error write succeeded.
		        responseException(t);
		        ctx.o();
		    }
		}
	}
}
