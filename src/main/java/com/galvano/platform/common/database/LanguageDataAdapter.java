/*
 * Loads localized strings from the bundled SQLite database into a static map and answers lookups
 * by string name and language. initialize must run before lookups; until then, and for unknown
 * names, both getters return "". The single instance builds its SQLiteHelper from the main context
 * held by JoypleGameInfoManager, so that context must be set before the first GetInstance.
 */
package com.galvano.platform.common.database;

import android.database.Cursor;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.database.model.JoypleLanguage;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Language 테이블 접근하여 각 국가별 Localize 데이터를 관리한다.
 */
public class LanguageDataAdapter {

	private static final String TAG = JoypleUtil.GetClassTagName(LanguageDataAdapter.class);

	private static final String DB_NAME = "joyple_sdk.db";
	private static Map<String,  JoypleLanguage> mLanguageMap;

	private SQLiteHelper	mDbHelper;

	public LanguageDataAdapter() {
		mDbHelper = new SQLiteHelper(JoypleGameInfoManager.GetInstance().getMainContext(), DB_NAME);
	}

	private static final class LanguageDataAdapterHolder {
		public static final LanguageDataAdapter instance = new LanguageDataAdapter();
	}

	public static LanguageDataAdapter GetInstance() {
		return LanguageDataAdapterHolder.instance;
	}

	/**
	 * Prepares the database file, then reads every row of the Language table into a fresh map
	 * keyed by the name column. A later row with the same name replaces an earlier one.
	 */
	public void initialize()
	{
		mDbHelper.initialize();

		Cursor cursor = mDbHelper.rawQuery("SELECT * FROM Language", null);

		mLanguageMap = new HashMap<String, JoypleLanguage>();

		while (cursor.moveToNext()) {
			JoypleLanguage language = new JoypleLanguage(cursor);
			mLanguageMap.put(cursor.getString(cursor.getColumnIndex("name")), language);
		}
		// The cursor is closed before the helper, because closing the helper closes the database
		// the cursor reads from.
		cursor.close();
		mDbHelper.close();
	}

	/**
	 * 현재 게임 언어 기준 Localize 문자열을 반환한다.
	 * 언어 코드 지정이 필요하면 getLocalizeStringWithLanguageCode 사용
	 */
	public String getLocalizeString(String stringName)
	{
		String localizeValue = "";

		if(mLanguageMap != null && mLanguageMap.size() > 0) {
			JoypleLanguage language = mLanguageMap.get(stringName);
			if(language == null) {
				return localizeValue;
			}
			// The language is read from the current game setting on each call, so a change takes
			// effect without re-running initialize.
			localizeValue = language.getLanaguageValue(JoypleGameInfoManager.GetInstance().getJoypleLanguage());
		}
		return localizeValue;
	}

	public String getLocalizeStringWithLanguageCode(String stringName, String languageCd)
	{
		String localizeValue = "";

		if(mLanguageMap != null && mLanguageMap.size() > 0) {
			JoypleLanguage language = mLanguageMap.get(stringName);
			if(language == null) {
				return localizeValue;
			}
			localizeValue = language.getLanaguageValue(languageCd);
		}

		return localizeValue;
	}

}
