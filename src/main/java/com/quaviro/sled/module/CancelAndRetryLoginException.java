package com.quaviro.sled.module;

import com.quaviro.sled.exception.CancelException;

/**
 * 用于取消并重试登录操作的异常
 */
public class CancelAndRetryLoginException extends CancelException {
}
