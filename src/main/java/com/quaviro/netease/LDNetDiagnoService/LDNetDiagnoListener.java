package com.quaviro.netease.LDNetDiagnoService;

/**
 * LDNetDiagnoListener
 * 网络检测结束监听类
 * 
 */
public interface LDNetDiagnoListener {
	/**
	 * 网络诊断结束后回调
	 * @param log 诊断结果描述
	 */
	void OnNetDiagnoFinished(String log);
}
