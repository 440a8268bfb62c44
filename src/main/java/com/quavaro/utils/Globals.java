package com.quavaro.utils;

import android.app.Application;

/**
 * Fields are static, so every class sees one shared copy; values start over whenever the app
 * process restarts.
 */
public class Globals extends Application{
	
	//--- WCF service base url
	public static String WCFBaseUrl;
	public static String UrlScheme;
	//--- selected category name
	public static String SelectedCategoryName = "";
	//--- selected category number
	public static int SelectedCategoryNumber = 0;
	//--- selected product ID
	public static int SelectedProductID = 0;
	//--- last row index that was updated
	public static int LastUpdatedRowIndex = -1;
	//--- Installation store ID
	public static String StoreId;
	//--- application online state
	public static boolean IsConnectedToInternet = true;
	//--- Hibrid/Gateway Url
	public static String HybrideUrl;
	
	public static int ForceTest = 0;
	
	public static String DeviceId;
}
