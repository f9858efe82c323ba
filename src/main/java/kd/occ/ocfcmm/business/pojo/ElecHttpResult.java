/*
 * Plain holder for the e-signature service's JSON reply, filled by fastjson through its setters;
 * data carries the Base64 file body of a download.
 */
package kd.occ.ocfcmm.business.pojo;

/**
 * @description 电子签章服务的返回结果，code 为 "0" 表示成功
 */
public class ElecHttpResult {

    private String code;

    private String msg;

    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
