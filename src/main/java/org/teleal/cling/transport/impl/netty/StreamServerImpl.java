package org.teleal.cling.transport.impl.netty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import b.a.c.b.e;
import b.a.c.d;
import b.a.c.q;
import b.a.d.b.a_2;
import b.a.d.b.b_2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidNetworkAddressFactory;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.spi.InitializationException;
import org.teleal.cling.transport.spi.StreamServer;

/**
 * @see org.teleal.cling.transport.spi.StreamServer
 */
public class StreamServerImpl implements StreamServer<StreamServerConfigurationImpl> {

    private static final String TAG = TextUtil.makeTag(StreamServerImpl.class);

    protected final Context context;
    protected final StreamServerConfigurationImpl configuration;

    private e bossGroup;
    private e workerGroup;
	private static final boolean SSL = false;
	/**
	 * This field is static, so it is shared by all instances. init on any instance skips setup
	 * while an existing channel reports y() as true.
	 */
	private static d channel;

    public StreamServerImpl(Context context, StreamServerConfigurationImpl configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public StreamServerConfigurationImpl getConfiguration() {
        return configuration;
    }

    private boolean paused;

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
        // Setup runs only when there is no channel yet or channel.y() is false. Otherwise the call
        // changes nothing.
        if(channel == null || !channel.y()){
	        bossGroup = new e(1);
	        workerGroup = new e();
	
	        try {
	        	b.a.a.d elBootstrap = new b.a.a.d();
	        	elBootstrap.a(q.r, configuration.getTcpConnectionBacklog());
	        	elBootstrap.a(q.s, Integer.valueOf((int) TimeUnit.SECONDS.toMillis(configuration.getSocketTimeout())));
	        	elBootstrap.a(q.y, configuration.isTcpNoDelay());
	        	
	        	AndroidUpnpApplication application = (AndroidUpnpApplication) context.getApplicationContext();
	        	
                ((b.a.a.d)((b.a.a.d)((b.a.a.d)elBootstrap
                .a(bossGroup, workerGroup)).a(b.a.c.c.a.a_2.class))
                .a(new b_2(a_2.INFO)))
                .b(new StreamServerInitializer(null, router, application));

 
	        	bindToPort(elBootstrap);
	        	
	            // The port is read back from the bound channel because bindToPort may have fallen
	            // back to port 0, where the system picks a free port.
	            AndroidNetworkAddressFactory.streamServerPort = ((InetSocketAddress)channel.d()).getPort();
	            
	            final String port = ((InetSocketAddress)channel.d()).getHostName();
	            Clog.da(TAG, "Open your web browser and navigate to ", SSL? "https" : "http", "://", port, ":", AndroidNetworkAddressFactory.streamServerPort, '/');
	
	            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
	            // The bound port is stored under this preference key after every successful init.
	            editor.putInt("$limbic-stream-server-port", AndroidNetworkAddressFactory.streamServerPort);
				editor.commit();
	            
	        } catch (final Exception ex) {
	        	
	        	// Both groups were created earlier in this same call, and both get j() before the
	        	// failure is rethrown.
	        	bossGroup.j();
	        	workerGroup.j();
	        	
                // bindAddress and getListenPort appear only in this message. Binding itself used
                // streamServerPort.
                throw new InitializationException(
                        "Could not initialize " + getClass().getSimpleName() + ": [ " + bindAddress.toString() + ":" + configuration.getListenPort() + " ] " + ex.toString(),
                        ex
                );
	        }
	    }
    }
    
    /**
     * Tries the last known port first. On any failure it resets the port to 0 and binds to 0, and
     * a failure of that second attempt propagates to init.
     */
    private void bindToPort(b.a.a.d elBootstrap) throws InterruptedException {
    	
        int p = AndroidNetworkAddressFactory.streamServerPort;
        
        try {
        	channel = elBootstrap.a(p).f().e();
        } catch (Throwable t) {
            AndroidNetworkAddressFactory.streamServerPort = 0;
            
            Clog.wa(TAG, "bind-to-port[", p, "]-failed");
            
            // Fall back to any free port
            channel = elBootstrap.a(0).f().e();
        }
    }
    
    @Override
    public synchronized int getPort() {
        return AndroidNetworkAddressFactory.streamServerPort;
    }

    @Override
    public synchronized void stop() {
    	try {
            // bossGroup is null only if setup never ran on this instance. workerGroup is assigned
            // together with it, so checking one covers both.
            if(bossGroup != null){
            	bossGroup.j();
            	workerGroup.j();
            }
        } catch (final Throwable t) {
            Clog.w(TAG, "Exception shutdown server process: ", t);
        }
    }
    
    @Override
    public void run() {
    	
        // Wait until the server socket is closed.
    	try {
			channel.k().f();
		} catch (InterruptedException e) {
            Clog.wtf(TAG, e);
		} finally {
            // Shut down all event loops to terminate all threads.
        	bossGroup.j();
        	workerGroup.j();
		}
    }
}
