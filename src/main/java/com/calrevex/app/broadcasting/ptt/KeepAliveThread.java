package com.calrevex.app.broadcasting.ptt;

import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;

/**
 * A thread object responsible for keeping connection with server open in PTT
 * mode.
 * 
 */
public class KeepAliveThread extends Thread
{

    /**
     * Timeout between each reconnect. Five minutes in milliseconds.
     */
	private static final int KEEP_ALIVE_TIMEOUT = 5 * 60 * 1000;

    /**
     * Channel ID to which PTT send keep-alive requests.
     */
	private final int channel;
	
	/**
	 * Network manager to be used for sending keep-alive requests to server.
	 */
	private final NetworkManager networkManager;
	
	/**
	 * Creates a new instance of KeepAliveThread bound to specified channel.
	 * @param channel Channel to which send keep-alive requests.
	 * @param networkManager Network manager to be used.
	 */
	KeepAliveThread(int channel, NetworkManager networkManager)
	{
		this.channel = channel;
		this.networkManager = networkManager;
	}
	
    @Override
    public void run()
    {
    	while(!isInterrupted())
    	{
    		try
    		{
    			Thread.sleep(KEEP_ALIVE_TIMEOUT);
    			networkManager.keepAlivePTT(channel);
    		}
    		catch(InterruptedException exception)
    		{
    			// The owner left PTT
    			break;
    		}
    		catch(Exception exception)
    		{
    			Log.i(getClass().getName(), "Exception during keepAliveThread", exception);
    		}
    	}
    }
	
}
