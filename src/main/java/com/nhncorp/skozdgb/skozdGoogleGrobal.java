/*
 * Hosts the Cocos2d-x game activity and connects the native game code to HSPCore and its services:
 * login, payment, item delivery, promotions, ranking and profile screens. onCreate stores this
 * instance in static fields, builds the dialogs, prepares the cache directory, creates and logs in
 * HSPCore, starts the native side and registers the account-reset listeners. The static entry
 * points reach the instance through mActivity or activityObj, so they only work after onCreate has
 * run. Results go back to native code through the oc* native methods: the login ticket, purchase
 * outcomes and delivered items. Promotion results are kept in static fields that the getters below
 * read.
 */
package com.nhncorp.skozdgb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.cgp.model.PromotionInfo;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.ixrorio.hsp.itemdelivery.HSPItemDelivery;
import com.ixrorio.hsp.itemdelivery.model.ItemInfo;
import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;


public class skozdGoogleGrobal extends Cocos2dxActivity { 

	public static final String LOG_TAG = "GameSampleActivity";
	private static final String TAG = "GameSampleActivity";
	/**
	 * Built once in createPopUp and shown later by showExitPopUp; it stays null until onCreate has
	 * run.
	 */
	static AlertDialog.Builder builder;
	/**
	 * Also built in createPopUp, and shown by the after-reset listener registered in
	 * HSPRegisterListener.
	 */
	static AlertDialog.Builder hspResetPopup;
	/**
	 * activityObj and activity both hold the current instance; activity is handed out untyped by
	 * cppCall_logsth.
	 */
	static Cocos2dxActivity activityObj; 
	static Object activity;
	/**
	 * Passed together with mGameId and mGameVersion to HSPCore.createInstance in initialize.
	 */
	protected int mGameNo = 10163; // 게임 번호
	protected String mGameVersion = "1.0.0.GG"; // 게임 버전
	protected String mGameId = "SKOZDGB"; // 게임 식별자
	protected String mLaunchingSvrURL = ""; // 실행시 접속할 서버주소
	protected String mLaunchingZone = ""; // 실행시 접속할 존명칭
	protected String mMarketType = ""; // 마켓 구분자
	private HSPCore.HSPBeforeResetAccountListener mBeforeResetAccountListener;
	private HSPCore.HSPAfterResetAccountListener mAfterResetAccountListener;
	private Cocos2dxGLSurfaceView mGLView;
	
	protected boolean isBackPressed = false;

// 선언부분
    public static String gameServerAddress;
    /**
     * These codes are what getLocalType_Java returns, and createPopUp compares against them.
     */
    static int LOCAL_TYPE_KOREA = 0;
	static int LOCAL_TYPE_ENGLISH = 1;
	static int LOCAL_TYPE_CHINA = 2;
	static int LOCAL_TYPE_JAPAN = 3;
	static int LOCAL_TYPE_TAIWAN = 4;
	
	/**
	 * The values cgpState takes; CheckPromotionCBImpl sets them and getCGPState_Java reads them.
	 */
	static int CGP_STATE_NONE = 0;
	static int CGP_STATE_PROMOTION = 1;
	static int CGP_STATE_REWARD = 2;
	
	static int cgpState;
	/**
	 * Stays null until a promotion check reports CGP_PROMOTION_EXISTS or CGP_REWARD_REQUIRED.
	 */
	static PromotionInfo mPromotionInfo;

	/**
	 * Product of the latest purchase request. PurchaseCBImpl reports it on success, so a second
	 * cbPurchase made before the first callback replaces the id that gets reported.
	 */
	public static String mProductID = "";
	
    
    
	public static void requestItemDelivery_java() {
		mActivity.requestItemDelivery();
	}

	public boolean requestItemDelivery() {
		return HSPItemDelivery.requestItemDelivery(new RequestItemDeliveryCallbackImpl());
	}

	
public static skozdGoogleGrobal mActivity; 
    static {
        // Loads the native library "game" when the class is first loaded, before any of the native
        // methods below can be called.
        System.loadLibrary("game");
    }
  
 
// Android -> C++    
	public static void cbfinishItemDelivery(long transactionId, long itemSeq) {
		// finishItemDelivery takes a list, so the single sequence is wrapped; each call
		// acknowledges one item of the transaction.
		List<Long> itemSequenceList = new ArrayList<Long>();
		itemSequenceList.add(itemSeq);
		
		HSPItemDelivery.finishItemDelivery(transactionId, itemSequenceList);
	}
	
	public class RequestItemDeliveryCallbackImpl implements HSPItemDelivery.RequestItemDeliveryCallback {
		
		@Override
		public void onRequestItemDelivery(HSPResult hspResult, long transactionId, List<ItemInfo> itemInfoList, String receipt) {
			// On failure nothing reaches native code. On success each item goes over separately
			// with false as the first argument and the transaction id in the parameter named
			// timestamp.
			if (hspResult.isSuccess())
			{
				for(int j=0; j<itemInfoList.size(); j++)
				{
					ItemInfo iteminfo = itemInfoList.get(j);
                	Log.d("TAG", "onRequestItemDelivery itemInfoList.size() >0 ");
                	mActivity.ocSendBuyEmerald(false, iteminfo.getItemId(), transactionId, iteminfo.getItemSequence());
                	
				}
				
			}
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("TAG", "Java~~~~~~~~~~~~~~~~onCreate()");    	
    	
        super.onCreate(savedInstanceState);
        // The static references are set before createPopUp, because it builds its dialogs on
        // activityObj.
        activity = this;
        activityObj = this;
        mActivity = this;
        
        // Static fields outlive the instance, so the promotion state is reset for each new
        // activity.
        cgpState = CGP_STATE_NONE;
                
        createPopUp();    // 종료시 POUP 생성    
        makeSaveDir();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        
        // initialize has to come before HSPRegisterListener, which calls methods on
        // HSPCore.getInstance() directly.
        initialize();
        
        ocStartup();
        
        HSPRegisterListener();
        
    }
    
    
	private void initialize(){
		try {
			HSPCore hspCore = HSPCore.getInstance();
			// When a core already exists, this does nothing; onResume logs in again once the core
			// has left HSP_STATE_INIT.
			if (hspCore == null) {
				if (HSPCore.createInstance(this, mGameNo, mGameId, mGameVersion)) {
					// First start logs in with isManualLogin true, while onResume uses false.
					login(true);
				} else {
					Toast.makeText(this, "HSPCore.initialize Failed!", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		} catch (Exception e) {
			// Any exception from creating the core or from login is only logged, and the activity
			// keeps starting up.
			Log.e(TAG, "onCreate Error", e);

		}
	}	
    
    public class PurchaseCBImpl implements HSPPayment.PurchaseCB {
	    @Override
	    public void onPurchase(final HSPResult hspResult, Object context) {
	    	Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPurchase()_0");
	        // A null result reports nothing to native code, so no purchase outcome is delivered
	        // for that attempt.
	        if(hspResult == null) {
	        Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPurchase()_1");
	        } else {
	        Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPurchase()_2");
	            // Success reports the id that cbPurchase stored, because the callback itself
	            // carries no product id; failure reports an empty id.
	            if(hspResult.getCode() == HSPResult.HSP_SUCCESS) {
	            Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPurchase()_3");
	            	ocBuyEmerald(true, mProductID);    // 에메랄드 구매
	            } else {
	                Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPurchase()_4");
	                ocBuyEmerald(false, "");    // 에메랄드 구매
	            }
	        }
	    }
	}
	
	
	public static void cbPurchase(String ProductId) {
		Log.d("TAG", "Java~~~~~~~~~~~~~~~~cbPurchase()!!!_0");
		// Stored statically so that PurchaseCBImpl can name the product once the result arrives.
		mProductID = ProductId;
		mActivity.purchase(mProductID);			
	}
	
	public static void cbLoginCheckPurchase() {
		Log.d("TAG", "Java~~~~~~~~~~~~~~~~cbPurchase()!!!_0");
		// Asks for pending item deliveries; results arrive in RequestItemDeliveryCallbackImpl.
		mActivity.requestItemDelivery();
	}
	
	public boolean purchase(String productId) {
	    // productId는 게임내의 상품아이디
	    return HSPPayment.purchase(this, productId, new PurchaseCBImpl());
	}
	
	public boolean closePaymentService(){
	    return HSPPayment.closePaymentService();
	}
	 
    
    
    protected void createPopUp(){
    	
    	String titleStr;
    	String popupInfoStr;
    	String yesStr;
    	String noStr;
    	// Only LOCAL_TYPE_KOREA gets Korean text; every other code from getLocalType_Java gets
    	// English.
    	if(getLocalType_Java() == LOCAL_TYPE_KOREA) {
    		titleStr = "종료";
    		popupInfoStr = "게임을 종료 하시겠습니까?";
    		 yesStr = "네";
    		 noStr = "아니오";
    	} else{
    		titleStr = "Exit";
    		popupInfoStr = "Are you sure you want to quit the game?";
    		yesStr = "Yes";
    		noStr = "No";
    	}
    	
    	builder = new AlertDialog.Builder(activityObj);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(titleStr);
		builder.setMessage(popupInfoStr);
		builder.setPositiveButton(yesStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Sends the task to the background and finishes the activity; onDestroy then ends
				// the process.
				moveTaskToBack(true);
				finish();
			}
		});
		builder.setNegativeButton(noStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    /*User clicked Cancel */
			}
		});
		
		
		
		// The reset dialog offers only OK, which leaves the app the same way as the exit dialog's
		// Yes button.
		hspResetPopup = new AlertDialog.Builder(activityObj);
		hspResetPopup.setIcon(android.R.drawable.ic_dialog_alert);
		hspResetPopup.setTitle(titleStr);
		hspResetPopup.setMessage("OZDefense restart please");
		hspResetPopup.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int whichButton) {
				moveTaskToBack(true);
				finish();
			}
		});
		
		
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	Log.d("TAG", "~~~~~~~~~~~~~~~~~~onKeyDown()");
    	
        // Back exits at once without showing the exit dialog, and the event is still passed on to
        // super.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: 
        	
        	moveTaskToBack(true);
			finish();
			
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onDestroy() {
		Log.d("TAG", "Java~~~~~~~~~~~~~~~~onDestroy()");
		closePaymentService();
		// Passing null makes clearApplicationCache start from getCacheDir().
		clearApplicationCache(null);
		android.os.Process.killProcess(android.os.Process.myPid());
		HSPPayment.closePaymentService();
		
		super.onDestroy();
	}

	/**
	 * Deletes files depth first but keeps the directories themselves, and removes session cookies
	 * on every call, including the recursive ones. If listFiles returns null, the resulting
	 * exception is caught and that directory is skipped.
	 */
	public void clearApplicationCache(java.io.File dir){
		if(dir==null)
		dir = getCacheDir();
		if(dir==null)
		return;
		
		        java.io.File[] children = dir.listFiles();
		try{
		   CookieManager cookieManager = CookieManager.getInstance();
		        cookieManager.removeSessionCookie();
		        
		        for(int i=0;i<children.length;i++)
		        if(children[i].isDirectory())
		            clearApplicationCache(children[i]);
		        else children[i].delete();
		    }
		catch(Exception e){}
		}
	    
	@Override
    protected void onPause() {
		Log.d("TAG", "Java~~~~~~~~~~~~~~~~onPause()");
		
        super.onPause();
        // While paused the view draws only on request, and the HSPCore session is suspended;
        // onResume reverses both.
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLSurfaceView.onPause();        
        suspend();        
    }
	    
	@Override
    protected void onResume() {
		Log.d("TAG", "Java~~~~~~~~~~~~~~~~onResume()");			
        super.onResume();
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mGLSurfaceView.onResume();
        // On the first start the core is still in HSP_STATE_INIT and initialize's login(true)
        // handles login; later resumes log in quietly and check promotions again.
        if(HSPCore.getInstance().getState() != HSPState.HSP_STATE_INIT) {
            login(false);    
            
            checkPromotion();
        }
        
    }
	    
	    private void login(boolean isManualLogin){
			Log.d(LOG_TAG, "login()~~~~~~~~~0");
			HSPCore hspCore = HSPCore.getInstance();
			hspCore.login(this, isManualLogin, new HSPCore.HSPLoginCB() {
				public void onLogin(HSPResult result, boolean isPlayable) {
					Log.d(LOG_TAG, "onLogin()~~~~~~~~~0");
					if (result.isSuccess()) {
						Log.d(LOG_TAG, "onLogin()~~~~~~~~~1");
						HSPCore core = HSPCore.getInstance();
						long memberNo = core.getMemberNo();						
						String authTicket = core.getTicket();						
						core.getState();

						// Runs before ocSetTicket, so HSP_getGameServerAddress already returns the
						// new address when native code receives the ticket.
						setGameServerUrl();						

						Log.d(LOG_TAG, "memberNo=" + memberNo );
						
						ocSetTicket(isPlayable, memberNo, authTicket);
						
						checkPromotion();						
					}
					else{
						// A failed login is only logged; native code gets no ticket.
						Log.d(LOG_TAG, "onLogin()~~~~~~~~~2");
					}
				}			
			});
	    }
	    
	    public void HSPRegisterListener() {
			// The listeners are kept in fields. The before-reset listener only logs.
			mBeforeResetAccountListener = new HSPCore.HSPBeforeResetAccountListener() {
			
				public void onBeforeResetAccount() {
					Log.d(LOG_TAG, "onBeforeResetAccount");
				}
			};
			
			HSPCore.getInstance().addBeforeResetAccountListener(mBeforeResetAccountListener);
			
			mAfterResetAccountListener = new HSPCore.HSPAfterResetAccountListener() {
			
				public void onAfterResetAccount() {
					// 재시작 안내 팝업 표시
					Log.d(LOG_TAG, "onAfterResetAccount");
					hspResetPopup.show();
				}
			};
			
			HSPCore.getInstance().addAfterResetAccountListener(mAfterResetAccountListener);
		}

	    private void suspend() {
			HSPCore hspCore = HSPCore.getInstance();
			// Suspend is only requested while the core is online; in any other state pausing
			// leaves the session alone.
			if (hspCore.getState() == HSPState.HSP_STATE_ONLINE) {
				hspCore.suspend(new HSPCore.HSPSuspendCB() {
					
					@Override
					public void onSuspend(HSPResult hspResult) {
						if (hspResult.isSuccess()) {
							Log.d(LOG_TAG, "onSuspend success");
						} else	{
							Log.d(LOG_TAG, "onSuspend fail: " + hspResult);
						}
					}
				});
			}

		}
	    
	    private boolean detectOpenGLES20()
	    {
	    	return true;
	    }
	    
	    public void cbDisplayMsg(String str) {
	    	
	    }
	
	/**
	 * Implemented in the "game" library loaded by the static block; they return ints that the Java
	 * side ignores everywhere in the code shown.
	 */
	public native int ocStartup();    
    public native int ocDestroy();    
    public native int ocSetTicket(boolean bLogin, long lUserNo, String szTicket);    
    public native int ocBuyEmerald(boolean bSuceess, String szProductID);
    public native int ocSendBuyEmerald(boolean bSuceess, String szProductID, long timestamp, long lSeq); 
    
    public native int resetSaveData();
	
	public static void vibratorPlay(final int msec){
		// The vibration runs on a fresh thread that prepares its own Looper.
		new Thread(){
		   public void run() {
		         Looper.prepare();
		         
				// Relies on activityObj, which onCreate sets.
				Vibrator vibe = (Vibrator)activityObj.getSystemService(Context.VIBRATOR_SERVICE);
					
				vibe.vibrate(msec);
		         
		         // nothing is posted to this thread: its loop ends at once
		         Looper.myLooper().quit();
		         Looper.loop();

		   }
		}.start();
		
	}
	
	public static void showExitPopUp() {
		Log.d("TAG", "Java~~~~~~~~~~~~~showExitPopUp()");
		
		// The dialog is shown from a new thread that runs its own Looper, so showExitPopUp returns
		// to its caller at once.
		new Thread(){
		   public void run() {
		         Looper.prepare();
		         
		           builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	   public void onDismiss(DialogInterface dialog) {
		        		   Looper.myLooper().quit(); // the dialog's thread ends with it
		        	   }
		           });
		         
		         
		         // Runs this thread's message queue for the dialog until the dismiss listener
		         // quits it.
		         Looper.loop();
		   }
		}.start();

	}
	
	
	public static void deviceExit() {
		Log.d("TAG", "Java~~~~~~~~~~~~~deviceExit()");
		// Leaves the app the same way as the exit dialog's Yes button.
		activityObj.moveTaskToBack(true);
		activityObj.finish();
	}
	
    static Object cppCall_logsth() {
        Log.i("cppCall","return activity~~~~~~~!!!");
        
        // Returns null before onCreate has run.
        return activity;
    }

    
    public static void javaGoURL(String URL) {
        Log.d("TAG", "Java~~~~~~~~~~~~~~~~javaGoURL()!!!_0");
	    // The URL is parsed as given; if no activity can view it, startActivity throws
	    // ActivityNotFoundException.
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
	    mActivity.startActivity(intent);
    }
    
	/**
	 * Maps the default Locale to a code. For example "ko" gives 0, "ja" gives 3, "zh" with country
	 * "CN" gives 2, "zh" with "TW" gives 1, "th" and "vi" give 2, and "zh" with "HK" or any
	 * unlisted language gives 1.
	 */
	public static int getLocalType_Java() {
		String currentLocal = Locale.getDefault().getLanguage();
		String strCountry = Locale.getDefault().getCountry();		
		
		int nLocal = 0;
		
		if(currentLocal.equals("ko")) {			
			nLocal = LOCAL_TYPE_KOREA;
		}
		else if(currentLocal.equals("en")) {
			nLocal = LOCAL_TYPE_ENGLISH;
		}
		else if(currentLocal.equals("ja")) {
			nLocal = LOCAL_TYPE_JAPAN;
		}
		else if( currentLocal.equals("zh-Hans") || (currentLocal.equals("zh") && strCountry.equals("CN")) ) {
			nLocal = LOCAL_TYPE_CHINA;
		}
		else if( currentLocal.equals("zh-Hant") || (currentLocal.equals("zh") && strCountry.equals("TW")) ) {
			nLocal = LOCAL_TYPE_ENGLISH;
		}
		else if(currentLocal.equals("th")) {
			nLocal = LOCAL_TYPE_CHINA;
		}
		else if(currentLocal.equals("vi")) {
			nLocal = LOCAL_TYPE_CHINA;
		}
		else {
			nLocal = LOCAL_TYPE_ENGLISH;
		}		
		
		return nLocal;
	}
	
	public static int getCGPState_Java() {
		// Keeps the last state set by a successful check; it is CGP_STATE_NONE until then.
		return cgpState;
	}
	
	public static void launchPromotion_Java() {
		mActivity.launchPromotion();
	}
	
	public static void completePromotion_Java() {
		mActivity.completePromotion();
	}
	
	public static int getRewardValue_Java() {
		// Depends on mPromotionInfo, which is only set after a check reported a promotion or a
		// reward.
		return mPromotionInfo.getRewardValue();
	}
	
	public static void checkPromotion_Java() {
		mActivity.checkPromotion();
	}
	
	public boolean completePromotion() {
	    // extras는 CGP URI 실행을 위한 추가 파라미터
	    Bundle extras = null;
	    return HSPCGP.completePromotion(extras);
	}
	
	public boolean launchPromotion() {
	    return HSPCGP.launchPromotion(this);
	}
	
	public boolean checkPromotion() {
	    // The result arrives later in CheckPromotionCBImpl. This runs after every successful login
	    // and on each resume past initialization.
	    return HSPCGP.checkPromotion(this, new CheckPromotionCBImpl());
	}
	
	public class CheckPromotionCBImpl implements HSPCGP.CheckPromotionCB {
	    @Override
	    public void onCheckPromotion(final HSPResult hspResult, Object context, final PromotionState state) {

	        // A failed check leaves cgpState and mPromotionInfo as they were.
	        if(hspResult.isSuccess()) {
	       	   		switch (state) {
	       	   		case CGP_NONE:       	   			
	       	   			// Clears the state but keeps any earlier mPromotionInfo.
	       	   			cgpState = CGP_STATE_NONE;
	       	   			break;
	       	   		case CGP_PROMOTION_EXISTS: {
	       	   			cgpState = CGP_STATE_PROMOTION;
	       	   			mPromotionInfo = HSPCGP.getPromotionInfo();
	       	   			
	       	   			// The button image is PNG-encoded in memory (PNG ignores the quality
	       	   			// value) and written to cgp.png in the directory from HSP_getSDCardDir,
	       	   			// replacing any earlier file.
	       	   			Bitmap cgpBmp = mPromotionInfo.getButtonImg();
	       	   			
	       	   		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	       	   		    cgpBmp.compress(Bitmap.CompressFormat.PNG, 100, byteArray );
	       	   		    
	       	   		    String strSDPath = HSP_getSDCardDir();
	       	   	         File fileFolder = new File(strSDPath + "/" + "cgp.png");
	       	   	         FileOutputStream fos;
	       	   	         
						try {
							fos = new FileOutputStream(fileFolder);
		       				try {
								fos.write(byteArray.toByteArray());
							    byteArray.close();

							} catch (IOException e) {		
								e.printStackTrace();
							} finally {
								// Closing in finally releases the file even when the write fails;
								// an IOException from close is caught by the outer catch.
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();						
						}				
	       	   			
	       	   		}
	       	   			break;
	       	   		case CGP_REWARD_REQUIRED:
	       	   			// The reward state only keeps the promotion info; no image is written.
	       	   			cgpState = CGP_STATE_REWARD;
	       	   			mPromotionInfo = HSPCGP.getPromotionInfo();
	       	   			
	       	   			break;
	       	   		default:
	       	   			break;
	       	   		}

	       	
	        } 

	    }
	}
	    
    public void setGameServerUrl() {
        HSPServiceProperties serviceProperties = HSPCore.getInstance().getServiceProperties();
        // The host comes from HSPCore's service properties, so this is only meaningful after
        // login.
        gameServerAddress = "http://" + serviceProperties.getServerAddress(HSPServiceProperties.HSPServerName.HSP_SERVERNAME_GAMESVR) + "/OZDGameServer/entrypoint.php";
    }
    

    /**
     * Chooses the directory with the same rule as HSP_getSDCardDir, external cache when storage is
     * mounted, otherwise internal, so cgp.png is written to the directory prepared here.
     */
    public void makeSaveDir() {    
        String state = Environment.getExternalStorageState();
        
        File f;
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {            
            f = getExternalCacheDir();
        } else {
        	f = getCacheDir();
         }
        
        if (!f.exists()) {
            f.mkdirs();
        } 
    }
    
    public static String HSP_getGameServerAddress() {
        return gameServerAddress;
    }
    
    public static String HSP_getSDCardDir() {
        String sdCardPath = "";
        String state = Environment.getExternalStorageState();
              
        if (Environment.MEDIA_MOUNTED.equals(state)) {            
            File f = mActivity.getExternalCacheDir();
            // Adding a File to a String appends its path, so the result is the cache directory's
            // path without a trailing slash.
            sdCardPath += f;
            
        } else {
        	File f = mActivity.getCacheDir();
        	sdCardPath += f;
         }
        return sdCardPath;
    }
    
    public static void HSP_resetTicket() {

    }
    
	public static void HSP_drawMyInfo() {
        // 마이프로필 호출
        Log.d(LOG_TAG, "java.HSP_drawMyInfo()_0");
        HSPUiUri uri = HSPUiFactory.getUiUri("profile.myprofile");
        Log.d(LOG_TAG, "java.HSP_drawMyInfo()_1");
        // Opens the user's own profile screen with a back button.
        uri.setParameter("_backbutton", "true");
        Log.d(LOG_TAG, "java.HSP_drawMyInfo()_2");
        HSPUiLauncher.getInstance().launch(uri);    
        Log.d(LOG_TAG, "java.HSP_drawMyInfo()_3");
    }
	
	
	
	public static void reportRanking(final int score) {		
       Log.d(LOG_TAG, "java.reportRanking() score = " + score);
        String hint = null;    
        // Reports to ranking category 1 with no hint; the outcome is only logged.
        int categoryKey = 0x01;
        HSPRanking.reportRankingScore(score, categoryKey, hint, new HSPRanking.HSPReportRankingCB() {
            @Override
            public void onRankingReport(HSPResult hspResult) {
                
                if (hspResult.isSuccess()) {
                    Log.d(LOG_TAG, "Ranking Score Reporting is successful.");
                } else {
                    Log.d(LOG_TAG, "Ranking Score Reporting is failed : [ "
                           + hspResult + " ]");
                }
            }
        });

    }
	
	
    public static void HSP_drawRanking() {
        HSPUiUri uri = HSPUiFactory.getUiUri("ranking.list");
        // Opens the ranking list with the navigation bar hidden and a back button shown.
        uri.setParameter("_gnbShow", "false");
        uri.setParameter("_backbutton",   "true");
        HSPUiLauncher.getInstance().launch(uri);
    }
}
