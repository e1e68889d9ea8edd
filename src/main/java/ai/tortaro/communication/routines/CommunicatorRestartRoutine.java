/*
 * Runs a background loop that calls the communicator's start again once the communicator has
 * stayed inactive for the restart time. The routine registers itself as a state listener. Each
 * state change sets a flag, and the loop uses that flag to reset its countdown.
 */
package ai.tortaro.communication.routines;

import ai.tortaro.communication.exceptions.CommunicatorException;
import ai.tortaro.communication.interfaces.IClientCommunicator;
import ai.tortaro.communication.interfaces.IStateListener;

public class CommunicatorRestartRoutine implements Runnable, IStateListener{
	private static final long LOOP_INTERVAL=200; //in milliseconds
	
	private long restartTime; //in milliseconds
	
	private Thread checkThread;
	private IClientCommunicator communicator;
	private boolean running;
	private boolean stateChanged;

	public CommunicatorRestartRoutine(IClientCommunicator communicator)
	{
		this(communicator, 5.0f);
	}
	
	public CommunicatorRestartRoutine(IClientCommunicator communicator, float restartTime)
	{
		// Converts seconds to milliseconds, so the default 5.0f gives 5000.
		this.restartTime=(long) (restartTime*1000);
		this.communicator=communicator;
		this.checkThread=new Thread(this);
	}
	
	@Override
	public void run() {
		running=true;
		
		long lastLoopTime=System.currentTimeMillis();
		long timer=0;
		
		while(running)
		{
			long currentTime=System.currentTimeMillis();
			long deltaTime=(currentTime-lastLoopTime);
			
			//if communicator changed to inactive state, start countdown and then, try to reconnect
			if(stateChanged)
			{
				timer=0;
				stateChanged=false;
			}
			else if(communicator.getState()==IClientCommunicator.STATE_INACTIVE)
			{
				timer+=deltaTime;
				// The timer is not cleared after start. Start is therefore called again on every
				// 200 ms pass until a state change resets the countdown or the state stops being
				// inactive.
				if(timer>=restartTime)
				{
					try {
						communicator.start();
					} catch (CommunicatorException e) {
						e.printStackTrace();
					}
				}
			}
			
			lastLoopTime=currentTime;
			
			try {
				Thread.sleep(LOOP_INTERVAL);
			} catch (InterruptedException e) {
				running=false;
			}
		}
	}
	
	public void start()
	{
		// Removing before adding keeps repeated start calls from registering this listener more
		// than once.
		this.communicator.removeStateListener(this);
		this.communicator.addStateListener(this);
		
		if(checkThread.isAlive())
		{
			checkThread.interrupt();
			try {
				checkThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		// A Java thread cannot be started twice, so a finished thread is replaced before start is
		// called.
		if(checkThread.getState()==Thread.State.TERMINATED)
		{
			checkThread=new Thread(this);
		}
		
		checkThread.start();
	}
	
	public void stop()
	{
		running=false;
		
		if(checkThread.isAlive())
		{
			checkThread.interrupt();
		}
		
		this.communicator.removeStateListener(this);
	}

	@Override
	public void onStateChanged(byte state, String clientId, String communicationType, Throwable exception) {
		this.stateChanged=true;
	}
}
