/*
 * Integer codes for the service, grouped by their upper 16 bits. SUCCESS is 0, and each other
 * family shares a high part of 0x0010, 0x0020, 0x0001, 0x0002, 0x0004 or 0x0008, with a small
 * index in the low 16 bits.
 */
package com.belrobex.dixim.android.dipas;

public final class ServiceConstants {

	public static final int SUCCESS = 0;

	/**
	 * Within a family the low parts are not always consecutive, so code that maps between names
	 * and values must list them rather than compute them from a count.
	 */
	public static final int LEVEL_0 = 0x00100000;
	public static final int LEVEL_2 = 0x00100002;
	public static final int LEVEL_3 = 0x00100003;
	public static final int LEVEL_4 = 0x00100004;
	public static final int LEVEL_6 = 0x00100006;
	public static final int LEVEL_7 = 0x00100007;

	public static final int STATUS_0 = 0x00200000;
	public static final int STATUS_1 = 0x00200001;
	public static final int STATUS_2 = 0x00200002;
	public static final int STATUS_3 = 0x00200003;
	public static final int STATUS_4 = 0x00200004;
	public static final int STATUS_5 = 0x00200005;
	public static final int STATUS_6 = 0x00200006;
	public static final int STATUS_7 = 0x00200007;
	public static final int STATUS_8 = 0x00200008;
	public static final int STATUS_9 = 0x00200009;
	public static final int STATUS_10 = 0x0020000a;
	public static final int STATUS_11 = 0x0020000b;
	public static final int STATUS_13 = 0x0020000d;
	public static final int STATUS_14 = 0x0020000e;
	public static final int STATUS_15 = 0x0020000f;
	/**
	 * NONE shares the 0x0020 high part at index 0x10, right after STATUS_15, so it falls inside
	 * any test on that family's upper bits.
	 */
	public static final int NONE = 0x00200010;

	/**
	 * Every family's high part is a distinct single bit, so code >>> 16 identifies the family. For
	 * example, OPTION_5 (0x00020005) gives 2, and its low part gives index 5.
	 */
	public static final int MODE_0 = 0x00010000;
	public static final int MODE_1 = 0x00010001;
	public static final int MODE_2 = 0x00010002;
	public static final int MODE_3 = 0x00010003;

	public static final int OPTION_0 = 0x00020000;
	public static final int OPTION_1 = 0x00020001;
	public static final int OPTION_2 = 0x00020002;
	public static final int OPTION_3 = 0x00020003;
	public static final int OPTION_4 = 0x00020004;
	public static final int OPTION_5 = 0x00020005;
	public static final int OPTION_6 = 0x00020006;
	public static final int OPTION_7 = 0x00020007;

	public static final int FLAG_0 = 0x00040000;
	public static final int FLAG_1 = 0x00040001;
	public static final int FLAG_2 = 0x00040002;
	public static final int FLAG_3 = 0x00040003;
	public static final int FLAG_4 = 0x00040004;
	public static final int FLAG_5 = 0x00040005;
	public static final int FLAG_6 = 0x00040006;

	public static final int CODE_0 = 0x00080000;
	public static final int CODE_1 = 0x00080001;
	public static final int CODE_2 = 0x00080002;
	public static final int CODE_3 = 0x00080003;
	public static final int CODE_4 = 0x00080004;
	public static final int CODE_5 = 0x00080005;
	public static final int CODE_7 = 0x00080007;
	public static final int CODE_8 = 0x00080008;
	public static final int CODE_9 = 0x00080009;
	public static final int CODE_11 = 0x0008000b;
	public static final int CODE_12 = 0x0008000c;
}
