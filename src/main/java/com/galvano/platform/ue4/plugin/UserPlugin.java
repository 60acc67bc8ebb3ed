/*
 * Exposes the current user's profile to the game side in two ways. RequestProfile fetches it
 * asynchronously and replies through UE4SendObject. GetJoypleLocalUser returns the profile already
 * held by Joyple.User as a JSON string, or "" when there is none.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

public class UserPlugin{
	
	private static final String TAG = JoypleUtil.GetClassTagName(UserPlugin.class);
	
	public UserPlugin(){}
	
	public void RequestProfile(final String callbackId){
		JoypleLogger.v(TAG+"RequestProfile ( callbackId : %s )", callbackId);

		// The request is started on the activity's UI thread rather than the calling thread.
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.User.RequestProfile(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleProfile>() {
					@Override
					public void onResult(JoypleResult<JoypleProfile> result) {
						// Unlike the other plugins, this reply always sets errorCode and
						// errorMessage, even on success. responseData is null when the result has
						// no content.
						new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
								.methodName("RequestProfile(callbackId)")
								.responseData(result.getContent() != null ? result.getContent().getInnerJSONObject() : null)
								.errorCode(result.getErrorCode())
								.errorMessage(result.getErrorMessage())
								.logTag(TAG)
								.build()
								.SendUE4Message();
					}
				});
			}
		});
	}

	public String GetJoypleLocalUser() {
		JoypleProfile profile = Joyple.User.GetProfile();
		// An empty or missing profile gives "" instead of a JSON string.
		if(ObjectUtils.isEmpty(profile)){
			return "";
		}
		return profile.getInnerJSONObject().toString();
	}
}
