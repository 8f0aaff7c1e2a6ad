/*
 * The answer of one call to a document server: whether it succeeded, the error code and message
 * when it did not, the location where the server stored the file, and any per-bill data. When
 * the data is a List, callers read it as rows of Strings keyed "billid" and "message". All
 * fields start empty and succeed starts false.
 */
package kd.fi.aef.logic.output;

/**
 * 文档服务调用结果
 */
public class Result {

    //是否成功
    private boolean succeed;

    //错误代码
    private String errorCcode;

    //错误信息
    private String errorMessage;

    //文件存储路径
    private String url;

    //返回数据
    private Object data;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getErrorCcode() {
        return errorCcode;
    }

    public void setErrorCcode(String errorCcode) {
        this.errorCcode = errorCcode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
