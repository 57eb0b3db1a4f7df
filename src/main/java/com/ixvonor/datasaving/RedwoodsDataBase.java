/*
 * Stores measurement rows in a local SQLite table and reads them back as RedwoodsData objects. The
 * constructor opens the database through DBHelper, which creates the table on first use, and every
 * method after that shares that one handle until closeDB. Writes go through either a batched
 * transaction or single ContentValues inserts. Each search builds its SQL and passes it to
 * ExecSQLForRedwoodsData, which maps every cursor row to a new RedwoodsData by column name.
 */
package com.ixvonor.datasaving;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RedwoodsDataBase {

    private DBHelper mDBHelper;
    private SQLiteDatabase db;

    /**
     * getWritableDatabase creates or opens the file here, so onCreate runs at this point on first
     * install.
     */
    public RedwoodsDataBase(Context context) {
        mDBHelper = new DBHelper(context);
        db = mDBHelper.getWritableDatabase();
        if(null == db)
        {
            System.out.println("创建数据库出错");
        }
    }

    /**
     * An inner (non-static) class, so creating one from outside needs a RedwoodsDataBase instance.
     * The same type is the queue element used by the upload thread.
     */
    public class RedwoodsData {

        public RedwoodsData(){}

        /**
         * Copies every field one by one; the String and Long fields still point to the same
         * objects as the source.
         */
        public RedwoodsData(RedwoodsData data) {
            userName  = data.userName ;
            productName  = data.productName ;
            productID  = data.productID ;
            id = data.id;
            measureTime = data.measureTime;
            latitude = data.latitude;
            longitude = data.longitude;
            altitude = data.altitude;
            value = data.value;
        }

        public String userName;
        public String productName;
        public String productID;
        public Long id;
        public long measureTime;
        public double latitude;
        public double longitude;
        public double altitude;
        public double value;
    }


    /**
     * SQLiteOpenHelper calls onCreate only when the database file has no version yet. The version
     * stays at 1 and onUpgrade is empty, so a schema change will not reach existing installs
     * unless both are changed.
     */
    public class DBHelper extends SQLiteOpenHelper {
        // 数据库名称
        private static final String DB_NAME = "RedwoodsDataBase.db";
        // 表名
        private static final String DB_TABLE_NAME = "RedwoodsData";
        // 数据库版本号
        private static final int DB_VERSION = 1;
        // 创建表
        private static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS RedwoodsData" +
                "(_id integer primary key autoincrement,userName text,productName text, productID text," +
                "measureTime decimal(29,0),latitude double,longitude double,altitude double,value double)";

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TBL);
            System.out.println("创建数据库表：RedwoodsData");
        }

        // 覆盖基类函数
        @Override
        public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

        }
    }

    // 批量操作
    public void addData(List<RedwoodsData> infos) {
        // One transaction for the whole list, so either every row is committed or none are. If an
        // insert throws, endTransaction in finally rolls back.
        db.beginTransaction(); // 开启事务
        try {
            for (RedwoodsData data : infos) {
                // The positional values must follow the column order in CREATE_TBL. The null fills
                // _id, so SQLite assigns the autoincrement key.
                db.execSQL(
                        "INSERT INTO RedwoodsData VALUES(null,?,?,?,?,?,?,?,?)",
                        new Object[]{data.userName, data.productName, data.productID,
                                data.measureTime, data.latitude, data.longitude, data.altitude, data.value}
                );
            }
            db.setTransactionSuccessful(); // 设置事务处理成功,不设置会自动回滚不提交
        } finally {
            db.endTransaction(); // 处理完成
        }
        System.out.println("向数据库添加一个数据1");
    }

    /**
     * Single-row insert by column name, so column order does not matter here. The row id returned
     * by insert is not used.
     */
    public void addData(RedwoodsData data) {

        ContentValues newRow = new ContentValues();
        newRow.put("userName",data.userName);
        newRow.put("productName",data.productName);
        newRow.put("productID",data.productID);
        newRow.put("measureTime",data.measureTime);
        newRow.put("latitude",data.latitude);
        newRow.put("longitude",data.longitude);
        newRow.put("altitude",data.altitude);
        newRow.put("value",data.value);

        db.insert("RedwoodsData",null,newRow);
        System.out.println("向数据库添加一个数据2");
    }

    /**
     * The three lookups below bind the value as a selection argument, so the value is never
     * spliced into the SQL text.
     */
    public ArrayList<RedwoodsData> searchDataWithUserName(String userName) {
        return ExecSQLForRedwoodsData("SELECT * FROM RedwoodsData WHERE userName = ?", new String[]{userName});
    }

    public ArrayList<RedwoodsData> searchDataWithProductName(String productName) {
        return ExecSQLForRedwoodsData("SELECT * FROM RedwoodsData WHERE productName = ?", new String[]{productName});
    }

    public ArrayList<RedwoodsData> searchDataWithProductID(String productID) {
        return ExecSQLForRedwoodsData("SELECT * FROM RedwoodsData WHERE productID = ?", new String[]{productID});
    }

    /**
     * Both bounds are exclusive: with t_low=100 and t_hight=200, only rows with measureTime 101 to
     * 199 match. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public ArrayList<RedwoodsData> searchDataWithMeasureTime(long t_low,long t_hight, long productID) {
        return ExecSQLForRedwoodsData("SELECT * FROM RedwoodsData " +
                "WHERE measureTime > " + String.format(Locale.US, "%d",t_low) +
                " AND measureTime < " + String.format(Locale.US, "%d",t_hight) +
                " AND productID = " + productID, null);
    }

    public ArrayList<RedwoodsData> searchAllData() {
        return ExecSQLForRedwoodsData("SELECT * FROM RedwoodsData", null);
    }

    /**
     * Deletes every row whose measureTime equals the argument, which can be more than one row.
     */
    public void delData(long measureTime)
    {
        String where = "measureTime=?";
        String[] whereValue={String.valueOf(measureTime)};
        db.delete(DBHelper.DB_TABLE_NAME,where,whereValue);
    }

    /**
     * Runs through ExecSQL, so a failure is printed and not thrown to the caller.
     */
    public void clearData() {
        ExecSQL("DELETE FROM RedwoodsData");
    }

    // 执行SQL查询语句，返回RedwoodsData列表
    private ArrayList<RedwoodsData> ExecSQLForRedwoodsData(String strSQL, String[] selectionArgs) {
        ArrayList<RedwoodsData> listRet = new ArrayList<RedwoodsData>();
        Cursor cursor = ExecSQLForCursor(strSQL, selectionArgs);
        // moveToNext returns false at once on an empty result, so no match gives an empty list,
        // not null.
        while (cursor.moveToNext()) {
            RedwoodsData redwoodsData = new RedwoodsData();
            redwoodsData.userName = cursor.getString(cursor.getColumnIndex("userName"));
            redwoodsData.productName = cursor.getString(cursor.getColumnIndex("productName"));
            redwoodsData.productID = cursor.getString(cursor.getColumnIndex("productID"));
            // The column is declared decimal(29,0), but the value is read back as a long.
            redwoodsData.measureTime = cursor.getLong(cursor.getColumnIndex("measureTime"));
            redwoodsData.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            redwoodsData.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            redwoodsData.altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
            redwoodsData.value = cursor.getDouble(cursor.getColumnIndex("value"));
            listRet.add(redwoodsData);
        }
        // Closed only after the loop ends normally; the list holds copies, so the cursor is not
        // needed afterwards.
        cursor.close();
        return listRet;
    }

    // 添加，更新，删除SQL语句
    private void ExecSQL(String strSQL) {
        try {
            db.execSQL(strSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查询SQL语句
    private Cursor ExecSQLForCursor(String strSQL, String[] selectionArgs) {
        return db.rawQuery(strSQL, selectionArgs);
    }

    /**
     * After this, every other method works on a closed database.
     */
    public void closeDB() {
        if (db != null)
            db.close();
    }

}
