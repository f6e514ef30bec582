/*
 * Declares a small remote contract for logging in by user name, listing robots by user id, and
 * toggling auto-reply.
 */
package com.calnotia.modules.hessian;

import com.calnotia.modules.hessian.entity.Result;

public interface ServiceInterface {
	/**
	 * 登录
	 */
	Result login(String userName, String password);

	/**
	 * 查询机器人列表
	 */
	Result queryRobots(Long userId);

	/**
	 * set robot auto reply.
	 */
	Result setRobotAuto(Long accountId, String password, int isAutoReply);
}
