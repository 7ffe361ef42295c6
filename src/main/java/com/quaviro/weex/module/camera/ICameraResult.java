/*
 * Defines the result-map keys (status, code, message, filePaths) and the code, message and status
 * values that CameraControl's succ, cancle and fail put into the map sent to the callback. Code
 * values go under CODE, Msg texts under MSG and Status strings under STATUS; fail takes a code and
 * a message, typically the same-named pair.
 */
package com.quaviro.weex.module.camera;

/**
 * Constants only; implementing it just brings the names into scope.
 */
public interface ICameraResult {


    /**
     * 返回最外层状态标识
     */
    String STATUS = "status";
    /**
     * 返回最外层代码标识
     */
    String CODE = "code";
    /**
     * 错误消息提示
     */
    String MSG = "message";
    /**
     * 返回值
     */
    String RESULT = "filePaths";


    /**
     * 错误代码
     */
    public interface Code {
        /**
         * 成功
         */
        int SUCCESS = 100;
        /**
         * 错误代码
         */
        int ERROR = 3;
        /**
         * 取消
         */
        int CANCEL = 200;
        /**
         * 参数错误
         */
        int PARAMS_ERROR = 400;
        /**
         * 其他错误
         */
        int ERROR_UNKNOWN = 404;
        /**
         * 图片保存失败
         */
        int ERROR_SAVE = 103;
        /**
         * 摄像头不可用
         */
        int CAMERA_CANNT_USE = 101;
        /**
         * 摄像头无权限
         */
        int CAMERA_NO_PERMISSION_ERROR = 102;
        /**
         * 没有选择相册的权限
         */
        int READ_NO_PERMISSION_ERROR = 104;
        /**
         * 源图片获取失败
         */
        int PICTURE_READ_ERROR = 105;
        /**
         * 源图片地址不存在
         */
        int PICTURE_READ_EMPTY = 106;
        /**
         * 源图片路径格式不合理
         */
        int PICTURE_READ_PATHERROR = 107;
        /**
         * 无权限
         */
        int NO_PERMISSION_ERROR = 108;
        /**
         * Has no same-named Msg entry, so a caller of fail with this code must supply its own
         * text.
         */
        int PICTURE_SAVE_ERROR = 1002;


    }

    /**
     * 错误提示
     */
    public interface Msg {

        /**
         * Success and cancel results both carry this message string; callers tell them apart
         * through STATUS and CODE.
         */
        String SUCCESS = "";
        /**
         * 参数错误
         */
        String PARAMS_ERROR = "参数错误";
        /**
         * 其他错误
         */
        String ERROR_UNKNOWN = "未知错误";
        /**
         * 图片保存失败
         */
        String ERROR_SAVE = "图片保存至相册失败";
        /**
         * 摄像头不可用
         */
        String CAMERA_CANNT_USE = "摄像头不可用";
        /**
         * 摄像头无权限
         */
        String CAMERA_NO_PERMISSION_ERROR = "摄像头无权限";
        /**
         * 没有选择相册的权限
         */
        String READ_NO_PERMISSION_ERROR = "没有打开相册的权限";
        /**
         * 源图片获取失败
         */
        String PICTURE_READ_ERROR = "源图片获取失败";
        /**
         * 源图片地址不存在
         */
        String PICTURE_READ_EMPTY = "源图片路径不存在";
        /**
         * 源图片路径格式不合理
         */
        String PICTURE_READ_PATHERROR = "源图片路径格式不合理";
        /**
         * 无权限
         */
        String NO_PERMISSION_ERROR = "无权限错误";
        /**
         * 取消
         */
        String CANCEL = "";

    }

    /**
     * 返回值状态
     */
    public interface Status {
        /**
         * 成功
         */
        String SUCCESS = "success";
        /**
         * 失败
         */
        String FAIL = "fail";
        /**
         * 取消
         */
        String CANCEL = "cancel";
    }
}
