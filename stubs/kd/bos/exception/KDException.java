package kd.bos.exception;

/**
 * @description 平台替身：业务异常，信息取自错误码
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
