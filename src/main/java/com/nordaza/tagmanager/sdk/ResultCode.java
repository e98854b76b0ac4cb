package com.nordaza.tagmanager.sdk;

/**
 * 处理结果返回码
 */
public final class ResultCode implements ResultProvider {

    /**
     * 成功
     */
    public static final ResultCode SUCCESS = new ResultCode(0, "success");
    /**
     * 加载默认容器失败
     */
    public static final ResultCode LOAD_DEFAULT_ERROR = new ResultCode(1, "load default container error");
    /**
     * 加载本地容器文件失败
     */
    public static final ResultCode LOAD_DISK_ERROR = new ResultCode(2, "load disk container error");
    /**
     * 加载网络容器文件失败
     */
    public static final ResultCode LOAD_NET_ERROR = new ResultCode(3, "load net container error");
    /**
     * 本地预览容器加载失败
     */
    public static final ResultCode LOAD_PREVIEW_ERROR = new ResultCode(4, "load disk preview container error");
    /**
     * 容器文件解析Json失败
     */
    public static final ResultCode PARSE_JSON_ERROR = new ResultCode(5, "parse container json file error");
    /**
     * 流异常
     */
    public static final ResultCode STREAM_ERROR = new ResultCode(6, "container inputStream exception");
    /**
     * 执行异常
     */
    public static final ResultCode EXECUTE_ERROR = new ResultCode(-1, "execute tag error");

    /**
     * Codes run from 0 to 6, and EXECUTE_ERROR is the only negative one at -1.
     */
    private final int code;
    private String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Codes built this way start with a null message.
     */
    public ResultCode(int code) {
        this(code, null);
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public ResultCode getResult() {
        return this;
    }

    /**
     * The constants are shared static instances, so this returns a new code with this code's
     * number and the given message, and leaves this one as it is.
     */
    public ResultCode setMessage(String message) {
        return new ResultCode(code, message);
    }

    @Override
    public String toString() {
        return "code=" + code + "  message=" + message;
    }
}
