/*
 * Drives a simulated user that sends mediation requests at a time-varying rate on its own thread.
 * initializeBot stores the gateway and context, tells the monitor the user is online when a
 * context exists, and starts the trading thread. That thread loops in runIterationsUntilInterrupt.
 * Under tradingMutex it reads the current BotBehaviour and turns its rate at the mock clock time
 * into a wait, then calls the subclass's makeMediationRequest with a chosen segment.
 * setBotParameters and setClock can be called from other threads while the loop runs.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCdmUserBot<AppCustomBotParametersT,AppSegmentCustomBotParametersT> implements Runnable {

	private static final Logger LOG = Loggers.getLogger(AbstractCdmUserBot.class);
	
	protected String botName;
	protected LppClientGateway processor;
	protected ClientGatewayContext context;
	@Nullable
	BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> params;
	
	public void initializeBot(String botName, LppClientGateway processor, ClientGatewayContext context) {
		this.botName = botName;
		this.processor = processor;
		this.context = context;

		if (getContext() != null) {
			Object payload = BasicControlMessageFactory.INSTANCE.newUserOnlinePayload(botName, true);
			getContext().sendToMonitor(payload);
		}
		
		startTrading();
	}

	public ClientGatewayContext getContext() {
		return context;
	}
	
	public String getBotName() {
		return botName;
	}
		
	/**
	 * The loop reads this after a short timed wait to decide whether to restart the iteration with
	 * new parameters.
	 */
	boolean paramsChanged = true;
	
	public void setBotParameters(BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> params) {
		// A behaviour with no app-level custom parameters is still stored; subclasses can react to
		// it through onMissingBotParameters.
		if (params.getAppCustomBotParameters()==null) {
			onMissingBotParameters(params);
		}
		this.params = params;
		paramsChanged = true;
		
		// Wakes the trading thread if it is waiting, so new parameters take effect without sitting
		// out the rest of a delay.
		synchronized (tradingMutex) {
			tradingMutex.notify();
		}
	}
	
	DemoClock currentClock = new CdmClock();
	
	public void setClock(DemoClock data) {
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.FINE)) 
			DmnLoggers.BOT_CLOCK.fine("CLOCK received at "+botName+": "+data);
		this.currentClock = data;
	}
	
	protected long getCurrentMockClockTime() {
		return currentClock.getTimeUtc();
	}
	
	/**
	 * Accumulates a request count, total cycle time and total explicitly requested delay; clear
	 * resets all three.
	 */
	class DelayCounter {
		double timeTotal = 0;
		long delayExplicitTotal = 0;
		long delayCount = 0;
		
		public void clear() {
			timeTotal = 0;
			delayExplicitTotal = 0;
			delayCount = 0;
		}
		
		public void add(long delayExplicitlyRequested, double timeThisCycle) {
			delayCount++;
			timeTotal += timeThisCycle;
			delayExplicitTotal += delayExplicitlyRequested;
		}
	}

	DelayCounter delayCounter = new DelayCounter();
	
	protected void onMissingBotParameters(BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> params) {
		// no-op
	}
	
	Thread traderThread = null;
	private final Object tradingMutex = new Object();
	
	/**
	 * Throws if a live trader thread already exists; an absent or dead thread is replaced by a new
	 * one running this bot.
	 */
	public synchronized void startTrading() {
		if (traderThread==null || !traderThread.isAlive()) {
			traderThread = CloudsoftThreadFactory.createThread("AbstractCdmUserBot-Thread-"+this, this, false);
			traderThread.start();
		} else {
			throw new RuntimeException("already trading");
		}
	}
	
	/**
	 * The interrupt ends the loop at its next interrupt check or wait.
	 */
	public synchronized void stopTrading() {
		if (traderThread != null) {
			traderThread.interrupt();
			traderThread = null;
		}
	}
	
	@Override
	public void run() {
		runIterationsUntilInterrupt();
	}

	/**
	 * Time in ms of the last scheduled request. It is a double so that fractional intervals such
	 * as 1000/3 ms do not build up rounding error.
	 */
	double lastOccurTime = System.currentTimeMillis();
	
	public void runIterationsUntilInterrupt() {
		try {
			LOG.info("bot starting: "+this);
			while (!Thread.currentThread().isInterrupted()) {
				onIterationBegin();
				
				BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> paramsLocal;

				synchronized (tradingMutex) {
					paramsLocal = params;
					// With no parameters or an inactive behaviour, the thread polls once a second
					// and resets the schedule so no backlog of requests builds up.
					if (paramsLocal==null || !paramsLocal.isActive()) {
						tradingMutex.wait(1000);
						lastOccurTime = System.currentTimeMillis();
						continue;
					}
					
					double ordersPerSec = paramsLocal.computeMessagesPerSec(getCurrentMockClockTime());
			
					if (ordersPerSec<=0) {
						tradingMutex.wait(1000);
						lastOccurTime = System.currentTimeMillis();
						continue;
					} else if (ordersPerSec==Double.MAX_VALUE) {
						// Double.MAX_VALUE means no pacing, so the request is sent at once.
						lastOccurTime = System.currentTimeMillis();
					} else {
						// Example: with lastOccurTime 10000 and 4 msgs/sec the next request is due
						// at 10250; if the time is now 10100, the thread waits 150 ms.
						double nextOccurTime = lastOccurTime + 1000 / ordersPerSec;
						long timeToWait = (long)(nextOccurTime - System.currentTimeMillis());
						// Waits longer than a second are broken into one-second waits so that rate
						// changes are picked up.
						if (timeToWait>1000) {
							tradingMutex.wait(1000);
							continue;
						} else if (timeToWait>0) {
							tradingMutex.wait(timeToWait);
							if (paramsChanged) continue;
						}

						// Advances from the scheduled time rather than the actual time, so the
						// average rate holds even when a request runs late.
						lastOccurTime = nextOccurTime;
					}
				}
				
				// The request is sent outside the mutex, so setBotParameters is not blocked by a
				// slow request.
				makeMediationRequest(paramsLocal);
			}
			LOG.info("bot ending (normal interrupt): "+this);
		} catch (InterruptedException e) {
			// An interrupt during a wait ends the bot quietly; any other exception goes to onError
			// and also ends the loop.
			LOG.info("bot ending (normal interrupt): "+this);
		} catch (Exception e) {
			onError(e);
		}
	}
	
	protected void onError(Exception e) {
		LOG.log(Level.SEVERE, "bot ERROR, ending: "+this+" got "+e,e);
	}

	public void makeMediationRequest(BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> paramsLocal) throws InterruptedException {
		// Picks a segment by weight at the mock clock time; throws NoSuchElementException when no
		// segments are set.
		makeMediationRequest(paramsLocal.chooseSegment(getCurrentMockClockTime()), paramsLocal.getAppCustomBotParameters());
	}
	
	public abstract void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<AppSegmentCustomBotParametersT> segmentBehaviour, 
			AppCustomBotParametersT appCustomBotParameters) throws InterruptedException;
	
	protected void onIterationBegin() {
		// do nothing
	}

}
