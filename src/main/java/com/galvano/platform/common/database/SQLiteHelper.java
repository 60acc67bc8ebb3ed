/*
 * Keeps a local copy of the SQLite database shipped in the app's assets. initialize copies the
 * asset file if no local copy exists, then opens the database so SQLiteOpenHelper compares the
 * stored and current versions. onUpgrade only raises a flag; updateDataBase then deletes the local
 * file and copies the asset again, so a version change replaces the whole file instead of
 * migrating it. rawQuery opens a readable database and remembers it so close can release it.
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 로컬에 위치한 DB 파일을 접근하여 쿼리를 날리고 업데이트를 관리한다.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = JoypleUtil.GetClassTagName(SQLiteHelper.class);

    /**
     * Raising this value makes the next initialize replace every existing local copy with the
     * asset, via onUpgrade and updateDataBase.
     */
    private static int DB_VERSION = 12;																							// db 버전 <<--- db 버전 수정시 수정 *****
    /**
     * These fields are static, so each new helper overwrites the path and name used by every
     * instance.
     */
    private static String DB_PATH = "";				    // db 가 카피 될 경로
    private static String DB_NAME = "";

    private SQLiteDatabase mDataBase;

    private boolean mbIsUpdated = false;

    private final Context mContext;																						//Context 입니다.

	public SQLiteHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);

        if (Build.VERSION.SDK_INT >= 17) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }

		mContext = context;

        DB_NAME = name;
	}

	public void initialize()
	{
		copyDataBase();

		updateDataBase();

		openDataBase();

		close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        JoypleLogger.d(TAG+" onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Leaves the schema untouched and only marks that the local file must be replaced.
		// updateDataBase checks this flag right after opening.
		if(newVersion>oldVersion)
		{
            JoypleLogger.d(TAG+"dbChanged. oldVersion : "+oldVersion+", newVersion : "+newVersion);
			mbIsUpdated = true;
		}
	}

	public Cursor rawQuery(String strQuery, String[] arrStrSelectionArgs) {
		Cursor cursor;
		SQLiteDatabase database = getReadableDatabase();

		// Kept so close() can release it; callers must finish with the cursor before calling
		// close.
		mDataBase = database;

		// query문만 입력해주셔도 됩니다. //
		cursor = database.rawQuery(strQuery, arrStrSelectionArgs);

		return cursor;
	}

	private void updateDataBase()
	{
		// Opening triggers the version check, so mbIsUpdated is only meaningful after this call.
		getReadableDatabase();
		close();

		if(mbIsUpdated)
		{
            JoypleLogger.d(TAG+"createDatabase database update.");
			File file = new File(DB_PATH + DB_NAME);
			if (file.exists())
				file.delete();
			copyDataBase();
			mbIsUpdated = false;
		}
	}

	/**
	 * asset 에 있는 DB파일을 로컬의 DB가 있는 폴더에 옮긴다. 로컬에 DB가 존재한다면 옮기지 않는다.
	 */
	private void copyDataBase() {
		File dbFile = new File(DB_PATH + DB_NAME);
		if (!dbFile.exists()) {
            JoypleLogger.d(TAG+"createDatabase database create.");
			// Opening first makes SQLiteOpenHelper create the databases folder and an empty file,
			// so the FileOutputStream below can be opened there. The copy then overwrites that
			// file.
			this.getReadableDatabase();
			this.close();

			final String outFileName = DB_PATH + DB_NAME;
			try {
				InputStream myInput = mContext.getAssets().open(DB_NAME);
				OutputStream myOutput = new FileOutputStream(outFileName);

				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read reports end of stream. For example, a
				// 2500-byte asset is written as 1024, 1024 and 452 bytes.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();
			} catch (IOException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                JoypleLogger.d(TAG+"copyDataBase IOException:::"+sStackTrace);
			}
		}
	}

	/**
	 * DB가 있는 폴더에 존재하는 DB파일을 open
	 * @return true 오픈 성공
	 * 		   false 오픈 실패
	 */
	private boolean openDataBase() {
		final String myPath = DB_PATH + DB_NAME;
        JoypleLogger.d(TAG+"openDataBase DB path:::"+myPath);
		mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		return mDataBase != null;
	}

	@Override
	public synchronized void close() {
		if (mDataBase != null)
			mDataBase.close();
		super.close();
	}
}
