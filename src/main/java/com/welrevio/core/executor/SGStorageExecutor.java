/*
 * Stores string values under string keys in one SQLite table, reached through static methods on a
 * single instance built when the class is initialized. Objects are stored as the JSON text Gson
 * writes for them and converted back to the requested Type on reading. Reads and writes share
 * cached connections that the helper opens on first use. Because the constructor runs during class
 * initialization, SGApplicationExecutor.getApplication() must already return the Application
 * before any static method here is first called.
 */
package com.welrevio.core.executor;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

//存储执行器,用于处理游戏中的存储相关操作
public class SGStorageExecutor {
    private static String TAG = "SGStorageExecutor";
    private static final SGStorageExecutor instance = new SGStorageExecutor();
    //操作存储使用的实例
    private StorageDBHelper mHelper = null;

    //这里使用SQLiteOpenHelper来进行存储
    static class StorageDBHelper extends SQLiteOpenHelper
    {
        private static final String DB_NAME = "welrevio.db";
        private static final int DB_VERSION = 1;
        private static final String TABLE_NAME = "storage";
        /**
         * Each open method reuses its cached connection while it is still open and asks the helper
         * for a new one otherwise, so a connection closed by closeLink is reopened on the next
         * call.
         */
        private SQLiteDatabase mRDB = null;
        private SQLiteDatabase mWDB = null;

        public StorageDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        //获取读操作的SQLiteDatabase
        private SQLiteDatabase openReadLink() {
            if(mRDB==null || !mRDB.isOpen()) {
                mRDB = getReadableDatabase();
            }
            return mRDB;
        }

        //获取写操作的SQLiteDatabase
        private SQLiteDatabase openWriteLink() {
            if(mWDB==null || !mWDB.isOpen()) {
                mWDB = getWritableDatabase();
            }
            return mWDB;
        }

        //读写连接都是懒加载方式，需要时进行关闭
        public void closeLink() {
            if(mRDB!=null && mRDB.isOpen()) {
                mRDB.close();
                mRDB = null;
            }
            if(mWDB!=null && mWDB.isOpen()) {
                mWDB.close();
                mWDB = null;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _key is the primary key, so a key has at most one row; _value is NOT NULL, which is
            // why setString turns a null value into a delete.
            db.execSQL("CREATE TABLE IF NOT EXISTS storage ( _key VARCHAR PRIMARY KEY NOT NULL, _value TEXT NOT NULL);");
        }

        @Override //版本更新处理
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        //获取指定key的存储值
        public String getString(String key)
        {
            SQLiteDatabase db = openReadLink();
            // The query selects every column, which comes back in table order (_key, _value), so
            // index 1 below is the value; try-with-resources closes the cursor on every path, and
            // a missing key falls through to return null.
            try (Cursor cursor = db.query(TABLE_NAME,null,"_key=?",new String[]{key},null,null,null)) {
                if(cursor.moveToNext()) //如果存在数据
                {
                    return cursor.getString(1);
                }
            }
            return null;
        }

        //设置指定key的存储值
        public void setString(String key,String value)
        {
            SQLiteDatabase db = openWriteLink();
            //对于存储时进行约束，当value为null时删除
            if(value==null)
            {
                db.delete(TABLE_NAME,"_key=?",new String[]{key});
            }else {
                ContentValues values = new ContentValues();
                values.put("_key", key);
                values.put("_value", value);
                // replace inserts a new row or, when the _key already exists, replaces that row,
                // so setting an existing key overwrites its value.
                db.replace(TABLE_NAME, null, values);
            }
        }
    }

    private SGStorageExecutor()
    {
        //使用的是Application的上下文，所以需要提前在管理类里面存储
        Application application = SGApplicationExecutor.getApplication();
        mHelper = new StorageDBHelper(application);
    }

    //以字符串形式获取指定key的存储值
    public static String getStorage(String key)
    {
        return instance.mHelper.getString(key);
    }

    //设置指定key的存储值
    public static void setStorage(String key,String value)
    {
        instance.mHelper.setString(key, value);
    }

    //直接存储指定类型数据，底层实现为转换为json方式
    //从存储中获取对象，如果key不存在则返回null
    public static <T> T getStorageValue(String key, Type type)
    {
        String json = getStorage(key);
        if (json != null)
        {
            JsonElement jsonElement = JsonParser.parseString(json);
            return new Gson().fromJson(jsonElement,type);
        }
        return null;
    }

    //从存储中获取对象，如果key不存在则返回指定默认对象
    public static <T> T getStorageValue(String key, Type type, T defaultValue)
    {
        T _value = getStorageValue(key,type);
        return (_value==null)?defaultValue:_value;
    }

    //将对象转换为json后设置为指定key的存储值
    public static void setStorageValue(String key,Object value)
    {
        // Gson writes a null object as the text null, so this stores a row rather than deleting
        // the key; reading it back yields null, or the default in the three-argument getter.
        setStorage(key,new Gson().toJson(value));
    }
}
