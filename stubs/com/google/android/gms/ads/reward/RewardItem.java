// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward type and amount of a rewarded ad unit.
package com.google.android.gms.ads.reward;

public class RewardItem {

    private final String mType;
    private final int mAmount;

    RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
