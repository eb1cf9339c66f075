package com.talrator.mysdk.api.billing;

/**
 * An in-app purchase item. The amount is in whole fen, one hundredth of a yuan.
 */
public class IAPInfo {
    private final int amountFen;
    private final String name;
    private final String desc;

    public IAPInfo(int amountFen, String name, String desc) {
        this.amountFen = amountFen;
        this.name = name;
        this.desc = desc;
    }

    public int getAmountFen() {
        return amountFen;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "IAPInfo{amountFen=" + amountFen + ", name='" + name + "', desc='" + desc + "'}";
    }
}
