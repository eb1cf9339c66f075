// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) PreLoginListener.
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String content, String sessionId, String operatorType);
}
