/*
 * Describes one stored message as an ORMLite row in table "message", with a database-generated
 * integer id and links to the group, user and category rows it belongs to. Each link sets
 * foreignAutoRefresh, so reading a message also loads the linked rows. The class is Serializable,
 * so a whole instance can be put into an Intent or Bundle extra.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 消息表
 * 
 */
@DatabaseTable(tableName = "message")
public class MessageBean implements Serializable {
	public static final long serialVersionUID = -3358801990763356144L;
	public static final String TAG = MessageBean.class.getName();
	
	public static final String DEFAULT_CONTENT_IMAGE = "图片消息";
	public static final String DEFAULT_CONTENT_LOCATION = "位置消息";
	public static final String DEFAULT_CONTENT_VOICE = "语音消息";
	public static final String DEFAULT_CONTENT_VIDEO = "视频消息";
	public static final String DEFAULT_CONTENT_URL = "网页消息";
	public static final String MORE = "99+";
	
	/**
	 * The database assigns this value on insert, and ORMLite writes it back into the object, so a
	 * new message keeps 0 until it is created.
	 */
	@DatabaseField(generatedId = true)
	private int id;			//数据id
	@DatabaseField
	private int isSelf;
	private long unread;	//未读消息条数,不存表
	@DatabaseField
	private String type;	//消息类型
	@DatabaseField
	private String format;	//类型格式
	@DatabaseField
	private String title;
	@DatabaseField
	private String content;
	@DatabaseField(canBeNull = true)
	private String file;//文件名
	@DatabaseField(canBeNull = true)
	private String dist;
	@DatabaseField
	private String state;
	@DatabaseField
	private String timeStamp;
	@DatabaseField
	private int sendState;
	@DatabaseField
	private String un;
	@DatabaseField
	private String messageId;	//消息Id
	/**
	 * This plain string is separate from the group foreign column "groupNumber" below, and nothing
	 * in this class keeps the two equal.
	 */
	@DatabaseField
	private String groupById;	//所属群Number
	@DatabaseField
	private String receiver;	//接收群Number集合
	
	/**
	 * Only the group's id is stored, in column groupNumber. foreignAutoRefresh makes ORMLite query
	 * the group row for every message it reads, so loading many messages adds one lookup per
	 * linked row.
	 */
	@DatabaseField(canBeNull = true, columnName = "groupNumber", foreign = true, foreignAutoRefresh = true)
	private MessageGroupBean group; //所属群
	/**
	 * MessageUserBean's msg collection follows this column to find a user's messages, so changing
	 * its type or removing it empties that collection.
	 */
	@DatabaseField(canBeNull = true, columnName = "userNumber", foreign = true, foreignAutoRefresh = true)
	private MessageUserBean user;   //所属用户
	@DatabaseField(canBeNull = true, columnName = "pId", foreign = true, foreignAutoRefresh = true)
	private MessagePolyBean poly;   //所属分类
	
	@DatabaseField(canBeNull = true)
	private String mark;
	@DatabaseField(canBeNull = true)
	private String fileReadState;
	
	public String getMark() {
		return mark;
	}
	public String getFileReadState() {
		return fileReadState;
	}
	public void setFileReadState(String fileReadState) {
		this.fileReadState = fileReadState;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIsSelf() {
		return isSelf;
	}
	public void setIsSelf(int isSelf) {
		this.isSelf = isSelf;
	}
	public long getUnread() {
		return unread;
	}
	public void setUnread(long unread) {
		this.unread = unread;
	}
	public String getDist() {
		return dist;
	}
	public void setDist(String dist) {
		this.dist = dist;
	}
	public String getGroupById() {
		return groupById;
	}
	public void setGroupById(String groupById) {
		this.groupById = groupById;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public MessageGroupBean getGroup() {
		return group;
	}
	public void setGroup(MessageGroupBean group) {
		this.group = group;
	}
	public MessageUserBean getUser() {
		return user;
	}
	public void setUser(MessageUserBean user) {
		this.user = user;
	}
	public MessagePolyBean getPoly() {
		return poly;
	}
	public void setPoly(MessagePolyBean poly) {
		this.poly = poly;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public int getSendState() {
		return sendState;
	}
	public void setSendState(int sendState) {
		this.sendState = sendState;
	}
	public String getUn() {
		return un;
	}
	public void setUn(String un) {
		this.un = un;
	}
}
