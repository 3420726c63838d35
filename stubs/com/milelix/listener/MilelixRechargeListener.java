package com.milelix.listener;

/**
 * Stand-in for the Milelix SDK's recharge listener (not served by any registry here).
 */
public interface MilelixRechargeListener {
    void onRecharge(int ActionCode);
}
