package com.brareto.calligraphy.util;

/**
 * Holds one text in its searchable pinyin form. Text with Chinese characters becomes its full
 * pinyin followed by a space and its initials ("王羲之" gives "wangxizhi wxz"), so typed letters
 * match either; text without Chinese characters is kept as it is.
 */
public class PinyinBuffer {

	private static final PinyinBuffer INSTANCE = new PinyinBuffer();

	private String text = "";

	public static PinyinBuffer getInstance() {
		return INSTANCE;
	}

	public void setText(String source) {
		if (source == null) {
			text = "";
			return;
		}
		String pinyin = PinyinUtil.toPinyin(source);
		if (pinyin.equals(source)) {
			text = source;
		} else {
			text = pinyin + " " + PinyinUtil.toInitials(source);
		}
	}

	public String getText() {
		return text;
	}
}
