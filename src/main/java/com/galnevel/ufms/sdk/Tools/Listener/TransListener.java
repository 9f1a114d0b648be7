package com.galnevel.ufms.sdk.Tools.Listener;

/**
 * Callbacks for the stages of one transfer. onProgress receives the bytes transferred so far.
 */
public interface TransListener {
	/**
	 * 传输开始事件
	 */
	public void onStarting();
	
	/**
	 * 传输进度事件
	 * @param currentSize 已传输字节数
	 */
	public void onProgress(long currentSize);
	
	/**
	 * 传输结束事件
	 */
	public void onFinished();
	
	/**
	 * 传输异常事件
	 */
	public void onError();
}
