/*
 * Gates an activity on a separately installed accessibility app. verify checks, in order, that the
 * package is installed, that its accessibility service is enabled, optionally that its manifest
 * meta-data marks it as type "st", that its signing certificates match this app's, and finally a
 * licence status read from that package's preferences and content provider. Each failing step
 * shows a non-cancelable dialog whose OK button finishes the host activity, sometimes after
 * opening a download link, the other app or a licence service request, and verify returns false.
 * The isBYReadingVerified variants repeat only the status read.
 */
package com.wellelor.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VerifyManager {
	public static final String BOYREADING_PACKAGE = "com.wellelor.voiceback";
	
	public static final String BOYREADING_PACKAGE2 = "com.wellelor.voiceback/.BoyhoodVoiceBackService";
	public static final String BOYREADING_PACKAGE3 = "com.wellelor.voiceback.BoyhoodVoiceBackService";
	private static final String BAOYI_READING_PROVIDER = "content://com.wellelor.voiceback.BaoyiProvider/settings";
	
	public static final String ACCESSIBILITY_PACKAGE_1 = "com.google.android.marvin.talkback";
	public static final String ACCESSIBILITY_PACKAGE_2 = "com.dianming.phoneapp";
	public static final String ACCESSIBILITY_PACKAGE_3 = "atlab.shineplus";	
		
	/**
	 * Host activity: the Context for package queries, dialogs and launches, and finished by every
	 * dialog's OK handler.
	 */
	private Activity mContext;
	private String mAppName;
	
	/**
	 * When true, which is the default, verify skips the sw_type meta-data check.
	 */
	private boolean mGYVersionEnabled = true;      
	/**
	 * When false, which is the default, verify skips the block that rejects nonzero statuses
	 * before the switch.
	 */
	private boolean mVerifiedVersionEnabled = false;

	public static final String BOYREADING_ENTRANCE = "com.wellelor.voiceback.activity.MainActivity";	
	
	/**
	 * 构造函数
	 * 
	 * @param activity
	 */
	public VerifyManager(Activity activity) {
		mContext = activity;		
		// The application label becomes the title of every dialog built by getAlertDialog.
		mAppName = mContext.getPackageManager()
				.getApplicationLabel(mContext.getApplicationInfo())
				.toString();
	}
	
	
	public VerifyManager(Activity activity, boolean gyVisionEnabled,
			boolean verfiedVisionEnabled) {
		mContext = activity;		
		mAppName = mContext.getPackageManager()
				.getApplicationLabel(mContext.getApplicationInfo())
				.toString();
		
		mGYVersionEnabled = gyVisionEnabled;
		mVerifiedVersionEnabled = verfiedVisionEnabled;
	}
	
	public boolean verify() {
		
		Signature tmp[] = null;
		Signature target[] = null;
		try {
			tmp = mContext.getPackageManager()
				.getPackageInfo(mContext.getPackageName(),
						PackageManager.GET_SIGNATURES)
				.signatures;
			// Throws NameNotFoundException when the other package is absent, leaving target null,
			// which the next block turns into the not-found dialog.
			target = mContext.getPackageManager()
				.getPackageInfo(BOYREADING_PACKAGE, PackageManager.GET_SIGNATURES)
				.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		try {
			if (target == null) {
				AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_app_not_found_alert_text);
		    	adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openUrl(mContext.getString(R.string.verify_mgr_download_url));
						mContext.finish();
					}
				});
		    	
		    	adBuilder.create().show();		    	
		    	return false;
			}
						
			// The service must appear in the secure accessibility-services setting; see
			// checkServiceEnableState.
			if (checkServiceEnableState() == false) {
				AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_app_not_enabled_alert_text);
				adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchVoiceBack();
						mContext.finish();
					}
				});
				
				adBuilder.create().show();
				return false;
			}
			
			if (!mGYVersionEnabled) {
				ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(BOYREADING_PACKAGE,
						PackageManager.GET_META_DATA);
				String swType = null;
				if (appInfo != null) {
					Bundle bundle = appInfo.metaData;
					if (bundle != null) {
						swType = bundle.getString("sw_type");
					}
				}
				
				// Absent meta-data, an absent key, or any value other than "st" (case ignored) all
				// fail this check.
				if  (swType == null || !swType.equalsIgnoreCase("st")) {
					AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_product_type_alert_text);
					adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							launchVoiceBack();
							mContext.finish();
						}
					});
					
					adBuilder.create().show();					
					return false;
				}
			}
			
			// Lengths are compared on every pass, so a count mismatch fails at i = 0. With equal
			// counts, each signature is compared in order; for example, two signatures on each
			// side pass only if both positions match.
			for (int i = 0; i < Math.max(tmp.length, target.length); ++i) {
				if (tmp.length != target.length || !tmp[i].equals(target[i])) {
					AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_cert_invalid_alert_text);
					adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mContext.finish();
						}
					});
					
					adBuilder.create().show();			
					
					return false;
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		Context c;
		int jni_status;
		
		try {
			// The package context lets BoyhoodSettingUtils open the other app's preference file; a
			// missing package makes verify return false.
			c = mContext.createPackageContext("com.wellelor.voiceback", Context.CONTEXT_IGNORE_SECURITY);
			jni_status =  BoyhoodSettingUtils.getJNIStatus(c);
			
			// A row found in the provider overrides the preference value, and any failure in the
			// query is swallowed, so the preference value stands.
			try {
				Uri uri = Uri.parse(BAOYI_READING_PROVIDER);
				Cursor cursor = mContext.getContentResolver().query(uri,
						new String[] { "name", "value" }, "name = 'jni_status'", null,
						null);
				
				if ((cursor != null && cursor.moveToFirst()) == true) {
					jni_status = cursor.getInt(cursor.getColumnIndex("value"));
				}
				
				cursor.close();
			} catch (Exception e) {}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		// Worked cases when mVerifiedVersionEnabled is set. Status -1 on SDK 16 or later shows the
		// old-version dialog if the other app's versionCode is below 100, and otherwise falls to
		// the switch. Status -1 below SDK 16 also falls to the switch. Any other nonzero status
		// shows the invalid-licence dialog here. A -1 that reaches the switch lands in default.
		if (mVerifiedVersionEnabled && jni_status != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& jni_status == -1) {
	             try {
	                 int versionCode = mContext.getPackageManager().getPackageInfo(BOYREADING_PACKAGE, 0).versionCode;
	                 if (versionCode < 100) { 
						AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_old_version_alert_text);
						adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mContext.finish();
							}
						});
						adBuilder.create().show();
						return false;
	                 }
	             } catch (PackageManager.NameNotFoundException e) {
	                 e.printStackTrace();
	                 return false;
	             }
			} else if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && jni_status == -1)) {
				AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_invalid_licence_alert_text);
				adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						licenceCheck();
						mContext.finish();
					}
				});
				
				adBuilder.create().show();
				return false;
			}
		}
		
		// 0 passes straight through. -2 also continues past the switch unless its date check
		// fires; every other status returns false.
		switch (jni_status) {
		// 无效License
		case -3: {
			// The licence request is sent before the dialog appears, not on its OK button.
			licenceCheck();
			
			AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_invalid_licence_alert_text);
			adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.finish();
					}
				});
			
			adBuilder.create().show();
			
			return false;	
		}
			
		// 未校验
		case -2: {
			// The preference value is read first; the provider is queried only when that value is
			// null or empty.
			String lstTime = BoyhoodSettingUtils.getVerifyTime(c);
			if (TextUtils.isEmpty(lstTime)) {
				try {
					Uri uri = Uri.parse(BAOYI_READING_PROVIDER);
					Cursor cursor = mContext.getContentResolver().query(uri,
							new String[] { "name", "value" }, "name = 'lst_time'", null,
							null);
					if ((cursor != null && cursor.moveToFirst()) == true) {
						lstTime = cursor.getString(cursor.getColumnIndex("value"));
					}

					cursor.close();
				} catch (Exception e) {}
			}
			
			try {
				// Compares only the first four characters of lstTime with the year from
				// getYMDHMSTimeString. A gap of one or more opens the system date settings and
				// finishes the activity. A null value skips this step. A value shorter than four
				// characters, or not numeric, throws and is ignored, continuing to licenceCheck.
				if (lstTime != null
						&& Math.abs(Integer.parseInt(lstTime.substring(0, 4)) - Integer.parseInt(getYMDHMSTimeString().substring(0, 4))) >= 1) {
					Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					mContext.finish();
					return false;
				}
			} catch (Exception e) {}
			licenceCheck();					
			break;
		}
			
		// verify pass
		case 0:
			break;
			
		// Any other status, including -1 when it gets here, triggers a licence request and a
		// dialog whose OK button opens the other app.
		default:
			licenceCheck();
			
			AlertDialog.Builder adBuilder = getAlertDialog(R.string.verify_mgr_invalid_licence_alert_text);
			adBuilder.setPositiveButton(R.string.verify_mgr_button_ok, new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchVoiceBack();
					mContext.finish();
				}
			});
			
			adBuilder.create().show();
			
			return false;
			
		}
		
		return true;		
	}
	
	/**
	 * Same meta-data test as in verify: returns true only when sw_type equals "st" ignoring case;
	 * a missing package gives false.
	 */
	public boolean isBYReadingStandardVersion() {		
		try {			
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(BOYREADING_PACKAGE,
					PackageManager.GET_META_DATA);
			
			String swType = null;
			if (appInfo != null) {
				Bundle bundle = appInfo.metaData;
				if (bundle != null) {
					swType = bundle.getString("sw_type");
				}
			}
			
			if  (swType != null 
					&& swType.equalsIgnoreCase("st")) {
				return true;
			}	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;	
	}
	
	/**
	 * Same two-source status read as verify, with the provider overriding preferences. Returns
	 * true only when the resulting status is 0, and false when the package is missing.
	 */
	public boolean isBYReadingVerified() {
		
		Context c;
		int jni_status;
		
		try {
			c = mContext.createPackageContext(BOYREADING_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
			jni_status =  BoyhoodSettingUtils.getJNIStatus(c);
			
			try {
				Uri uri = Uri.parse(BAOYI_READING_PROVIDER);
				Cursor cursor = mContext.getContentResolver().query(uri,
						new String[] { "name", "value" }, "name = 'jni_status'", null,
						null);
				
				if ((cursor != null && cursor.moveToFirst()) == true) {
					jni_status = cursor.getInt(cursor.getColumnIndex("value"));
				}
				
				cursor.close();
			} catch (Exception e) {}

			if(jni_status == 0){
				return true;
			}
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		     	
    	return false;    	    	
	}
	
	/**
	 * Static form of the method above, for callers that hold any Context rather than a
	 * VerifyManager.
	 */
	public static boolean isBYReadingVerified(Context c) {
		
		Context _c;
		int jni_status;
		
		try {
			_c = c.createPackageContext(BOYREADING_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
			jni_status =  BoyhoodSettingUtils.getJNIStatus(_c);
			
			try {
				Uri uri = Uri.parse(BAOYI_READING_PROVIDER);
				Cursor cursor = c.getContentResolver().query(uri,
						new String[] { "name", "value" }, "name = 'jni_status'", null,
						null);
				
				if ((cursor != null && cursor.moveToFirst()) == true) {
					jni_status = cursor.getInt(cursor.getColumnIndex("value"));
				}
				
				cursor.close();
			} catch (Exception e) {}

			if(jni_status == 0){
				return true;
			}
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		     	
    	return false;    	    	
	}
	
	/**
	 * Not cancelable, so the dialog closes only through the OK button each caller attaches.
	 */
	private AlertDialog.Builder getAlertDialog(int resID) {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(mContext);
        
    	if (mAppName != null) {
    		adBuilder.setTitle(mAppName);
    	}
    	
    	adBuilder.setMessage(resID);    	    	
    	adBuilder.setCancelable(false);
    	
    	return adBuilder;
	}
	
	/**
	 * Explicit component for the other app's entry activity; NEW_TASK is added, and any launch
	 * failure is ignored.
	 */
	private void launchVoiceBack() {
		try { 
            Intent it = new Intent();
            
        	// 构建宝译听书的包名以及入口Activity，以启动它主Activity
            ComponentName comp = new ComponentName(BOYREADING_PACKAGE, BOYREADING_ENTRANCE);
            it.setComponent(comp);
            it.setAction(Intent.ACTION_VIEW); 
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        } catch (Exception e){
        } 		
	}
		
	/**
	 * A failure to start a viewer for the URL is ignored, so the caller still finishes the
	 * activity.
	 */
	private void openUrl(String url) {
		try { 
            Uri uri = Uri.parse(url); 
            Intent it = new Intent(Intent.ACTION_VIEW, uri); 
            mContext.startActivity(it);
        } catch (Exception e) {
        } 
	}
	
	/**
	 * Sends an explicit-package service intent carrying this app's package name, version code and
	 * version name. If the lookup fails, 0 and "0.0" are sent instead.
	 */
	private void licenceCheck() {
		int versionCode = 0;
		String versionName = "0.0";
		
		PackageManager pm = mContext.getPackageManager();
		if (pm != null) {
			try {
				PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
				versionCode = pi.versionCode;
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent();
        intent.setPackage("com.wellelor.voiceback");
        intent.setAction("com.wellelor.LisenceService");
        intent.putExtra("extra_lisence_type", "st");
        intent.putExtra("extra_package", mContext.getPackageName());
        intent.putExtra("extra_ver_code", versionCode);
        intent.putExtra("extra_ver_name", versionName);
        intent.putExtra("extra_channel", "boyhd");      
        mContext.startService(intent);
	}
	
	/**
	 * Plain substring search on the setting. An entry
	 * "com.wellelor.voiceback/com.wellelor.voiceback.BoyhoodVoiceBackService" matches
	 * BOYREADING_PACKAGE3, and the short form matches BOYREADING_PACKAGE2. A null setting counts
	 * as not enabled.
	 */
	private boolean checkServiceEnableState() {
		String s = android.provider.Settings.Secure.getString(
				mContext.getContentResolver(), "enabled_accessibility_services");
		
		if(s == null){
			return false;
		}
		int i1 = s.indexOf(BOYREADING_PACKAGE2);
		
		int i2 = s.indexOf(BOYREADING_PACKAGE3);

		if ((i1 < 0) && (i2 < 0)) {
			return false;
		}
		
		return true;
	}

	//获取时间（yyyyMMddHHmmss）
	public String getYMDHMSTimeString() {
		// The format yields 14 digits with the four-digit year first, which the -2 case relies on
		// when it takes substring(0, 4).
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}	
}
