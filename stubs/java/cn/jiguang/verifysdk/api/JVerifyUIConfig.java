// Stand-in for the JVerification SDK's (JIGUANG/Aurora one-tap sign-in) JVerifyUIConfig: the auth
// page settings are kept by name for the log.
package cn.jiguang.verifysdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder setter only records its value under its own name, with a repeated call replacing
 * the earlier value, and build copies that map. The settings reach nothing but toString, so no
 * auth page is laid out from them as the SDK does.
 */
public class JVerifyUIConfig {
    private final Map<String, Object> values;

    private JVerifyUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "JVerifyUIConfig" + values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setDialogTheme(int dialogWidth, int dialogHeight, int offsetX, int offsetY, boolean isBottom) {
            return set("dialogTheme", dialogWidth + "x" + dialogHeight + "+" + offsetX + "+" + offsetY + (isBottom ? " bottom" : ""));
        }

        public Builder setNavText(String text) {
            return set("navText", text);
        }

        public Builder setLogoHeight(int value) {
            return set("logoHeight", value);
        }

        public Builder setLogoWidth(int value) {
            return set("logoWidth", value);
        }

        public Builder setLogoOffsetY(int value) {
            return set("logoOffsetY", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return set("numFieldOffsetY", value);
        }

        public Builder setSloganOffsetY(int value) {
            return set("sloganOffsetY", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return set("logBtnOffsetY", value);
        }

        public Builder setLogBtnWidth(int value) {
            return set("logBtnWidth", value);
        }

        public Builder setPrivacyMarginL(int value) {
            return set("privacyMarginL", value);
        }

        public Builder setPrivacyMarginR(int value) {
            return set("privacyMarginR", value);
        }

        public Builder setPrivacyMarginB(int value) {
            return set("privacyMarginB", value);
        }

        public Builder setPrivacyCheckboxSize(int value) {
            return set("privacyCheckboxSize", value);
        }

        public Builder setPrivacyTextSize(int value) {
            return set("privacyTextSize", value);
        }

        public Builder setPrivacyTextBold(boolean value) {
            return set("privacyTextBold", value);
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new LinkedHashMap<>(values));
        }
    }
}
