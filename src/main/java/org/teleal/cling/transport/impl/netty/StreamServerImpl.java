package org.teleal.cling.transport.impl.netty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.teleal.cling.android.AndroidNetworkAddressFactory;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;

/**
 * @see org.jupnp.transport.spi.StreamServer
 */
public class StreamServerImpl implements StreamServer<StreamServerConfigurationImpl> {

    private static final String TAG = TextUtil.makeTag(StreamServerImpl.class);

    protected final Context context;
    protected final StreamServerConfigurationImpl configuration;

    private NioEventLoopGroup bossGroup;
    private NioEventLoopGroup workerGroup;
	private static final boolean SSL = false;
	/**
	 * This field is static, so it is shared by all instances. init on any instance skips setup
	 * while an existing channel reports isActive() as true.
	 */
	private static Channel channel;

    public StreamServerImpl(Context context, StreamServerConfigurationImpl configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public StreamServerConfigurationImpl getConfiguration() {
        return configuration;
    }

    private boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
        // Setup runs only when there is no channel yet or channel.isActive() is false. Otherwise the call
        // changes nothing.
        if(channel == null || !channel.isActive()){
	        bossGroup = new NioEventLoopGroup(1);
	        workerGroup = new NioEventLoopGroup();
	
	        try {
	        	ServerBootstrap elBootstrap = new ServerBootstrap();
	        	elBootstrap.option(ChannelOption.SO_BACKLOG, configuration.getTcpConnectionBacklog());
	        	elBootstrap.option(ChannelOption.SO_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(configuration.getSocketTimeout()));
	        	elBootstrap.option(ChannelOption.TCP_NODELAY, configuration.isTcpNoDelay());
	        	
	        	AndroidUpnpApplication application = (AndroidUpnpApplication) context.getApplicationContext();
	        	
                elBootstrap
                .group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(new StreamServerInitializer(null, router, application));

 
	        	bindToPort(elBootstrap);
	        	
	            // The port is read back from the bound channel because bindToPort may have fallen
	            // back to port 0, where the system picks a free port.
	            AndroidNetworkAddressFactory.streamServerPort = ((InetSocketAddress)channel.localAddress()).getPort();
	            
	            final String host = ((InetSocketAddress)channel.localAddress()).getHostName();
	            Clog.da(TAG, "Open your web browser and navigate to ", SSL? "https" : "http", "://", host, ":", AndroidNetworkAddressFactory.streamServerPort, '/');
	
	            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
	            // The bound port is stored under this preference key after every successful init.
	            editor.putInt("$limbic-stream-server-port", AndroidNetworkAddressFactory.streamServerPort);
				editor.commit();
	            
	        } catch (final Exception ex) {
	        	
	        	// Both groups were created earlier in this same call, and both get shutdownGracefully() before the
	        	// failure is rethrown.
	        	bossGroup.shutdownGracefully();
	        	workerGroup.shutdownGracefully();
	        	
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
    private void bindToPort(ServerBootstrap elBootstrap) throws InterruptedException {
    	
        int p = AndroidNetworkAddressFactory.streamServerPort;
        
        try {
        	channel = elBootstrap.bind(p).sync().channel();
        } catch (Throwable t) {
            AndroidNetworkAddressFactory.streamServerPort = 0;
            
            Clog.wa(TAG, "bind-to-port[", p, "]-failed");
            
            // Fall back to any free port
            channel = elBootstrap.bind(0).sync().channel();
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
            	// No quiet period, and awaited: a stop followed by a start within the quiet period
            	// found the closing channel still active and bound no server.
            	bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
            	workerGroup.shutdownGracefully();
            }
        } catch (final Throwable t) {
            Clog.w(TAG, "Exception shutdown server process: ", t);
        }
    }
    
    @Override
    public void run() {
    	
        // Wait until the server socket is closed.
    	try {
			channel.closeFuture().sync();
		} catch (InterruptedException e) {
            Clog.wtf(TAG, e);
		} finally {
            // Shut down all event loops to terminate all threads. As in stop(), an instance whose
            // init found the shared channel active has none.
            if (bossGroup != null) {
            	bossGroup.shutdownGracefully();
            	workerGroup.shutdownGracefully();
            }
		}
    }
}
