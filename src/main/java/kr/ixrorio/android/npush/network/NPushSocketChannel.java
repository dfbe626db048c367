package kr.ixrorio.android.npush.network;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.ixrorio.android.npush.library.AesBufferPool;
import kr.ixrorio.android.npush.library.AesPacket;
import kr.ixrorio.android.npush.library.JsonTranslator;
import kr.ixrorio.android.npush.library.Logger;
import kr.ixrorio.android.npush.library.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NPUSH Server와 Socket Channel을 구성하기위한 Class
 * 
 */
public class NPushSocketChannel implements Runnable{
	/**
	 * One shared instance. The channel, selector, status and server type are static, so every
	 * caller sees the same connection. The synchronized methods and closeNPushSocket lock the
	 * instance; readChannel, static synchronized, runs under that lock too (routePackets).
	 */
	private static NPushSocketChannel instance;
    private static SocketChannel npushSocketChannel;
	private static int networkStatus;
	private static int connectServerType;

	private Context mContext;
	
	private static Selector channelSelector = null;

	/** @brief wake lock held while reading from and writing to the socket */
	private PermissionManager.WakeLockWrapper mWakeLock = null;
	
	 /** @brief 수신한 Packet을 전달받는 핸들러 */
	private ReceivedPacket receivedPacketHandler;
	private NetworkStatusChanged networkStatusChangedHandler;
	
	private NPushSocketChannel(){
		mWakeLock = null;
	}
	
	public interface ReceivedPacket{
		public void onReceivedPacket(JSONObject nPushResultObject);
	}

	public interface NetworkStatusChanged{
		public void onNetworkStatusChanged(int status);
	}
	
	/**
	 * Not synchronized. The first caller's context is kept, and later contexts are ignored.
	 */
	public static NPushSocketChannel getInstance(Context context){
		
		if(instance == null){
			instance = new NPushSocketChannel();		
			
			// A new instance has no handler registered yet, so this only records status 0 and logs
			// it.
			instance.fireNetworkStatusChanged(0);
			instance.mContext = context;
			instance.mWakeLock = PermissionManager.getWakeLockInstance(context);
		}
		
		return instance;
	}
	
	public void setReceivedPacket(ReceivedPacket handler){
		this.receivedPacketHandler = handler;
	}
	
	public void setNetworkStatusChanged(NetworkStatusChanged item){
		this.networkStatusChangedHandler = item;
	}

	@Override
	public void run() {		
		try {
			// The loop catches its own failures and reports -1. An IOException reaches this catch
			// only when closing the socket inside that handler throws, and then 4 is reported.
			this.peekChannelEventLoop();
		} catch (IOException e) {
			Logger.w(e.getMessage());
			try {
				closeNPushSocket();
			} catch (IOException e1) {
				Logger.e(e);
			}
			
			this.fireNetworkStatusChanged(4);
		}	
	}

	/**
	 * NPUSH Server에 소켓을 열고 접속한다.
	 * @param connectType 
	 * @return result 0:success -1:error
	 */
	public synchronized int connectNPushServer(int connectType, JSONObject connPayload) throws IOException {
		
		// Stays -1 unless connectType is 1 and the connect payload was queued. Any exception
		// closes the socket, reports -1 and returns -1.
		int result = -1;

		try {

			this.fireNetworkStatusChanged(5);

			connectServerType = connectType;
			
	        // Makes host resolution prefer IPv4. It must be set before getServerHost resolves the
	        // address.
	        System.setProperty("java.net.preferIPv6Addresses", "false");
			 		        
	        AesBufferPool bufferPool = AesBufferPool.getInstance();
	        // Must run before the payload is queued below, or the connect payload would be cleared
	        // with the rest of the pool.
	        bufferPool.clearBufferPool(); //all clear buffer pool..
	        
	        // Only type 1 opens a socket. Any other type returns -1, although status 5 has already
	        // been fired.
	        switch (connectType) {
				case 1:{
					
					
					InetSocketAddress serverAddress = NPushNetworkConfig.getServerHost(mContext);
					
					Logger.d(String.format("REQ_NPUSH_CONNECT ip:%s, port:%d", serverAddress.getHostName(), serverAddress.getPort()));

	                channelSelector = Selector.open();
	                
	            	npushSocketChannel = SocketChannel.open();
		            
	            	npushSocketChannel.socket().setKeepAlive(true);
		            // Channel 접속
	            	npushSocketChannel.configureBlocking(false);
	            	
	            	// Registering requires non-blocking mode, so configureBlocking must come
	            	// first.
	            	npushSocketChannel.register(channelSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
	            	
	            	// A non-blocking connect normally returns before the handshake ends.
	            	// finishConnect in the event loop completes it, and the queued payload is
	            	// written there.
	            	npushSocketChannel.connect(serverAddress);
	            	
	            	//add connect payload into bufferPool(sendBufferList)
	            	boolean isAdd = this.addBufferPool(connPayload);
	            	// addBufferPool returns false for a null payload or a failed translation. The
	            	// socket stays open in that case, but -1 is returned.
	            	if (isAdd) {
	            		result = 0;	
	            	}
				}
				break;
			}
			

		} catch (Exception e) {
			closeNPushSocket();
			
			Logger.e("connectNPushServer exception!!", e);
			
			this.fireNetworkStatusChanged(-1);
		}

		return result;
	} 
	
			
	/**
	 * NPUSH Server에 소켓을 닫는다.
	 */
	public static void closeNPushSocket() throws IOException {
		// Locks the instance, as the methods that connect, send and queue do.
		synchronized (instance) {
		
			// Nothing is closed when no channel exists, even if a selector is still open.
			if (npushSocketChannel!=null){
				Logger.d("closeNPushSocket");
				npushSocketChannel.close();
				// The field is cleared only after close succeeds. If close throws, the channel and
				// selector stay set.
				npushSocketChannel = null;
			
				try {
					if (channelSelector!=null){
						// Unblocks the loop thread's select(), so it can see the closed state and end.
						channelSelector.wakeup();
						channelSelector.close();	
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			
				channelSelector = null;
			}
		}
	}
	
	public void disconnectNPushServer() throws IOException{
		this.fireNetworkStatusChanged(3);
		closeNPushSocket();
	}
	
	public static void resetConnectNPushServer() throws IOException{
		
		closeNPushSocket();
		// Set directly, so no handler is told about this status.
		networkStatus = 0;

		try {
			NPushRequestApi.connectNPushServer();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	public void refuseNPushServer(){
		
		this.fireNetworkStatusChanged(6);
	}

	/**
	 * NPUSH Server와 Socket을 열고 Packet 을 전송한다.
	 */
	public synchronized int sendRequestPacket(JSONObject requestPacketJson) throws IOException {
		
		int success = -2;
		
		 //add new sendbuffer into bufferPool(sendBufferList
		boolean isAdd = this.addBufferPool(requestPacketJson);
		 // The packet is queued whenever a channel exists. If that channel is still connecting, it
		 // stays queued, is written on connect, and -2 is returned.
		 if (isAdd && (npushSocketChannel != null && npushSocketChannel.isConnected() )) {	
			
			Logger.i("[Send] " + "NPushSocketChannel.sendRequestPacket() " + String.format("%s", requestPacketJson.toString()));
			
			//get send buffer
			AesBufferPool bufferPool = AesBufferPool.getInstance();
	        if (writeChannel(bufferPool.getSendBuffer())) {
	        	success = 0;
			}
		}

		return success;
	}

				
	public void peekChannelEventLoop() throws IOException{
		Logger.d("peekChannelEventLoop thread start");
		
		int selectCount = 0;
		try {
			// The loop ends once closing has nulled either field.
			while (channelSelector != null && npushSocketChannel != null ) {
				
				// Channel의 이벤트를 대기한다.
				selectCount = channelSelector.select();

				// A select() woken with no ready key ends the thread.
				if (selectCount == 0) {
					Logger.d("peekChannelEventLoop thread end by selectCount == 0");
					return;
				}

				// 이벤트 처리
				Set<SelectionKey> selectedKeys = channelSelector.selectedKeys();

				Iterator<SelectionKey> itor = selectedKeys.iterator();

				while (itor.hasNext()) {
					SelectionKey selectionKey = itor.next();
					// Must be removed, or the selector keeps it in the selected set and it is
					// handled again next round.
					itor.remove();
										
					// connect
					if (selectionKey.isConnectable() && selectionKey.isValid()) {
													
						if ( npushSocketChannel != null && npushSocketChannel.isConnectionPending()) {							
							// A refused connection throws here. The catch below then closes the
							// socket and reports -1.
							npushSocketChannel.finishConnect();												
						}
						
						// stop watching for the connect event
						selectionKey.interestOps(selectionKey.interestOps()  & ~SelectionKey.OP_CONNECT);
						
						//flush the pending send buffer
						AesBufferPool bufferPool = AesBufferPool.getInstance();
						
						// Writes what was queued before the handshake, such as the connect
						// payload. Its result is ignored.
						writeChannel(bufferPool.getSendBuffer());

						
						//Req NPUSH CONNECT
						switch (connectServerType) {
							case 1: {
								this.fireNetworkStatusChanged(2);
								Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_NPUSH");
							} 
							break;
						}
						
						
					}
					
					// read
					if (selectionKey.isReadable() && selectionKey.isValid()) {
						mWakeLock.acquire();	// keep CPU active
						try {
							this.routePackets();
						} finally {
							mWakeLock.release();
						}
					}
					
				}//while
				
			}
			
			
			Logger.d("peekChannelEventLoop thread end");
			
		} catch (Exception e) { 
			// Every failure in the loop, including a failed handshake or a handler exception, ends
			// here.
			closeNPushSocket(); 			
			Logger.e("peekChannelEventLoop exception", e); 
			
			this.fireNetworkStatusChanged(-1); 
		}//try
		
	}
	
	
	/**
	 * 수신한 패킷을 읽어 핸들러로 전달한다.
	 */
	private synchronized void routePackets()  throws IOException{
		
		if (readChannel()) {
			AesBufferPool bufferPool = AesBufferPool.getInstance();
	

			List<JSONObject> responsePacketLists = bufferPool.getJsonPacketLists();
			
			if (responsePacketLists!=null) {
				for(int i=0; i<responsePacketLists.size(); i++){
					JSONObject nPushResultObject = responsePacketLists.get(i);
					
					// The handler must be set before data arrives. If it is null, the exception
					// ends the event loop with status -1.
					receivedPacketHandler.onReceivedPacket(nPushResultObject);
				}
			}
			
			//remove all packtes..
			bufferPool.removeAllPacketLists();
		}
	}

	/**
	 * @brief write to the socket.
	 * @param buffer buffer data to send
	 * @return true if succeeded, otherwise false is returned.
	 * @throws IOException
	 */
	private synchronized boolean writeChannel(byte[] buffer) throws IOException {
		boolean success = true;

		// The wake lock is taken before the null checks. The finally block releases it on every
		// return.
		this.mWakeLock.acquire();
		try {
			if (buffer == null) {
				return false;
			}

			if (npushSocketChannel == null)
				return false;

			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

			// A non-blocking write may take only part of the buffer, so it repeats until every
			// byte is written.
			while (byteBuffer.hasRemaining()) {

				long writesize = npushSocketChannel.write(byteBuffer);

				Logger.d(String.format("write size = %d", writesize));

			}

		} catch (IOException e) {
			success = false;
			Logger.e(e);

			// Closes the selector as well, so the loop thread ends, and tells of the lost connection.
			closeNPushSocket();
			this.fireNetworkStatusChanged(-1);
		} catch (Exception e) {
			
			closeNPushSocket();
			this.fireNetworkStatusChanged(-1);

			success = false;
			Logger.e(e);
		} finally {
			this.mWakeLock.release();
		}// try

		return success;
	}
	
	/** @brief read buffer from the channel
	 * @return true if succeeded, otherwise false is returned
	 * @throws IOException 
	 */
	private static synchronized boolean readChannel() throws IOException {
		boolean success = false;
	
		if (npushSocketChannel != null) {
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			
			// Data is drained in chunks of at most 4096 bytes until read returns 0. Each chunk is
			// copied into the pool.
			ByteBuffer recvBuffer = ByteBuffer.allocate(4096);
			
			if (npushSocketChannel.isConnected()) {
				int reason = npushSocketChannel.read(recvBuffer);
				
				//this socket channel was disconnected.
				if (reason == -1) {
					resetConnectNPushServer(); 
					Logger.i("NPushSocketChannel.readChannel(): reason -1 disconnected.");
				}
				else {
										
				    while (reason > 0) {		    	
				    	
				    	// The position equals the byte count of this chunk. For example, a
				    	// 300-byte read gives a 300-byte array.
				    	byte[] addBuffer = new byte[recvBuffer.position()];
				        recvBuffer.flip(); // position = 0, limit = position recvBuffer.position()
				        recvBuffer.get(addBuffer);
				                      				      				       
				        recvBuffer.clear(); // position = 0, limit = capacity
				        bufferPool.addRecvBuffer(addBuffer);												        
				        				        
				        try{
				        	// A failed follow-up read stops the loop but still returns true, so
				        	// chunks already pooled are routed.
				        	reason = npushSocketChannel.read(recvBuffer);
				        }catch(Exception e){
				        	Logger.e("NPushSocketChannel.readChannel(): readchannel failed!!", e);
				        	break;
				        }
					}//while 끝	  				    

				  success=true;
			    
				}//else				
			}//if isConnected
		}

		return success;
	}// end of readChannel()
	

	private synchronized boolean addBufferPool(JSONObject requestPacketJson) throws IOException {
		
		boolean success = false;
		// Nothing is queued before connectNPushServer has opened a channel.
		if (npushSocketChannel != null && requestPacketJson!=null) {
	
			//byte[]의 data를 list<>로 구성하여 만들어 놓는다. 
			
			byte[] jsonBuffer = JsonTranslator.toBytes(requestPacketJson);
			if (jsonBuffer != null) {

				success = this.addBufferPool(jsonBuffer);
			}
		}

		return success;
	}
	
	private synchronized boolean addBufferPool(byte[] jsonBuffer) throws IOException{
		
		boolean success = true;
		
		
		// Every outgoing JSON body is wrapped by AesPacket before it is queued. The method always
		// returns true.
		AesPacket aesPacket = new AesPacket();
		aesPacket.createPacket(jsonBuffer);
		byte[] packet = aesPacket.getPacketBytes();
		
		AesBufferPool bufferPool = AesBufferPool.getInstance();
		bufferPool.addSendBuffer(packet);
		
		return success;
	}

	/**
	 * @brief return current network status
	 * @return the last status passed to fireNetworkStatusChanged()
	 * @remarks this status value is not necessarily real time 
	 */
	public int getCurrentNetworkStatus(){
		return networkStatus;
	}	
	
	private void fireNetworkStatusChanged(int status){
		// The status is stored before the handler runs, so a handler calling
		// getCurrentNetworkStatus sees the new value.
		networkStatus = status;
		
		Logger.d("fireNetworkStatusChanged = " + status);
		
		if (networkStatusChangedHandler!= null) {
			networkStatusChangedHandler.onNetworkStatusChanged(networkStatus);			
		}
	}
	
}
