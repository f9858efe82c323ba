package kd.bos.entity.api;

/**
 * @description 平台替身：web API 的返回结果
 */
public class ApiResult {

    private boolean success;

    private String errorCode;

    private String message;

    /**
     * Stores data's string form as message; the platform's ApiResult keeps it as data.
     */
    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.message = String.valueOf(data);
        return result;
    }

    public static ApiResult fail(String message) {
        return fail(message, null);
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = new ApiResult();
        result.message = message;
        result.errorCode = errorCode;
        return result;
    }

    public static ApiResult ex(Exception e) {
        return fail(e.getMessage());
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
