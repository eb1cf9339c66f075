// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) VerifyListener.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
