/*
 * Reacts to connectivity broadcasts by resetting or dropping the push server connection through
 * the network controller. The first connected broadcast after construction only sets a flag. Later
 * ones for mobile, Wi-Fi or WiMAX clear the retry count and reset the connection. A broadcast that
 * reports no connectivity checks the active network first: if another network is up, it resets
 * unless already connected; otherwise it disconnects.
 */
package kr.ixrorio.android.npush.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.ixrorio.android.npush.library.Logger;

/**
 * CONNECTIVITY_CHANGE에 대한 리시버를 처리한다.
 * 
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver 
{
	private boolean initializeEvent = false;
	public NetworkConnectivityReceiver() {
		initializeEvent = false;
	}

	@Override 
    public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        
        // A broadcast without network info is ignored.
        if (info == null) return;
             
        
		
        if (info.isConnected() && info.isAvailable()) 
        {
        	if (!initializeEvent) 
        	{
        		initializeEvent = true;
			}
        	else
        	{
        		Logger.d("NetworkConnectivityReceiver.onReceive() network info = " + info.toString());
        		switch (info.getType()) 
        		{
					case (ConnectivityManager.TYPE_MOBILE):
					case (ConnectivityManager.TYPE_WIFI):
					case (ConnectivityManager.TYPE_WIMAX):
					{


                        // This switch only picks the log text; all three types take the same reset
                        // path below.
                        switch(info.getType())
                        {
                            case (ConnectivityManager.TYPE_MOBILE):
                            {
                                Logger.d(NPushNetworkController.getInstance().getCurrentBatteryLevel()+"Available to 3G");
                                break;
                            }
                            case (ConnectivityManager.TYPE_WIFI):
                            {
                                Logger.d(NPushNetworkController.getInstance().getCurrentBatteryLevel()+"Available to WIFI");
                                break;
                            }
                            case (ConnectivityManager.TYPE_WIMAX):
                            {
                                Logger.d(NPushNetworkController.getInstance().getCurrentBatteryLevel()+"Available to WiMax");
                                break;
                            }
                        }
						//virtual layer clear
						NPushVirtualConnectionLayer.getInstance().resetRetryCount();
	                    
						//reset connnect
						resetConnectNPushServer();
						
						break;
					}
					
				    // Other network types change nothing, though the first-event flag is already
				    // set.
				    default:
				    	break;
				}
        	}

            
        } 
        else 
        {
        	
        	// The broadcast's own network can be down while another network is active, so the
        	// active network decides between reset and disconnect.
        	ConnectivityManager connManager = (ConnectivityManager)NPushNetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);        	
        	NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			if (networkInfo!=null && networkInfo.isConnected() && networkInfo.isAvailable())
        	{
        		int connectStatus = NPushNetworkController.getInstance().getCurrentNetworkStatus();
				// 2 is the status the socket channel fires once its connect finishes, so the link
				// is left as it is.
				if(connectStatus == 2)
				{
					Logger.d("NetworkConnectivityReceiver.onReceive(): already connected");
					return;
				}
				else
				{
					//all virtual conn layer retry clear..
					NPushVirtualConnectionLayer.getInstance().resetRetryCount();
					//reset connnect
					resetConnectNPushServer();
					return;
				}
			}

			Logger.i("NetworkConnectivityReceiver.onReceive(): " + NPushNetworkController.getInstance().getCurrentBatteryLevel() + String.format("networkInfo.isConnected()->%b, networkInfo.isAvailable()->%b", info.isConnected(), info.isAvailable()));
			// Reached only when no active network is both connected and available.
			NPushNetworkController.getInstance().disconnectNPushServer();
        }
    }
	
	private void resetConnectNPushServer(){

		//reset connnect
		NPushNetworkController networkController = NPushNetworkController.getInstance();
		networkController.resetConnectNPushServer();
	}
}
