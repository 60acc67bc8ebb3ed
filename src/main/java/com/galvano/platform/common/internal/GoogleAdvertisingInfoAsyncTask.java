/*
 * Fetches the Google advertising ID off the main thread and reports it through a callback as a
 * pair of the ID and a flag that is true when ad tracking is not limited. The caller must call
 * SetCallback before executing and pass a Context as the first execute parameter. Each failure is
 * reported from the background thread with code -500, and the task then returns null so that
 * onPostExecute stays silent.
 */
package com.galvano.platform.common.internal;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoyplePairResult;
import com.galvano.platform.common.core.JoypleResult;

import java.io.IOException;

public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {
	private IJoypleResultCallback<JoyplePairResult<String, Boolean>> mCallback;

	public GoogleAdvertisingInfoAsyncTask SetCallback(IJoypleResultCallback<JoyplePairResult<String, Boolean>> callback){
		mCallback = callback;

		return this;
	}

	@Override
	protected AdvertisingIdClient.Info doInBackground(Object ... params) {
		try {
			// A missing or non-Context first parameter throws here and ends in the generic
			// Exception branch below.
			return AdvertisingIdClient.getAdvertisingIdInfo((Context)params[0]);
		} catch (IOException e) {
			mCallback.onResult(JoypleResult.GetFailResult(-500, "IOException error"));
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			mCallback.onResult(JoypleResult.GetFailResult(-500, "GooglePlayServicesNotAvailableException error"));
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			mCallback.onResult(JoypleResult.GetFailResult(-500, "GooglePlayServicesRepairableException error"));
			e.printStackTrace();
		}
		catch (Exception e) {
			mCallback.onResult(JoypleResult.GetFailResult(-500, "Exception error"));
		}

		return null;

	}

	@Override
	protected void onPostExecute(AdvertisingIdClient.Info result) {
		if(mCallback == null || result == null) {
			return ;
		}

		// The flag is the negation of isLimitAdTrackingEnabled, so true means the user allows ad
		// tracking.
		mCallback.onResult(JoypleResult.GetSuccessResult(new JoyplePairResult<String, Boolean>(result.getId(), !result.isLimitAdTrackingEnabled())));
	}
}
