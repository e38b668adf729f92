package com.brareto.calligraphy.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Result grid of the advanced search. Its rows have the shape of the simple search's rows (GOODS_CODE,
 * GOODS_NAME, COVER, TYPE "1" book / "3" character, BOTTOM_NAME, TEXT), so they are drawn the same
 * way: name in vertical columns, caption, and the cover from the local cache or downloaded
 * (downCoverPic for books, downSTextPic decrypted with FileDesUtil for characters).
 */
public class SearchResultAdapter2 extends SearchAdapter {

	public SearchResultAdapter2(Context context, List<Map<String, String>> list) {
		super(context, list);
	}
}
