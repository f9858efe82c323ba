package kd.bos.exception;

/**
 * @description 平台替身：错误码及其信息
 */
public class ErrorCode {

    private String message;

    /**
     * The code argument is dropped, unlike the platform's ErrorCode, which keeps it.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
