/*
 * Connects this device to Wi-Fi Direct peers, and the application drives it through the static
 * adapter methods at the end. start binds a channel to a private looper thread, registers a
 * broadcast receiver, optionally connects straight to a target address, and begins discovery.
 * Peer-change broadcasts and the test thread's polling both request the peer list, and its
 * listener sorts the devices into a bounded queue that the test thread drains one at a time.
 * Connection broadcasts set groupFormed and report addresses to the callback. Discovery, peer
 * requests and test connections are skipped while the callback is busy or the application has
 * network activity disabled.
 */
package mobi.melmevia.android.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

/**
 * Joins peers over Wi-Fi Direct. start and stop run under lock. A background test thread takes
 * discovered peers one at a time and tries to connect to each. Channel callbacks and delayed
 * retries run on a private looper thread.
 */
public class WifiP2pConnector {
	
	private static final String LOG_TAG = FormatUtils.logTag(WifiP2pConnector.class);
	
	private final Context context;
	/**
	 * Obtained in start and null until then; the peer-request paths check it before use.
	 */
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	private boolean paused;
	private final ConnectionCallback listener;
	
	/**
	 * Framework peer-list results arrive here on the looper that was passed to initialize.
	 */
	private final WifiP2pManager.PeerListListener peerListListener;
	
	/**
	 * Capacity 10. The peer listener fills it and the test thread polls it.
	 */
	private final BlockingQueue<WifiP2pDevice> deviceQueue = new ArrayBlockingQueue<WifiP2pDevice>(10);

	private ConnectionTestThread testThread;
	private MessageThread handlerThread;

	/**
	 * Millis of the last requestPeers call. The test thread requests again once this is over 10
	 * seconds old.
	 */
	private long lastPeerRequestTime;
	/**
	 * Starts at 0. It is set by connect successes and by connected broadcasts, and
	 * cancelStaleConnect only acts 30 seconds after it.
	 */
	private long lastConnectTime;
	/**
	 * Set to the address that testConnection last got to; a connected broadcast reports it, and it
	 * is null if no test has run.
	 */
	private String lastTestAddress;

	/**
	 * The live looper thread. MessageThread creates, checks and nulls it under its own lock.
	 */
	private Thread messageThread;
	/**
	 * Guards the whole of start and the test-thread check in stop.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * True after a connected broadcast and false after a disconnected one. stop and
	 * cancelStaleConnect use it to choose removeGroup over cancelConnect.
	 */
	private final AtomicBoolean groupFormed = new AtomicBoolean(false);

	/**
	 * Empty until the this-device broadcast arrives; testConnection skips a target equal to it.
	 */
	private String thisDeviceAddress;

	/**
	 * Keeps the test thread's preferred-target checks at least 3 seconds apart.
	 */
	private long lastConnectCheckTime;

	/**
	 * When true, connectTo neither creates a group nor connects.
	 */
	private boolean passiveMode;

	/**
	 * The preferred peer. start tries it at once, and the test thread retries it every 3 seconds
	 * while it waits.
	 */
	private String targetAddress;

	/**
	 * The test thread calls discoverPeers again once this is over 180 seconds old.
	 */
	private long lastDiscoverTime;

	/**
	 * Only builds the peer listener and an unstarted looper helper; no framework call is made
	 * until start.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public WifiP2pConnector(Context context, ConnectionCallback listener, String thisDeviceAddress) {
		this.context = context;
		this.listener = listener;
		this.peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public final void onPeersAvailable(WifiP2pDeviceList peers) {
        		final Collection<WifiP2pDevice> refreshedPeers = peers.getDeviceList();
        		Clog.da(LOG_TAG, "near-peers-list-size[", refreshedPeers.size(), "]");
        		try {
        			final List<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
        			for (WifiP2pDevice device : refreshedPeers) {
        				devices.add(device);
        			}
        			// After sorting, a batch is queued in address order, with null-address devices
        			// first and null devices last.
        			Collections.sort(devices, new PeerAddressComparator(WifiP2pConnector.this));
        			// add throws once the queue is full, and the catch logs it. Devices added
        			// before that point stay queued and the rest are dropped: with 8 already
        			// queued and 5 arriving, 2 are added.
        			deviceQueue.addAll(devices);
        		} catch (Throwable e) {
        			Clog.wtf(LOG_TAG, e);
        		}
        	}
        };
		
		// Null is stored as empty. The this-device broadcast replaces it later.
		this.thisDeviceAddress = (thisDeviceAddress == null) ? "" : thisDeviceAddress;
		this.handlerThread = new MessageThread();
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void start(boolean passiveMode, final String targetAddress) throws InterruptedException {
		// These are written before the lock is taken, so a start call made while running still
		// replaces them, even though it then returns early.
		this.passiveMode = passiveMode;
		this.targetAddress = targetAddress;
		lock.lockInterruptibly();
		try {
			// A live test thread means an earlier start has not been stopped.
			if (isServiceRunning()) {
				Clog.d(LOG_TAG, "Always be started connection");
				return;
			}
			// The looper thread must be started before initialize, which binds the channel's
			// callbacks to its looper.
			handlerThread.start();
			intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// Waits up to 3 seconds. On timeout, null is what gets passed to initialize as the
			// looper.
			final Looper looper = handlerThread.waitForLooper(TimeUnit.SECONDS);
			channel = manager.initialize(context, looper, new WifiP2pManager.ChannelListener() {
				@Override
				public final void onChannelDisconnected() {
					Clog.d(LOG_TAG, "channel-disconnected");
				}
			});

			// On a restart the existing receiver object is unregistered and then registered again.
			// stop sets it to null, so the first start after stop builds a new one.
			if (receiver != null) {
				try {
					context.unregisterReceiver(receiver);
				} catch (Throwable e) {
					Clog.wtf(LOG_TAG, e);
				}
			} else {
				receiver = new StateReceiver();
			}
			context.registerReceiver(receiver, intentFilter);

			// A new test thread is made on each start, because a Java Thread cannot be started
			// twice.
			testThread = new ConnectionTestThread();
			testThread.start();
			// The target is tried before any discovery. On success it is stamped, so the test
			// thread skips it until the 15-second sweep removes the stamp.
			if (targetAddress != null && !targetAddress.isEmpty()) {
				connectTo(targetAddress, new WifiP2pManager.ActionListener() {
					@Override
					public final void onSuccess() {
						// This runs on the looper thread when the result comes back, and
						// testThread may have been replaced or stopped by then.
						if (testThread != null) {
							testThread.recordPeerTime(targetAddress);
						}
						Clog.d(LOG_TAG, "connection-to[", targetAddress, "]-success-by-wifi-direct");
						lastConnectTime = System.currentTimeMillis();
						if (listener != null) {
							listener.onPeerConnected(targetAddress);
						}
					}

					@Override
					public final void onFailure(int error) {
						Clog.d(LOG_TAG, "connection-to[", targetAddress, "]-failure-by-wifi-direct[", reason(error), "]");
					}
				});
			}
			// Discovery is started last, after the receiver is registered, so the peer-change
			// broadcasts it causes are received.
			startPeerDiscovery();
		} finally {
			lock.unlock();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void startPeerDiscovery() {
		if (!isNetworkDisabled()) {
			try {
				Clog.d(LOG_TAG, "init-discover-peers");
				manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
					@Override
					public final void onSuccess() {
						Clog.d(LOG_TAG, "init discover peers action success!");
					}

					@Override
					public final void onFailure(int reason) {
						Clog.da(LOG_TAG, "init-discover-peers-action-failure-by-reason[", reason(reason), "]");
						if (isNetworkDisabled()) {
							return;
						}
						try {
							// The listener passes itself to the retry, so every failure schedules
							// one more attempt until one succeeds or network activity becomes
							// disabled.
							final WifiP2pManager.ActionListener self = this;
							handlerThread.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (!isNetworkDisabled()) {
										manager.discoverPeers(channel, self);
									}
								}
							}, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));
						} catch (InterruptedException e) {
							Clog.i(LOG_TAG, e);
						}
					}

				});
				// Stamped when the request is issued, not when it succeeds, so the 180-second
				// refresh counts from here.
				lastDiscoverTime = System.currentTimeMillis();
			} catch (Throwable e) {
				Clog.wtf(LOG_TAG, e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void stop() throws InterruptedException {
		context.unregisterReceiver(receiver);
		receiver = null;
		// Devices still queued are dropped untried.
		deviceQueue.clear();

		try {
            // With a formed group the group is removed; otherwise any pending connect is
            // cancelled.
            if (!groupFormed.get()) {
                manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public final void onSuccess() {
                    }

                    @Override
                    public final void onFailure(int reason) {
                        Clog.da(LOG_TAG, "Cancel connect request failed. Reason :", reason(reason));
                    }
                });
            } else {
                manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public final void onSuccess() {
                    }

                    @Override
                    public final void onFailure(int reason) {
                        Clog.da(LOG_TAG, "Disconnect failed. Reason :", reason(reason));
                    }
                });
            }
		} catch (Throwable e) {
			Clog.wtf(LOG_TAG, e);
		}

		// stopPeerDiscovery only exists from API 16, so older devices leave discovery running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
					@Override
					public final void onSuccess() {
						Clog.d(LOG_TAG, "stop peer discovery action success!");
					}

					@Override
					public final void onFailure(int reason) {
						Clog.da(LOG_TAG, "stop-peers-discovery-action-failure-by-reason[", reason(reason), "]");
					}
				});
			} catch (Throwable e) {
				Clog.wtf(LOG_TAG, e);
			}
		}

		// Looper.quit discards pending retries, and callbacks bound to this looper no longer run.
		handlerThread.stop();
		lock.lockInterruptibly();
		try {
			if (!isServiceRunning()) {
				return;
			}
			// shutdown joins for at most 200 ms, so the thread may still be finishing when stop
			// returns.
			testThread.shutdown();
		} finally {
			lock.unlock();
		}
	}

	private boolean isServiceRunning() {
		// True from start until the test thread exits; start relies on it to ignore repeated
		// calls.
		return this.testThread != null && this.testThread.isAlive();
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void connectTo(final String deviceAddress, final WifiP2pManager.ActionListener listener) {
		if (!passiveMode) {
			manager.createGroup(channel, new WifiP2pManager.ActionListener() {
				@Override
				public final void onSuccess() {
					Clog.d(LOG_TAG, "success-creating-group");
				}

				@Override
				public final void onFailure(int reason) {
					Clog.d(LOG_TAG, "failure-creating-group[", reason(reason), "]");
					if (isNetworkDisabled()) {
						return;
					}
					try {
						final WifiP2pManager.ActionListener self = this;
						handlerThread.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (!isNetworkDisabled()) {
									manager.createGroup(channel, self);
								}
							}
						}, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));
					} catch (InterruptedException e) {
						Clog.i(LOG_TAG, e);
					}
				}
			});
			Clog.d(LOG_TAG, "connect-to[", deviceAddress, "]");
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = deviceAddress;
			// Push-button WPS, so no PIN is exchanged.
			config.wps.setup = WpsInfo.PBC;
			if (manager == null) {
				if (listener != null) {
					// Code 0 is the framework's ERROR value, so reason() logs it as ERROR before
					// the exception is thrown.
					listener.onFailure(0);
				}
				throw new IllegalStateException("can-not-connect[manager is null]");
			}
			manager.connect(channel, config, listener);
		} else {
			// In passive mode nothing is sent and listener is never called.
			Clog.d(LOG_TAG, "can-not-make-connection-to[", deviceAddress, "]in-passive mode");
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void cancelStaleConnect() {
		if (!isNetworkDisabled() && System.currentTimeMillis() - lastConnectTime >= TimeUnit.SECONDS.toMillis(30)) {
            try {
                if (!groupFormed.get()) {
                    manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public final void onSuccess() {
                            Clog.d(LOG_TAG, "cancel connect action success!");
                        }

                        @Override
                        public final void onFailure(int reason) {
                            Clog.da(LOG_TAG, "cancel-connect-action-failure-by-reason[", reason(reason), "]");
                        }
                    });
                    Clog.d(LOG_TAG, "cancel-connect");
                } else {
                    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public final void onSuccess() {
                            Clog.d(LOG_TAG, "remove group action success!");
                        }

                        @Override
                        public final void onFailure(int reason) {
                            Clog.da(LOG_TAG, "remove-group-action-failure-by-reason[", reason(reason), "]");
                        }
                    });
                    Clog.d(LOG_TAG, "remove-group");
                }
            } catch (Throwable e) {
                Clog.wtf(LOG_TAG, e);
            }
            try {
                // The same receiver and filter are unregistered and registered again; each step
                // logs its own throwable and does not stop the next.
                this.context.unregisterReceiver(this.receiver);
            } catch (Throwable e) {
                Clog.wtf(LOG_TAG, e);
            }
            try {
                if (this.testThread != null) {
                    this.testThread.peerTimestamps.clear();
                }
            } catch (Throwable e) {
                Clog.wtf(LOG_TAG, e);
            }
            try {
                this.context.registerReceiver(this.receiver, this.intentFilter);
            } catch (Throwable e) {
                Clog.wtf(LOG_TAG, e);
            }
        }
	}

    private boolean isNetworkDisabled() {
        // The application context must be a MeldariaApplication, or the cast throws
        // ClassCastException.
        return (this.listener != null && this.listener.isBusy())
                || ((MeldariaApplication) this.context.getApplicationContext()).isNetworkActivityDisabled();
    }

    private final class StateReceiver
			extends BroadcastReceiver {

		public final void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra reads as -1, which is neither enabled nor disabled.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					// paused is true only while P2P is enabled, and false for every other state,
					// -1 included.
					setPaused(true);
				} else {
					setPaused(false);
				}
				Clog.da(LOG_TAG, "P2P state changed - ", stateName(state));
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				if (!isNetworkDisabled() && manager != null) {
					Clog.d(LOG_TAG, "request-peers");
					// The result arrives later in peerListListener, which queues the devices.
					manager.requestPeers(channel, peerListListener);
					lastPeerRequestTime = System.currentTimeMillis();
					if (testThread != null) {
						// Stale keys are collected first, then removed.
						Collection<String> staleAddresses = new ArrayList<String>();
						for (Map.Entry<String, Long> peerTimestamp : testThread.peerTimestamps.entrySet()) {
							Long time = peerTimestamp.getValue();
							// For example, an address stamped at 10000 ms is removed by a
							// broadcast at 25001 ms, since 15001 > 15000.
							if (time != null && System.currentTimeMillis() - time > TimeUnit.SECONDS.toMillis(15)) {
								staleAddresses.add(peerTimestamp.getKey());
							}
						}
						for (String staleAddress : staleAddresses) {
							testThread.peerTimestamps.remove(staleAddress);
						}
					}
				}
				Clog.d(LOG_TAG, "P2P peers changed");
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null && networkInfo.isConnected()) {
					lastConnectTime = System.currentTimeMillis();
					if (listener != null) {
						// The reported address is whichever one testConnection last got to, and it
						// is null if none has yet, such as when only start's direct connect ran.
						listener.onPeerConnected(lastTestAddress);
					}
					groupFormed.set(true);
				} else {
					// Cleanup runs only when a formed group is lost. A disconnected broadcast
					// without a prior connection just keeps groupFormed false.
					if (groupFormed.get()) {
						try {
							cancelStaleConnect();
							if (listener != null) {
								// Null tells the callback that no peer is connected; the adapter
								// wrapper stores it as the connected address.
								listener.onPeerConnected(null);
							}
							if (testThread != null) {
								testThread.peerTimestamps.clear();
							}
						} catch (Throwable e) {
							Clog.wtf(LOG_TAG, e);
						}
					}
					groupFormed.set(false);
				}
				Clog.d(LOG_TAG, "P2P connection changed");
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				// Replaces the address given to the constructor, which testConnection then uses
				// for its self-check.
				thisDeviceAddress = device.deviceAddress;
				Clog.d(LOG_TAG, "this-wifi-device[name: ", device.deviceName, ", mac:", device.deviceAddress, "]");
				Clog.d(LOG_TAG, "P2P this device changed");
            } else {
				Clog.da(LOG_TAG, "P2P action[", action, "]");
			}
        }
	}

	private static String reason(int reason) {
		// Codes other than these four are logged as plain numbers.
		switch(reason) {
			case WifiP2pManager.BUSY:
				return "BUSY";
			case WifiP2pManager.ERROR:
				return "ERROR";
			case WifiP2pManager.NO_SERVICE_REQUESTS:
				return "NO_SERVICE_REQUESTS";
			case WifiP2pManager.P2P_UNSUPPORTED:
				return "P2P_UNSUPPORTED";
		}
		return Integer.toString(reason);
	}

	private static String stateName(int state) {
		// Any other state value, including -1, is logged as a number.
		switch (state) {
			case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
				return "WIFI_P2P_STATE_DISABLED";
			case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
				return "WIFI_P2P_STATE_ENABLED";
		}
		return Integer.toString(state);
	}

	private final class MessageThread
			implements Runnable, Thread.UncaughtExceptionHandler, LocalService {
		public volatile Handler handler;
		private volatile Looper looper;
        private final ReentrantLock lock = new ReentrantLock(false);
        private final Condition ready = this.lock.newCondition();

        public final void run() {
			// The lock is held while the handler and looper are set up, so waiters see both at
			// once.
			this.lock.lock();
            try {
                Looper.prepare();
                this.handler = new Handler() {
					public final void handleMessage(Message msg) {
						// Runnables posted through postDelayed are run by Handler itself and never
						// reach handleMessage; any plain message is only recycled.
						msg.recycle();
                    }
				};
				// signal wakes a single waiter, and only after this block unlocks. Other waiters
				// see the fields when their timed wait ends.
				this.ready.signal();
				looper = Looper.myLooper();
			} finally {
				this.lock.unlock();
			}

            // Blocks until stop calls quit.
            Looper.loop();
        }

		/**
		 * Returns false if a message thread is already alive; otherwise it starts a new one and
		 * returns without waiting for its looper.
		 */
		public final boolean start() {
            this.lock.lock();
            try {
				if ((WifiP2pConnector.this.messageThread != null)
						&& (WifiP2pConnector.this.messageThread.isAlive())) {
                    return false;
				}
				Clog.d(WifiP2pConnector.LOG_TAG, "wifi-p2p-service[messageThread]");
                WifiP2pConnector.this.messageThread = new Thread(this, "wifi-p2p-service[messageThread]");
                WifiP2pConnector.this.messageThread.setUncaughtExceptionHandler(this);
                WifiP2pConnector.this.messageThread.start();
			} finally {
				this.lock.unlock();
            }
            return true;
        }

		/**
		 * Returns false when no thread is alive. Otherwise it quits the looper, interrupts the
		 * thread and clears every reference to it.
		 */
		public final boolean stop() {
            this.lock.lock();
            try {
				if ((WifiP2pConnector.this.messageThread == null)
						|| (!WifiP2pConnector.this.messageThread.isAlive())) {
                    return false;
				}
				Clog.d(WifiP2pConnector.LOG_TAG, "stop-wifi-p2p-service[messageThread]");
				// Переводим looper в нерабочее состояние - вызываем его метод quit
				// Вызываем quit в блоке try-catch чтобы перехватить случай с его некорректной работой
                try {
                        this.looper.quit();
				} catch (Throwable e) {
					Clog.wtf(WifiP2pConnector.LOG_TAG, e);
                }
				// Прерываем тред сообщений
				WifiP2pConnector.this.messageThread.interrupt();
				// With the handler null, postDelayed waits or gives up until a new run sets it
				// again.
				this.handler = null;
				// A later start makes a new thread, even while this one is still ending, and waits
				// for its looper, not this quit one
				this.looper = null;
				WifiP2pConnector.this.messageThread = null;
			} finally {
				this.lock.unlock();
            }
            return true;
        }

		/**
		 * The lock is reentrant, so postDelayed can call this while already holding it.
		 */
		public final boolean isStarted() {
            this.lock.lock();
            try {
				if ((WifiP2pConnector.this.messageThread == null)
						|| (!WifiP2pConnector.this.messageThread.isAlive())) {
                    return false;
				}
			} finally {
				this.lock.unlock();
            }
            return true;
        }

		/**
		 * Returns without posting if the thread is not started. Otherwise it waits for a handler
		 * in awaitPeriod-millisecond steps, then schedules runnable delay ms later; an interrupt
		 * during the wait throws InterruptedException to the caller.
		 */
		public final void postDelayed(Runnable runnable, long delay, long awaitPeriod) throws InterruptedException {
            this.lock.lock();
            try {
				if (!isStarted()) {
					Clog.w(WifiP2pConnector.LOG_TAG, "can-not-post-delayed[wifi-p2p-service-messageThread-not-started]");
                    return;
				}

				// A timed await does not end the loop, which repeats until a handler appears or
				// the caller is interrupted. await releases the lock so run can set the handler.
				while ((this.handler == null) && (!Thread.currentThread().isInterrupted())) {
                    this.ready.await(awaitPeriod, TimeUnit.MILLISECONDS);
				}
				// Reached with a null handler only after the caller's interrupt flag was set.
				if (this.handler == null) {
					Clog.w(WifiP2pConnector.LOG_TAG, "can-not-post-delayed[handler-is-null]");
                    return;
				}
				this.handler.postDelayed(runnable, delay);
			} finally {
				this.lock.unlock();
            }
        }

		@Override
		public final void uncaughtException(Thread thread, Throwable throwable) {
			// Only logs. The looper thread then ends, and isStarted reports false.
			Clog.wtf(WifiP2pConnector.LOG_TAG, throwable);
        }
		
		public final Looper waitForLooper(TimeUnit unit)
		        throws InterruptedException {
			// For SECONDS this gives a budget of 3,000,000,000 ns.
			long waitingNanos = TimeUnit.NANOSECONDS.convert(3, unit);
			this.lock.lockInterruptibly();
			try {
				while ((this.looper == null) && (!Thread.currentThread().isInterrupted())) {
					if (waitingNanos <= 0L) {
						return null;
					}
					// awaitNanos returns the time left, so all wakeups share the one 3-unit
					// budget. A remainder of 0 or less returns null.
					waitingNanos = this.ready.awaitNanos(waitingNanos);
				}
				return this.looper;
			} finally {
				this.lock.unlock();
			}
		}
	}

	private final class ConnectionTestThread
			extends Thread {

		/**
		 * Only run sets this true, when it takes a device. The connect callback or any early
		 * return in testConnection sets it false.
		 */
		private final AtomicBoolean testing = new AtomicBoolean(false);
		/**
		 * Read at the top of each pass. A connect success sets it to 3000, and any testConnection
		 * that gets past its checks sets it back to 0.
		 */
		private long delayMillis;

        /**
         * Maps an address to the time of its last attempt. A stamped address is skipped. Stamps
         * are removed on connect failure, after 15 seconds, or by clear on restart and disconnect.
         * The main thread, this thread and the channel's callbacks all change it.
         */
        private ConcurrentHashMap<String, Long> peerTimestamps = new ConcurrentHashMap<String, Long>(2);

		private ConnectionTestThread() {
			super("wifi-p2p-test-thread");
		}

		/**
		 * An interrupt makes sleep or poll throw InterruptedException, which the catch logs, and
		 * the thread ends.
		 */
		public final void run() {
            try {
				while (!this.isInterrupted()) {
                     if (this.delayMillis > 0L) {
                        Thread.sleep(this.delayMillis);
                    }
                    while (this.testing.get()) {
						// The same three checks, with thresholds of 180 s, 10 s and 3 s, also run
						// while the queue is empty.
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastDiscoverTime > TimeUnit.SECONDS.toMillis(180)) {
							startPeerDiscovery();
						}
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastPeerRequestTime > TimeUnit.SECONDS.toMillis(10)) {
							if (!WifiP2pConnector.this.isNetworkDisabled() && WifiP2pConnector.this.manager != null) {
								Clog.d(WifiP2pConnector.LOG_TAG, "request-peers");
								WifiP2pConnector.this.manager.requestPeers(WifiP2pConnector.this.channel, WifiP2pConnector.this.peerListListener);
								WifiP2pConnector.this.lastPeerRequestTime = System.currentTimeMillis();
								if (WifiP2pConnector.this.testThread != null) {
									Collection<String> staleAddresses = new ArrayList<String>();
									for (Map.Entry<String, Long> peerTimestamp : WifiP2pConnector.this.testThread.peerTimestamps.entrySet()) {
										Long time = peerTimestamp.getValue();
										if (time != null && System.currentTimeMillis() - time > TimeUnit.SECONDS.toMillis(15)) {
											staleAddresses.add(peerTimestamp.getKey());
										}
									}
									for (String staleAddress : staleAddresses) {
										WifiP2pConnector.this.testThread.peerTimestamps.remove(staleAddress);
									}
								}
							}
                        }
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastConnectCheckTime > TimeUnit.SECONDS.toMillis(3)) {
							// A null or empty target makes testConnection return at once.
							testConnection("<PREFERRED>", targetAddress);
							WifiP2pConnector.this.lastConnectCheckTime = System.currentTimeMillis();
						}
                        Thread.sleep(100L);
                    }
					// Each empty poll waits 1 second, and the 100 ms sleep below makes the upkeep
					// run about every 1.1 s.
					WifiP2pDevice device = WifiP2pConnector.this.deviceQueue.poll(1L, TimeUnit.SECONDS);
					while (device == null) {
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastDiscoverTime > TimeUnit.SECONDS.toMillis(180)) {
							startPeerDiscovery();
						}
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastPeerRequestTime > TimeUnit.SECONDS.toMillis(10)) {
							if (!WifiP2pConnector.this.isNetworkDisabled() && WifiP2pConnector.this.manager != null) {
								Clog.d(WifiP2pConnector.LOG_TAG, "request-peers");
								WifiP2pConnector.this.manager.requestPeers(WifiP2pConnector.this.channel, WifiP2pConnector.this.peerListListener);
								WifiP2pConnector.this.lastPeerRequestTime = System.currentTimeMillis();
								if (WifiP2pConnector.this.testThread != null) {
									Collection<String> staleAddresses = new ArrayList<String>();
									for (Map.Entry<String, Long> peerTimestamp : WifiP2pConnector.this.testThread.peerTimestamps.entrySet()) {
										Long time = peerTimestamp.getValue();
										if (time != null && System.currentTimeMillis() - time > TimeUnit.SECONDS.toMillis(15)) {
											staleAddresses.add(peerTimestamp.getKey());
										}
									}
									for (String staleAddress : staleAddresses) {
										WifiP2pConnector.this.testThread.peerTimestamps.remove(staleAddress);
									}
								}
							}
                        }
						if (System.currentTimeMillis() - WifiP2pConnector.this.lastConnectCheckTime > TimeUnit.SECONDS.toMillis(3)) {
							testConnection("<PREFERRED>", targetAddress);
							WifiP2pConnector.this.lastConnectCheckTime = System.currentTimeMillis();
						}
						Thread.sleep(100L);
						device = WifiP2pConnector.this.deviceQueue.poll(1L, TimeUnit.SECONDS);
                    }
					// Set before the test, so the next pass stays in the refresh loop until the
					// connect callback or an early return clears it.
					this.testing.set(true);
					testConnection(device.deviceName, device.deviceAddress);
                }
			} catch (Throwable e) {
				Clog.i(WifiP2pConnector.LOG_TAG, e);
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void testConnection(String deviceName, final String deviceAddress) {
			if (WifiP2pConnector.this.isNetworkDisabled()) {
				testing.set(false);
				return;
			}
			if ((deviceAddress == null) || (deviceAddress.trim().isEmpty())) {
				testing.set(false);
				return;
			}
			// thisDeviceAddress is empty until the this-device broadcast, so before then no
			// address matches it here.
			if (deviceAddress.equals(WifiP2pConnector.this.thisDeviceAddress)) {
				testing.set(false);
				Clog.d(WifiP2pConnector.LOG_TAG, "can-not-self-connection");
				return;
			}
			Clog.d(WifiP2pConnector.LOG_TAG, "test-connection-to[", deviceName, "]");
			// Set before the stamp check, so even a skipped address becomes the one reported on
			// the next connected broadcast.
			WifiP2pConnector.this.lastTestAddress = deviceAddress;
			this.delayMillis = 0L;
			if ((this.peerTimestamps.get(deviceAddress)) != null) {
				testing.set(false);
			} else {
				// The stamp is put before connectTo, so a repeated queue entry or the
				// preferred-target check cannot start a second connect to the same address while
				// one is pending.
				this.peerTimestamps.put(deviceAddress, System.currentTimeMillis());
				WifiP2pManager.ActionListener connectListener = new WifiP2pManager.ActionListener() {
					@Override
					public final void onSuccess() {
						Clog.d(WifiP2pConnector.LOG_TAG, "connection-to[", deviceAddress, "]-success-by-wifi-direct");
						// onSuccess means the framework accepted the request. The callback hears
						// the address now and again when the connected broadcast reports
						// lastTestAddress.
						delayMillis = TimeUnit.SECONDS.toMillis(3);
						testing.set(false);
						WifiP2pConnector.this.lastConnectTime = System.currentTimeMillis();
						if (listener != null) {
							listener.onPeerConnected(deviceAddress);
						}
					}

					@Override
					public final void onFailure(int error) {
						Clog.d(WifiP2pConnector.LOG_TAG, "connection-to[", deviceAddress, "]-failure-by-wifi-direct[", WifiP2pConnector.reason(error), "]");
						// Removing the stamp lets this address be tried again on its next
						// appearance.
						peerTimestamps.remove(deviceAddress);
						testing.set(false);
					}
				};
				connectTo(deviceAddress, connectListener);
			}
		}
		
		public final void shutdown() throws InterruptedException {
			// Interrupt wakes sleep or poll. join gives up after 200 ms even if run has not
			// finished.
			interrupt();
			this.testing.set(false);
			interrupt();
			join(200L);
		}

		/**
		 * Used by start for the target it connects to directly.
		 */
		public final void recordPeerTime(String address) {
            this.peerTimestamps.put(address, System.currentTimeMillis());
        }
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void restartDiscovery() {
        if (!isNetworkDisabled()) {
            try {
                if (testThread != null) {
                    testThread.peerTimestamps.clear();
                }
            } catch (Throwable e) {
                Clog.wtf(LOG_TAG, e);
            }
            startPeerDiscovery();
        }
    }

    public final String getThisDeviceAddress() {
        return thisDeviceAddress;
    }

    /*
     * The application holds the connector as an opaque adapter and calls it through these.
     */
    private volatile String connectedDeviceAddress;

    public static boolean isSupported() {
        // Wi-Fi Direct calls here need API 14, which matches the TargetApi annotations.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The parents phone waits passively; the baby phone connects, first to the peer it was
     * last connected to. This device's own address comes from the framework's broadcast.
     */
    public static Object createAdapter(Context context, final ConnectionCallback callback, boolean isParents,
            String lastConnectedMac, String lastWifiDirectMac) {
        // A one-element array lets the anonymous callback reach the connector that it is passed
        // to.
        final WifiP2pConnector[] connector = new WifiP2pConnector[1];
        // The wrapper passes null as the own address, which is stored as empty until the framework
        // reports it.
        connector[0] = new WifiP2pConnector(context, new ConnectionCallback() {
            @Override
            public void onPeerConnected(String deviceAddress) {
                // Every reported address is stored before forwarding, including null on
                // disconnect.
                connector[0].connectedDeviceAddress = deviceAddress;
                callback.onPeerConnected(deviceAddress);
            }

            @Override
            public boolean isBusy() {
                return callback.isBusy();
            }
        }, null);
        // The Wi-Fi Direct MAC is used when present; if it is null or empty, lastConnectedMac is
        // used instead.
        String target = (lastWifiDirectMac == null || lastWifiDirectMac.isEmpty()) ? lastConnectedMac : lastWifiDirectMac;
        try {
            // isParents becomes passiveMode, so the parents side never starts a connection itself.
            connector[0].start(isParents, target);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the connector is still returned even if start
            // was cut short.
            Thread.currentThread().interrupt();
        }
        return connector[0];
    }

    /**
     * Drops a pending connect or group that is at least 30 seconds old, via cancelStaleConnect.
     */
    public static void refreshPeers(Object adapter) {
        ((WifiP2pConnector) adapter).cancelStaleConnect();
    }

    /**
     * Clears the stamps and starts discovery again.
     */
    public static void discoverPeers(Object adapter) {
        ((WifiP2pConnector) adapter).restartDiscovery();
    }

    /**
     * Null until the first report, and null again after a disconnect.
     */
    public static String getConnectedDeviceMac(Object adapter) {
        return adapter == null ? null : ((WifiP2pConnector) adapter).connectedDeviceAddress;
    }

    /**
     * A null adapter is ignored. An interrupt is restored, and any other throwable from stop is
     * logged, not rethrown.
     */
    public static void release(Object adapter) {
        if (adapter == null) {
            return;
        }
        try {
            ((WifiP2pConnector) adapter).stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            Clog.wtf(LOG_TAG, e);
        }
    }
}
