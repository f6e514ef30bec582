/*
 * Serializable chat message carrying routing, format and content fields, coordinates, optional raw
 * bytes, the sending Group and an optional Poly. longitude and latitude are primitive doubles that
 * read 0.0 when never set, unlike Address, which keeps its coordinates as strings. Fields are
 * stored and returned by reference with no checks.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 消息：type 1 单聊，2 群聊，3 打招呼，5.x 群通知；format 1 文字，2 位置，3 图片，4 语音
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Message.class.getName();

	private String messageId;
	/**
	 * Compare type as a string; the 5.x codes in the class comment are not integers.
	 */
	private String type;
	private String format;
	private String title;
	private String content;
	private String timeStamp;
	private String receiver;
	private String senderSign;
	private String dist;
	private double longitude;
	private double latitude;
	private byte[] data;
	/**
	 * sender is typed Group, not User, so the sender's details come from Group fields.
	 */
	private Group sender;
	/**
	 * Links the message to an aggregated conversation; null unless set.
	 */
	private Poly poly;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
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

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSenderSign() {
		return senderSign;
	}

	public void setSenderSign(String senderSign) {
		this.senderSign = senderSign;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public Group getSender() {
		return sender;
	}

	public void setSender(Group sender) {
		this.sender = sender;
	}

	public Poly getPoly() {
		return poly;
	}

	public void setPoly(Poly poly) {
		this.poly = poly;
	}
}
