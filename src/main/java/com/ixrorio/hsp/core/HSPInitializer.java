/*
 * Prepares the SDK at startup and, in a later step, wires in the optional login, contacts and
 * add-on modules. initialize must run first, because it hands the Context to ResourceUtil, and
 * checkPermissions and lncInitialize later read it back through ResourceUtil.getContext. When the
 * configuration is not the real launching zone, checkAndroidManifest verifies that the required
 * permissions are granted and that the activities, push service and push receiver are declared. It
 * throws a RuntimeException on the first one missing. Modules that a build may leave out are
 * reached through invokeInitMethod, which loads a class by name, calls its static
 * initialize(Context), and skips any class or method that is absent.
 */
package com.ixrorio.hsp.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.push.HSPPushActivity;
import com.ixrorio.hsp.push.HSPPushManager;
import com.ixrorio.hsp.push.HSPPushReceiver;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.ViewInitializer;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.webclient.HSPWebClientHandlerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * HSP initializer
 */
public final class HSPInitializer {
	private static final String TAG = "HSPInitializer";

	/**
	 * Name of the static method, taking a single Context, that invokeInitMethod calls on each
	 * class it loads by name.
	 */
	private static final String INIT_METHOD_NAME = "initialize";

	private HSPInitializer() {}

	private static void checkAndroidManifest(Context context){
		PackageManager pm = context.getPackageManager();

		Log.d(TAG, "Check SDK Version");
		// Stops at once on API levels below 8, before any permission or component is checked.
		if (Build.VERSION.SDK_INT < 8) {
			throw new RuntimeException("Need to use higher than SDK version 8");
		}
	
		// Base permissions every build must hold. The push block below adds its own set, and the
		// push type decides which push permission name is used.
		List<String> permissions = new ArrayList<String>();
		permissions.add("android.permission.INTERNET");
		permissions.add("android.permission.READ_PHONE_STATE");
		permissions.add("android.permission.ACCESS_NETWORK_STATE");
		permissions.add("android.permission.ACCESS_WIFI_STATE");
		permissions.add("android.permission.CHANGE_NETWORK_STATE");
		permissions.add("android.permission.CHANGE_WIFI_STATE");
		if(HSPConfiguration.getInstance(context).isUsePush()){
			if (HSPPushManager.getInstance().getNPushType() == HSPPushManager.NPushType.IXRORIO) {
				permissions.add("kr.ixrorio.android.npush.permission.PUSH_MESSAGE");
				Log.d(TAG, "Check Ixrorio!@!!");
			}
			else {
				permissions.add("jp.naver.android.npush.permission.PUSH_MESSAGE");
				Log.d(TAG, "Check Line!@!!");
			}
			permissions.add("android.permission.RECEIVE_BOOT_COMPLETED");
			permissions.add("android.permission.VIBRATE");
			permissions.add("android.permission.WAKE_LOCK");
			permissions.add("android.permission.DISABLE_KEYGUARD");
		}

		// Fails with a RuntimeException naming the first permission that is either undefined on
		// the device or not granted to this package.
		checkPermissions(permissions);

		// activity check
		Log.d(TAG, "Check Activities");
		List<String> activities = new ArrayList<String>();
		activities.add(HSPUiActivity.class.getName());

		if(HSPConfiguration.getInstance(context).isUsePush()){
			activities.add(HSPPushActivity.class.getName());
		}

		// getActivityInfo throws NameNotFoundException when the component is not declared in this
		// package's manifest, and that is turned into a RuntimeException naming the activity.
		for (String activity : activities) {
			Log.d(TAG, "Check activity : "+activity);
			try {
				pm.getActivityInfo(new ComponentName(
						context, activity), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Not found Activity : "+activity);
			}
		}

		// service check
		List<String> services = new ArrayList<String>();
		// Both lists stay empty when push is off, so the service and receiver loops below check
		// nothing.
		List<String> receivers = new ArrayList<String>();
		if(HSPConfiguration.getInstance(context).isUsePush()){
			if (HSPPushManager.getInstance().getNPushType() == HSPPushManager.NPushType.IXRORIO) {
				services.add("kr.ixrorio.android.npush.service.NPushMessageService");
			} else {
				services.add("jp.naver.android.npush.service.NPushMessageService");
			}
			receivers.add(HSPPushReceiver.class.getName());
		}

		// check NPush Service
		Log.d(TAG, "Check Services");
		for (String service : services) {
			Log.d(TAG, "Check Service : "+service);
			try {
				pm.getServiceInfo(new ComponentName(context, service),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Not found service : "+service);
			}
		}

		// check NPush receiver
		Log.d(TAG, "Check Receivers");
		for (String receiver : receivers) {
			Log.d(TAG, "Check Receiver : "+receiver);
			try {
				pm.getReceiverInfo(new ComponentName(context, receiver),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Not found Receiver : "+receiver);
			}
		}
	}

	/**
	 * Gets the PackageManager through ResourceUtil rather than from a passed Context, so
	 * ResourceUtil.initialize must already have run. Each permission must first be defined on the
	 * device and then granted to this package; either failure ends the loop with a
	 * RuntimeException. An empty list checks nothing.
	 */
	private static void checkPermissions(List<String> permissions) {
		Log.d(TAG, "Check permissions");
		PackageManager pm = ResourceUtil.getContext().getPackageManager();

		for (String permission : permissions) {
			Log.d(TAG, "Check permission: " + permission);
			try {
				PermissionInfo info = pm.getPermissionInfo(permission,
						PackageManager.GET_META_DATA);
				Log.d(TAG,
						"Check permission : " + permission
								+ " protection level : "
								+ info.protectionLevel);
				// getPermissionInfo only proves the permission exists; this call checks that the
				// package actually holds it.
				if (pm.checkPermission(permission, ResourceUtil.getContext()
						.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					throw new RuntimeException(
							"Not granted permission : " + permission);
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Invalid permission : " + permission);
			}
		}
	}
	
	/**
	 * ResourceUtil gets the Context before anything that reads it back. The manifest check runs
	 * only when isRealLaunchingZone is false. HSPInternalState.initialize runs last, after the
	 * views are set up.
	 */
	public static void initialize(Context context) {
		Log.d(TAG, "initialize()");

		ResourceUtil.initialize(context);
		HSPVersion.initialize(context);
		HSPWebClientHandlerManager.initialize(context);
			
		// N Push
		HSPPushManager.checkNPush(context);

		// check AndroidManifest.xml
		if (HSPConfiguration.getInstance(context).isRealLaunchingZone() == false) {
			checkAndroidManifest(context);
		}
		viewInitialize(context);
		
		HSPInternalState.initialize();
	}

	/**
	 * Takes its Context from ResourceUtil, so initialize must have been called earlier. Exactly
	 * one login service is initialized, chosen by the service domain, and the last branch is the
	 * default when neither domain check matches.
	 */
	public static void lncInitialize() {
		Context context = ResourceUtil.getContext();

		if (HSPServiceDomain.isLineGame()) {
			invokeInitMethod(context, "com.ixrorio.hsp.auth.login.line.LineLoginService");
		} else if (HSPServiceDomain.isKakaoGame()) {
			invokeInitMethod(context, "com.ixrorio.hsp.auth.login.kakao.KakaoLoginService");
		} else {
			invokeInitMethod(context, "com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService");
		}

		// GCS
		if (HSPServiceDomain.HSPServiceDomainPermission.readContacts()) {
			// The contacts permission is checked only when the domain asks for contacts access; a
			// missing grant throws, just as the startup checks do.
			List<String> permissions = new ArrayList<String>();
			permissions.add("android.permission.READ_CONTACTS");
			checkPermissions(permissions);
		}

		// reflection-based service initialize
		addonInitialize(context);
	}

	/**
	 * Runs the common views first, then the global initializer, then the jp initializer only when
	 * the configured locale equals HSP_LOCALE_JP ignoring case.
	 */
	private static void viewInitialize(Context context) {
		// common view initialize
		ViewInitializer.initialize(context);
		invokeInitMethod(context, "com.ixrorio.hsp.ui.view.GlobalViewInitializer");
		if (HSPConfiguration.HSP_LOCALE_JP.equalsIgnoreCase(HSPConfiguration.getInstance(context).getLocale())) {
			invokeInitMethod(context, "com.ixrorio.hsp.ui.view.jp.JpViewInitializer");
		}
	}

	/**
	 * Each add-on is tried on its own, so a missing one is only logged and the rest still
	 * initialize. An exception thrown inside one add-on's initialize stops the chain through the
	 * IllegalStateException from invokeInitMethod.
	 */
	private static void addonInitialize(Context context) {
		// reflection에 의존하는 service initialize, platformOnly한 경우 service가 없다.
		// promotion
		invokeInitMethod(context, "com.ixrorio.hsp.promotion.core.PromotionService");

		// payment
		invokeInitMethod(context, "com.ixrorio.hsp.payment.core.PaymentService");

		// itemdelivery
		invokeInitMethod(context,
				"com.ixrorio.hsp.itemdelivery.core.ItemDeliveryService");

		invokeInitMethod(context, "com.ixrorio.hsp.sns.core.SnsService");

		// If you want to add more addon service initialize, add here
	}

	/**
	 * A missing class or method is logged at debug level and ignored, so a build without the
	 * module carries on. Access and argument errors are logged at error level and also swallowed.
	 * Only an exception thrown by the target's own initialize leaves this method.
	 */
	private static void invokeInitMethod(Context context, String className) {
		Log.d(TAG, "invokeInitMethod: " + className);
		try {
			Class<?> cls = Class.forName(className);
			Method initMethod = cls.getMethod(INIT_METHOD_NAME,
					new Class[] { Context.class });
			// The null receiver means the target initialize must be static.
			initMethod.invoke(null, context);
		} catch (ClassNotFoundException e) {
			Log.d(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			Log.d(TAG, e.toString());
		} catch (SecurityException e) {
			Log.e(TAG, e.toString(), e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.toString(), e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString(), e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, e.toString(), e);
			// Passes on the exception raised inside the module's initialize, unwrapped from
			// InvocationTargetException, so the caller sees the real cause.
			throw new IllegalStateException(e.getCause());
		}
	}
}
