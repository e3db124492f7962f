package org.teleal.cling.transport.impl.netty;

import b.a.c.c.f;
import b.a.c.o;
import b.a.c.u;
import b.a.d.a.b.ag;
import b.a.d.c.c;

import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.transport.Router;

public class StreamServerInitializer extends o<f>{

    private final c sslCtx;
    private final Router router;
    private final AndroidUpnpApplication androidUpnpApplication;
    
    public StreamServerInitializer(final c sslCtx, final Router router, final AndroidUpnpApplication androidUpnpApplication) {
        this.sslCtx = sslCtx;
        this.router = router;
        this.androidUpnpApplication = androidUpnpApplication;
    }
    
	@Override
	public void initChannel(f ch) {
		// When network activity is disabled, no handlers are added to the new connection, so
		// nothing on it reaches the router.
		if (!this.androidUpnpApplication.isNetworkActivityDisabled()) {
			u pipeline = ch.a();
	        if (this.sslCtx != null) {
	        	ch.b();
	        	pipeline.a(this.sslCtx.b());
	        }
	
	        // This is added before UpnpStreamServerHandler so the handler receives its output.
	        pipeline.a(new ag());
	
	        pipeline.a(new UpnpStreamServerHandler(this.router, this.androidUpnpApplication));
	    }
		
	}

}
