/*
 * Turns network status codes into retry steps, using counters kept in one shared instance.
 * Statuses -1 and 4 count connect retries and have the network controller set a retry alarm.
 * Status 2 counts waits after connecting and has the controller schedule the next wait. Once
 * either count reaches three, the controller is told the retries are over.
 */
package kr.ixrorio.android.npush.network;

import kr.ixrorio.android.npush.library.Logger;

/**
 * Application Layer Class 
 * 
 * 
 */
public class NPushVirtualConnectionLayer {
	/**
	 * Limit for both counters: a counter at this value calls onRetryConnectOver instead of trying
	 * again.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	private static NPushVirtualConnectionLayer instance;
	private int connectRetryCount;
	private int waitingConnectCount;	
	 
	
	public static NPushVirtualConnectionLayer getInstance(){
		if(instance == null){
			instance = new NPushVirtualConnectionLayer();
		}
		
		return instance;
	}

	private NPushVirtualConnectionLayer(){
		connectRetryCount = 0;
		waitingConnectCount = 0;
	}
	
	
	public void resetRetryCount(){
		connectRetryCount = 0;
	}
	
	public void resetWaitingConnectCount(){
		waitingConnectCount = 0;
		Logger.d("resetWaitingConnectCount : " + waitingConnectCount);
	}
		
	/**
	 * Returns true for 3, 6 and any unlisted code, when connect retries run out, and for 2 when no
	 * connect retry was counted; otherwise false.
	 */
	public boolean process(int mNetworkStatus) {
		boolean result = false;
		
		switch (mNetworkStatus) {
            case -1:
            case 4:{
            	// With three retries counted, the next error resets the count to zero, so a later
            	// error starts a new round of three.
            	if (connectRetryCount>=MAX_RETRY_COUNT) {
            		connectRetryCount = 0;
            		Logger.i("NPushVirtualConnectionLayer.process() virtual conn layer refuse count over");
            		
            		NPushNetworkController networkController = NPushNetworkController.getInstance();
					networkController.onRetryConnectOver();
            		
            		return true;
				}
            	else {
            		connectRetryCount++;	
            		Logger.i("NPushVirtualConnectionLayer.process() " + String.format("virtual conn layer retry count = %d", connectRetryCount));
            		

            		NPushNetworkController networkController = NPushNetworkController.getInstance();
					networkController.setRetryConnectAlarmManager();            		
				}
            	
            	break;
            }
		
            case 0:
            case 5:{
            	break;
            }
            case 2:{	            	
            		//scheduling ..	
            		NPushNetworkController networkController = NPushNetworkController.getInstance();
						
					if (waitingConnectCount>=MAX_RETRY_COUNT) {
						Logger.i("NPushVirtualConnectionLayer.process(): waitingConnectCount retry over");
						networkController.onRetryConnectOver();
						
					}
					else {
						waitingConnectCount++;
						networkController.scheduleWaitingResponseConnected();
						Logger.i("NPushVirtualConnectionLayer.process() retry Count : " + waitingConnectCount);
					}
            		
            		// Connect retries are added to the wait count: with two retries and no waits,
            		// this pass makes it 1 + 2 = 3, so the next status 2 reports retries over.
            		if(connectRetryCount > 0) {
            			waitingConnectCount = waitingConnectCount + connectRetryCount;
            		}else{
            			return true;
            		}
            	}
            	
            	break;

            case 3:{
            	return true;
            }

            case 6:{
            	return true;
            }
            
			default: {
				return true;
			}
		}

		return result;
	}
	
}
