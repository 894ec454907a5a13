/*
 * Keys verified purchases by SKU; a second purchase of the same SKU replaces the first, and an
 * unknown SKU gives null.
 */
package info.zenlalor.kingandbombs.util;

import java.util.HashMap;
import java.util.Map;

// 所有しているアイテム(SKUごとの購入情報)
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
