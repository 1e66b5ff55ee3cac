/*
 * Single callback that hands a chosen CoinPurchaseBundle to its implementer.
 */
package com.jalteno.interfaces;

import com.jalteno.models.CoinPurchaseBundle;

public interface CoinPurchaseListener {

    void OnPurchaseSelected(CoinPurchaseBundle bundle);

}
