// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) RequestCallback.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T result);
}
