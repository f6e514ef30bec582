/*
 * Opens the app's SQLite database through ORMLite, creating seven tables the first time it is
 * opened and dropping and recreating all of them when the version changes. It hands out one DAO
 * per table, built on first request and cached in a field. Activities built on BaseActivity reach
 * this helper through OrmLiteBaseActivity.
 */
package com.dortenix.bbqunhu.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.bean.GroupSettingsBean;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageGroupBean;
import com.dortenix.bbqunhu.bean.MessagePolyBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.bean.UserBean;

import java.sql.SQLException;

/**
 * 数据库操作类
 */
public class BaseDataBase extends OrmLiteSqliteOpenHelper{
	
	/**
	 * TAG is the fully qualified class name, so the file is
	 * db_com.dortenix.bbqunhu.core.BaseDataBase. Moving or renaming this class opens a new, empty
	 * database.
	 */
	private static final String TAG = BaseDataBase.class.getName();
	/**
	 * Raising this value makes onUpgrade drop every table on the next open, erasing all stored
	 * messages, users and settings.
	 */
	private static final int DATABASE_VERSION = 1;
	//数据库名
	private static final String DATABASE_NAME = "db_"+TAG;
	
	//dao在每张表首次使用时初始化
	private Dao<DeviceBean, Integer> deviceDao;
	private Dao<UserBean, Integer> userDao;
	private Dao<MessageBean,Integer> messageDao;
	private Dao<MessageUserBean,Integer> messageUserBeanDao;
	private Dao<MessagePolyBean,Integer> messagePolyBeanDao;
	private Dao<MessageGroupBean,Integer> messageGroupBeanDao;
	private Dao<GroupSettingsBean,Integer> groupSettingsBeanDao;
	
	public BaseDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		// A SQLException is swallowed here, so if one createTable fails, the tables after it in
		// this list are not created and no error reaches the caller.
		try {
			//创建表
			TableUtils.createTable(connectionSource, DeviceBean.class);
			TableUtils.createTable(connectionSource, UserBean.class);
			TableUtils.createTable(connectionSource, MessageBean.class);
			TableUtils.createTable(connectionSource, MessageUserBean.class);
			TableUtils.createTable(connectionSource, MessagePolyBean.class);
			TableUtils.createTable(connectionSource, MessageGroupBean.class);
			TableUtils.createTable(connectionSource, GroupSettingsBean.class);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			//删除表后重建
			TableUtils.dropTable(connectionSource, DeviceBean.class,true);
			TableUtils.dropTable(connectionSource, UserBean.class,true);
			TableUtils.dropTable(connectionSource, MessageBean.class,true);
			TableUtils.dropTable(connectionSource, MessageUserBean.class,true);
			TableUtils.dropTable(connectionSource, MessagePolyBean.class,true);
			TableUtils.dropTable(connectionSource, MessageGroupBean.class,true);
			TableUtils.dropTable(connectionSource, GroupSettingsBean.class,true);
			
			// The schema is rebuilt through the same creation path used for a new database.
			onCreate(sqliteDatabase, connectionSource);
		} catch (SQLException e) {
		}
	}
	
	/**
	 * 获取DeviceDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<DeviceBean, Integer> getDeviceDao() throws SQLException {
		// The first call builds the DAO through getDao, and later calls return the same object. If
		// the build throws SQLException the field stays null, so the next call tries again; the
		// other getters below work the same way.
		if (deviceDao == null)
			deviceDao = getDao(DeviceBean.class);
		return deviceDao;
	}
	
	/**
	 * 获取UserDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<UserBean, Integer> getUserDao() throws SQLException {
		if (userDao == null)
			userDao = getDao(UserBean.class);
		return userDao;
	}
	
	/**
	 * 获取MessageDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<MessageBean, Integer> getMessageDao() throws SQLException {
		if (messageDao == null)
			messageDao = getDao(MessageBean.class);
		return messageDao;
	}
	
	/**
	 * 获取MessageUserBeanDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<MessageUserBean, Integer> getMessageUserBeanDao() throws SQLException {
		if (messageUserBeanDao == null)
			messageUserBeanDao = getDao(MessageUserBean.class);
		return messageUserBeanDao;
	}
	
	/**
	 * 获取MessagePolyBeanDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<MessagePolyBean, Integer> getMessagePolyBeanDao() throws SQLException {
		if (messagePolyBeanDao == null)
			messagePolyBeanDao = getDao(MessagePolyBean.class);
		return messagePolyBeanDao;
	}
	
	/**
	 * 获取MessageGroupBeanDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<MessageGroupBean, Integer> getMessageGroupBeanDao() throws SQLException {
		if (messageGroupBeanDao == null)
			messageGroupBeanDao = getDao(MessageGroupBean.class);
		return messageGroupBeanDao;
	}
	
	/**
	 * 获取GroupSettingsBeanDao
	 * @return
	 * @throws SQLException
	 */
	public Dao<GroupSettingsBean, Integer> getGroupSettingsBeanDao() throws SQLException {
		if (groupSettingsBeanDao == null)
			groupSettingsBeanDao = getDao(GroupSettingsBean.class);
		return groupSettingsBeanDao;
	}
}
