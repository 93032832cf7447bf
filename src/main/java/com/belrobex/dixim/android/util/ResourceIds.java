/*
 * Groups fixed integer identifiers into nested holder classes by kind, so callers refer to them by
 * constant name instead of by literal. Nothing is computed at run time: every member is a static
 * final field, and each holder, like the outer class, has only a private constructor and is used
 * through its static fields alone. In every holder except the styleable one, all ids share their
 * upper 16 bits and differ only in the lower 16. The styleable holder instead has int arrays whose
 * entries partly repeat drawable ids, plus zero-based index constants that point into those
 * arrays.
 */
package com.belrobex.dixim.android.util;

public final class ResourceIds {

	/**
	 * The private constructor keeps the outer class from being instantiated from outside; it only
	 * serves as a namespace for the holders below.
	 */
	private ResourceIds()
	{
	}
	
	/**
	 * The 21 drawable ids run contiguously from 0x7F020000 to 0x7F020014, so DRAWABLE_A_n equals
	 * 0x7F020000 + n - 1; for example, DRAWABLE_A_13 is 0x7F020000 + 12 = 0x7F02000C. Several of
	 * these values reappear inside the styleable arrays, so changing one here without changing the
	 * matching array entry would make the two disagree.
	 */
	public static final class DrawableIds {
		
		public static final int DRAWABLE_A_1 = 0x7F020000;

		public static final int DRAWABLE_A_2 = 0x7F020001;

		public static final int DRAWABLE_A_3 = 0x7F020002;

		public static final int DRAWABLE_A_4 = 0x7F020003;

		public static final int DRAWABLE_A_5 = 0x7F020004;

		public static final int DRAWABLE_A_6 = 0x7F020005;

		public static final int DRAWABLE_A_7 = 0x7F020006;

		public static final int DRAWABLE_A_8 = 0x7F020007;

		public static final int DRAWABLE_A_9 = 0x7F020008;

		public static final int DRAWABLE_A_10 = 0x7F020009;

		public static final int DRAWABLE_A_11 = 0x7F02000A;

		public static final int DRAWABLE_A_12 = 0x7F02000B;

		public static final int DRAWABLE_A_13 = 0x7F02000C;

		public static final int DRAWABLE_A_14 = 0x7F02000D;

		public static final int DRAWABLE_A_15 = 0x7F02000E;

		public static final int DRAWABLE_A_16 = 0x7F02000F;

		public static final int DRAWABLE_A_17 = 0x7F020010;

		public static final int DRAWABLE_A_18 = 0x7F020011;

		public static final int DRAWABLE_A_19 = 0x7F020012;

		public static final int DRAWABLE_A_20 = 0x7F020013;

		public static final int DRAWABLE_A_21 = 0x7F020014;

		private DrawableIds()
		{
		}
	}
	
	/**
	 * The low parts jump from 0x0012 to 0x0017 between LAYOUT_B_4 and LAYOUT_B_5, so these ids
	 * cannot be derived from one another by adding offsets; each must be used by its own name.
	 */
	public static final class LayoutIds {
		
		public static final int LAYOUT_B_1 = 0x7F04000F;

		public static final int LAYOUT_B_2 = 0x7F040010;

		public static final int LAYOUT_B_3 = 0x7F040011;

		public static final int LAYOUT_B_4 = 0x7F040012;

		public static final int LAYOUT_B_5 = 0x7F040017;

		public static final int LAYOUT_B_6 = 0x7F040018;

		public static final int LAYOUT_B_7 = 0x7F040019;

		private LayoutIds()
		{
		}
	}
	
	/**
	 * The string ids are contiguous except for one jump, from 0x000E at STRING_C_7 to 0x0015 at
	 * STRING_C_8; from there they run up to 0x0027 at STRING_C_26.
	 */
	public static final class StringIds {

		public static final int STRING_C_1 = 0x7F050008;

		public static final int STRING_C_2 = 0x7F050009;

		public static final int STRING_C_3 = 0x7F05000A;

		public static final int STRING_C_4 = 0x7F05000B;

		public static final int STRING_C_5 = 0x7F05000C;

		public static final int STRING_C_6 = 0x7F05000D;

		public static final int STRING_C_7 = 0x7F05000E;

		public static final int STRING_C_8 = 0x7F050015;

		public static final int STRING_C_9 = 0x7F050016;

		public static final int STRING_C_10 = 0x7F050017;

		public static final int STRING_C_11 = 0x7F050018;

		public static final int STRING_C_12 = 0x7F050019;

		public static final int STRING_C_13 = 0x7F05001A;

		public static final int STRING_C_14 = 0x7F05001B;

		public static final int STRING_C_15 = 0x7F05001C;

		public static final int STRING_C_16 = 0x7F05001D;

		public static final int STRING_C_17 = 0x7F05001E;

		public static final int STRING_C_18 = 0x7F05001F;

		public static final int STRING_C_19 = 0x7F050020;

		public static final int STRING_C_20 = 0x7F050021;

		public static final int STRING_C_21 = 0x7F050022;

		public static final int STRING_C_22 = 0x7F050023;

		public static final int STRING_C_23 = 0x7F050024;

		public static final int STRING_C_24 = 0x7F050025;

		public static final int STRING_C_25 = 0x7F050026;

		public static final int STRING_C_26 = 0x7F050027;

		private StringIds()
		{
		}
	}
	
	/**
	 * The twelve menu ids run without gaps from 0x7F06001C to 0x7F060027.
	 */
	public static final class MenuIds {
		
		public static final int MENU_D_1 = 0x7F06001C;

		public static final int MENU_D_2 = 0x7F06001D;

		public static final int MENU_D_3 = 0x7F06001E;

		public static final int MENU_D_4 = 0x7F06001F;

		public static final int MENU_D_5 = 0x7F060020;

		public static final int MENU_D_6 = 0x7F060021;

		public static final int MENU_D_7 = 0x7F060022;

		public static final int MENU_D_8 = 0x7F060023;

		public static final int MENU_D_9 = 0x7F060024;

		public static final int MENU_D_10 = 0x7F060025;

		public static final int MENU_D_11 = 0x7F060026;

		public static final int MENU_D_12 = 0x7F060027;

		private MenuIds()
		{
		}
	}
	
	/**
	 * Declaration order is not value order here. The lettered COLOR_UPPER constants hold the
	 * higher low parts, 0x0044 to 0x0060, while COLOR_1 to COLOR_26 hold 0x0007 to 0x0043, and
	 * each series has gaps. All 40 values are distinct, so any one of them maps back to a single
	 * name.
	 */
	public static final class ColorIds {
		
		public static final int COLOR_UPPER_A = 0x7F070044;

		public static final int COLOR_UPPER_B = 0x7F070048;

		public static final int COLOR_UPPER_C = 0x7F070049;

		public static final int COLOR_UPPER_D = 0x7F07004A;

		public static final int COLOR_UPPER_E = 0x7F07004E;

		public static final int COLOR_UPPER_F = 0x7F07004F;

		public static final int COLOR_UPPER_G = 0x7F070050;

		public static final int COLOR_UPPER_H = 0x7F070051;

		public static final int COLOR_UPPER_I = 0x7F070052;

		public static final int COLOR_UPPER_J = 0x7F070053;

		public static final int COLOR_UPPER_K = 0x7F070054;

		public static final int COLOR_UPPER_L = 0x7F07005E;

		public static final int COLOR_UPPER_M = 0x7F07005F;

		public static final int COLOR_UPPER_N = 0x7F070060;

		public static final int COLOR_1 = 0x7F070007;

		public static final int COLOR_2 = 0x7F070008;

		public static final int COLOR_3 = 0x7F070009;

		public static final int COLOR_4 = 0x7F07000A;

		public static final int COLOR_5 = 0x7F07000C;

		public static final int COLOR_6 = 0x7F07000D;

		public static final int COLOR_7 = 0x7F07000F;

		public static final int COLOR_8 = 0x7F070010;

		public static final int COLOR_9 = 0x7F070011;

		public static final int COLOR_10 = 0x7F070015;

		public static final int COLOR_11 = 0x7F07001C;

		public static final int COLOR_12 = 0x7F070021;

		public static final int COLOR_13 = 0x7F070022;

		public static final int COLOR_14 = 0x7F070027;

		public static final int COLOR_15 = 0x7F070029;

		public static final int COLOR_16 = 0x7F07002A;

		public static final int COLOR_17 = 0x7F07002B;

		public static final int COLOR_18 = 0x7F07002C;

		public static final int COLOR_19 = 0x7F070036;

		public static final int COLOR_20 = 0x7F070038;

		public static final int COLOR_21 = 0x7F070039;

		public static final int COLOR_22 = 0x7F07003D;

		public static final int COLOR_23 = 0x7F070040;

		public static final int COLOR_24 = 0x7F070041;

		public static final int COLOR_25 = 0x7F070042;

		public static final int COLOR_26 = 0x7F070043;

		private ColorIds()
		{
		}
	}

	public static final class AnimIds {
		
		public static final int ANIM_F_1 = 0x7F080000;

		public static final int ANIM_F_2 = 0x7F080001;

		private AnimIds()
		{
		}
	}
	
	/**
	 * The 15 integer ids are contiguous, 0x7F090012 through 0x7F090020.
	 */
	public static final class IntegerIds {

		public static final int INTEGER_G_1 = 0x7F090012;

		public static final int INTEGER_G_2 = 0x7F090013;

		public static final int INTEGER_G_3 = 0x7F090014;

		public static final int INTEGER_G_4 = 0x7F090015;

		public static final int INTEGER_G_5 = 0x7F090016;

		public static final int INTEGER_G_6 = 0x7F090017;

		public static final int INTEGER_G_7 = 0x7F090018;

		public static final int INTEGER_G_8 = 0x7F090019;

		public static final int INTEGER_G_9 = 0x7F09001A;

		public static final int INTEGER_G_10 = 0x7F09001B;

		public static final int INTEGER_G_11 = 0x7F09001C;

		public static final int INTEGER_G_12 = 0x7F09001D;

		public static final int INTEGER_G_13 = 0x7F09001E;

		public static final int INTEGER_G_14 = 0x7F09001F;

		public static final int INTEGER_G_15 = 0x7F090020;

		private IntegerIds()
		{
		}
	}
	
	public static final class BoolIds {
		
		public static final int BOOL_H_1 = 0x7F0C00A6;

		private BoolIds()
		{
		}
	}
	
	/**
	 * The 13 dimension ids are contiguous, from 0x7F0D0013 to 0x7F0D001F.
	 */
	public static final class DimenIds {
		
		public static final int DIMEN_I_1 = 0x7F0D0013;

		public static final int DIMEN_I_2 = 0x7F0D0014;

		public static final int DIMEN_I_3 = 0x7F0D0015;

		public static final int DIMEN_I_4 = 0x7F0D0016;

		public static final int DIMEN_I_5 = 0x7F0D0017;

		public static final int DIMEN_I_6 = 0x7F0D0018;

		public static final int DIMEN_I_7 = 0x7F0D0019;

		public static final int DIMEN_I_8 = 0x7F0D001A;

		public static final int DIMEN_I_9 = 0x7F0D001B;

		public static final int DIMEN_I_10 = 0x7F0D001C;

		public static final int DIMEN_I_11 = 0x7F0D001D;

		public static final int DIMEN_I_12 = 0x7F0D001E;

		public static final int DIMEN_I_13 = 0x7F0D001F;

		private DimenIds()
		{
		}
	}
	
	/**
	 * Each int array lists ids, and the constants declared right after it count from zero,
	 * matching positions in that array. Index values repeat across groups; for example,
	 * ATTR_UPPER_I and ATTR_UPPER_L are both 0. An index is therefore only meaningful together
	 * with the array it follows, and using it with a different array reads the wrong entry.
	 */
	public static final class StyleableIds {

		/**
		 * This array has three entries, at positions 0, 1 and 2, named by ATTR_UPPER_I, J and K;
		 * its last entry has the same value as DrawableIds.DRAWABLE_A_1.
		 */
		public static final int[] ATTRS_ARR_a = { 0x010101A5, 0x0101031F, 0x7F020000 };
		public static final int ATTR_UPPER_I = 0x00000000;
		public static final int ATTR_UPPER_J = 0x00000001;
		public static final int ATTR_UPPER_K = 0x00000002;

		/**
		 * Both entries equal drawable ids, DRAWABLE_A_13 and DRAWABLE_A_20, at positions 0 and 1,
		 * which are named by ATTR_UPPER_L and ATTR_UPPER_M.
		 */
		public static final int[] ATTRS_ARR_e = { 0x7F02000C, 0x7F020013 };
		public static final int ATTR_UPPER_L = 0x00000000;
		public static final int ATTR_UPPER_M = 0x00000001;

		/**
		 * This array has seven entries, indexed 0 to 6 by ATTR_UPPER_N through ATTR_UPPER_T; after
		 * the first entry, the rest are the values of DRAWABLE_A_14 to DRAWABLE_A_19 in order.
		 */
		public static final int[] ATTRS_ARR_h = { 0x010100B3, 0x7F02000D, 0x7F02000E, 0x7F02000F, 0x7F020010, 0x7F020011, 0x7F020012 };
		public static final int ATTR_UPPER_N = 0x00000000;
		public static final int ATTR_UPPER_O = 0x00000001;
		public static final int ATTR_UPPER_P = 0x00000002;
		public static final int ATTR_UPPER_Q = 0x00000003;
		public static final int ATTR_UPPER_R = 0x00000004;
		public static final int ATTR_UPPER_S = 0x00000005;
		public static final int ATTR_UPPER_T = 0x00000006;

		/**
		 * Its six entries equal DRAWABLE_A_4 through DRAWABLE_A_9 and are indexed 0 to 5 by
		 * ATTR_LOWER_q through ATTR_LOWER_v.
		 */
		public static final int[] ATTRS_ARR_p = { 0x7F020003, 0x7F020004, 0x7F020005, 0x7F020006, 0x7F020007, 0x7F020008 };
		public static final int ATTR_LOWER_q = 0x00000000;
		public static final int ATTR_LOWER_r = 0x00000001;
		public static final int ATTR_LOWER_s = 0x00000002;
		public static final int ATTR_LOWER_t = 0x00000003;
		public static final int ATTR_LOWER_u = 0x00000004;
		public static final int ATTR_LOWER_v = 0x00000005;

		/**
		 * This array has ten entries, indexed 0 to 9 by the ten constants below, from ATTR_LOWER_x
		 * through ATTR_UPPER_G; positions 5 to 9 hold the values of DRAWABLE_A_3, A_10, A_11, A_12
		 * and A_21.
		 */
		public static final int[] ATTRS_ARR_w = { 0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7F020002, 0x7F020009,
				0x7F02000A, 0x7F02000B, 0x7F020014 };
		public static final int ATTR_LOWER_x = 0x00000000;
		public static final int ATTR_LOWER_y = 0x00000001;
		public static final int ATTR_LOWER_z = 0x00000002;
		public static final int ATTR_UPPER_A = 0x00000003;
		public static final int ATTR_UPPER_B = 0x00000004;
		public static final int ATTR_UPPER_C = 0x00000005;
		public static final int ATTR_UPPER_D = 0x00000006;
		public static final int ATTR_UPPER_E = 0x00000007;
		public static final int ATTR_UPPER_F = 0x00000008;
		public static final int ATTR_UPPER_G = 0x00000009;

		/**
		 * This array has twelve entries, but only three index constants follow it, ATTR_LOWER_b to
		 * ATTR_LOWER_d, for positions 0 to 2; positions 3 to 11 have no named index here.
		 */
		public static final int[] ATTRS_ARR_H = { 0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201,
				0x0101020B, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
		public static final int ATTR_LOWER_b = 0x00000000;
		public static final int ATTR_LOWER_c = 0x00000001;
		public static final int ATTR_LOWER_d = 0x00000002;

		/**
		 * This array has two entries, and two index pairs follow it, ATTR_LOWER_f/g and
		 * ATTR_UPPER_V/W, both giving positions 0 and 1.
		 */
		public static final int[] ATTRS_ARR_U = { 0x010101A5, 0x01010514 };
		public static final int ATTR_LOWER_f = 0x00000000;
		public static final int ATTR_LOWER_g = 0x00000001;
		public static final int ATTR_UPPER_V = 0x00000000;
		public static final int ATTR_UPPER_W = 0x00000001;

		/**
		 * This run counts 0 to 6 and follows no array of its own; only ATTRS_ARR_h has seven
		 * entries to match that range.
		 */
		public static final int ATTR_LOWER_i = 0x00000000;
		public static final int ATTR_LOWER_j = 0x00000001;
		public static final int ATTR_LOWER_k = 0x00000002;
		public static final int ATTR_LOWER_l = 0x00000003;
		public static final int ATTR_LOWER_m = 0x00000004;
		public static final int ATTR_LOWER_n = 0x00000005;
		public static final int ATTR_LOWER_o = 0x00000006;

		private StyleableIds()
		{
		}
	}
}
