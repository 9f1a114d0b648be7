/*
 * Does nothing in every transfer callback, so callers that need no start, progress, finish or
 * error notifications can pass it as the listener.
 */
package com.galnevel.ufms.sdk.Tools.Listener.Impl;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;

public class DefaultTransListener implements TransListener {

	/**
	 * 传输开始事件
	 */
	@Override
	public void onStarting() {
		
	}

	/**
	 * 传输结束事件
	 */
	@Override
	public void onFinished() {
		
	}

	/**
	 * 传输异常事件
	 */
	@Override
	public void onError() {
		
	}

	/**
	 * 传输进度事件
	 */
	@Override
	public void onProgress(long currentSize) {
		
	}

}
