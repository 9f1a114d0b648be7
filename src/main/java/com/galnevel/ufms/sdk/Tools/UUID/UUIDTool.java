/*
 * Produces a random version-4 UUID as a 32-character lowercase hex string with the hyphens
 * removed.
 */
package com.galnevel.ufms.sdk.Tools.UUID;

import java.util.UUID;

public class UUIDTool {

	/**
	 * 生成UUID，可用于设置requestId及mutilSessionId等
	 * @return
	 */
	public static String getUUIDStr(){
		String uuid = UUID.randomUUID().toString();
		return uuid.replace("-", "").toLowerCase();
	}
	
}
