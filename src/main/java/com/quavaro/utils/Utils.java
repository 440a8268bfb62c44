/*
 * Answers whether the device has an active network, using the system connectivity service.
 */
package com.quavaro.utils;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils extends Application{
	 public boolean checkOnlineState() {
	        ConnectivityManager CManager =
	            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
	        // Null means no active network; a network still connecting already counts as online.
	        if (NInfo != null && NInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
}
