package org.teleal.cling.transport.impl.netty;

import b.a.c.c.f;
import b.a.c.o;
import b.a.c.u;
import b.a.d.a.b.n;
import b.a.d.a.b.q;
import b.a.d.c.c;

import org.teleal.cling.android.AndroidUpnpApplication;

/**
 * Builds the pipeline for each outgoing connection. StreamClientImpl passes null for the SSL
 * context, so it never takes the SSL branch.
 */
public class StreamClientInitializer extends o<f> {
	
    private final c sslContext;
    private final AndroidUpnpApplication androidUpnpApplication;
    private final UpnpStreamClientHandler.ReceiveResponseMessageListener receiveResponseMessageListener;
	
	public StreamClientInitializer(c sslCtx, AndroidUpnpApplication androidUpnpApplication, UpnpStreamClientHandler.ReceiveResponseMessageListener receiveResponseMessagListener) {
        this.sslContext = sslCtx;
        this.androidUpnpApplication = androidUpnpApplication;
        this.receiveResponseMessageListener = receiveResponseMessagListener;
    }

	@Override
	public void initChannel(f aCh) {
        u pipeline = aCh.a();
        
        if (sslContext != null) {
        	aCh.b();
        	pipeline.a(sslContext.b());
        }

        // The order of addition matters. UpnpStreamClientHandler goes last so it receives what the
        // two earlier entries produce.
        pipeline.a(new n());
        pipeline.a(new q());

        pipeline.a(new UpnpStreamClientHandler(androidUpnpApplication, receiveResponseMessageListener));
		
	}

}
