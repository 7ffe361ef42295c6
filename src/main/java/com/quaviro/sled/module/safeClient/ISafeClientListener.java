package com.quaviro.sled.module.safeClient;

/**
 * Callbacks for checkEnable; onReady reports whether the client could be prepared.
 */
public interface ISafeClientListener {

    void onProgressUpdate();

	void onStartConnect();
	
	/**
	 * 安全客户端准备完成
	 * @param isSuccess 是否成功准备
	 * @param resultCode 失败码
	 * @param errorMessage 提示消息
	 */
    void onReady(boolean isSuccess, int resultCode, String errorMessage);

	/**
	 * 接收安全客户端主界面处理结果
     */
	void onResult(boolean isSuccess, int resultCode, String errorMessage);
}
