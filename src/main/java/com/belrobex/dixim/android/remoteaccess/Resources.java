/*
 * Groups int constants into nested holder classes named by category, with Styleable adding int
 * arrays. Every class here has a private constructor, so none is instantiated and members are read
 * only as static fields. Each int member is static final and set from a literal, so Java inlines
 * it into the code that reads it, and a changed value takes effect only where callers are
 * recompiled. Outside Styleable, no int value repeats, within a class or across classes.
 */
package com.belrobex.dixim.android.remoteaccess;

public final class Resources {

	private Resources() {
	}

	/**
	 * Eleven distinct values: anim1 to anim5 and anim6 to anim9 run consecutively, while anim0 and
	 * anim10 stand apart, so neighbouring names do not mean neighbouring values.
	 */
	public static final class Animation {
		public static final int anim0 = 2131492881;
		public static final int anim1 = 2131492892;
		public static final int anim2 = 2131492893;
		public static final int anim3 = 2131492894;
		public static final int anim4 = 2131492895;
		public static final int anim5 = 2131492896;
		public static final int anim6 = 2131492908;
		public static final int anim7 = 2131492909;
		public static final int anim8 = 2131492910;
		public static final int anim9 = 2131492911;
		public static final int anim10 = 2131493030;

		private Animation() {
		}
	}

	/**
	 * Two consecutive values, one apart.
	 */
	public static final class Bool {
		public static final int bool0 = 2131230720;
		public static final int bool1 = 2131230721;

		private Bool() {
		}
	}

	/**
	 * Twelve consecutive values, so colorN is color0 plus N; color5 is 2131099676 + 5 =
	 * 2131099681.
	 */
	public static final class Color {
		public static final int color0 = 2131099676;
		public static final int color1 = 2131099677;
		public static final int color2 = 2131099678;
		public static final int color3 = 2131099679;
		public static final int color4 = 2131099680;
		public static final int color5 = 2131099681;
		public static final int color6 = 2131099682;
		public static final int color7 = 2131099683;
		public static final int color8 = 2131099684;
		public static final int color9 = 2131099685;
		public static final int color10 = 2131099686;
		public static final int color11 = 2131099687;

		private Color() {
		}
	}

	/**
	 * Member order does not follow value order: dimen0 to dimen13 all hold higher values than
	 * dimen14 to dimen39, and gaps appear throughout, so no value can be derived from a member's
	 * index.
	 */
	public static final class Dimen {
		public static final int dimen0 = 2131165252;
		public static final int dimen1 = 2131165256;
		public static final int dimen2 = 2131165257;
		public static final int dimen3 = 2131165258;
		public static final int dimen4 = 2131165262;
		public static final int dimen5 = 2131165263;
		public static final int dimen6 = 2131165264;
		public static final int dimen7 = 2131165265;
		public static final int dimen8 = 2131165266;
		public static final int dimen9 = 2131165267;
		public static final int dimen10 = 2131165268;
		public static final int dimen11 = 2131165278;
		public static final int dimen12 = 2131165279;
		public static final int dimen13 = 2131165280;
		public static final int dimen14 = 2131165191;
		public static final int dimen15 = 2131165192;
		public static final int dimen16 = 2131165193;
		public static final int dimen17 = 2131165194;
		public static final int dimen18 = 2131165196;
		public static final int dimen19 = 2131165197;
		public static final int dimen20 = 2131165199;
		public static final int dimen21 = 2131165200;
		public static final int dimen22 = 2131165201;
		public static final int dimen23 = 2131165205;
		public static final int dimen24 = 2131165212;
		public static final int dimen25 = 2131165217;
		public static final int dimen26 = 2131165218;
		public static final int dimen27 = 2131165223;
		public static final int dimen28 = 2131165225;
		public static final int dimen29 = 2131165226;
		public static final int dimen30 = 2131165227;
		public static final int dimen31 = 2131165228;
		public static final int dimen32 = 2131165238;
		public static final int dimen33 = 2131165240;
		public static final int dimen34 = 2131165241;
		public static final int dimen35 = 2131165245;
		public static final int dimen36 = 2131165248;
		public static final int dimen37 = 2131165249;
		public static final int dimen38 = 2131165250;
		public static final int dimen39 = 2131165251;

		private Dimen() {
		}
	}

	/**
	 * Twenty-one consecutive values, so drawableN is 2130837504 + N, making drawable12 equal to
	 * 2130837516. Every value except drawable1 reappears in exactly one of the Styleable arrays.
	 */
	public static final class Drawable2 {
		public static final int drawable0 = 2130837504;
		public static final int drawable1 = 2130837505;
		public static final int drawable2 = 2130837506;
		public static final int drawable3 = 2130837507;
		public static final int drawable4 = 2130837508;
		public static final int drawable5 = 2130837509;
		public static final int drawable6 = 2130837510;
		public static final int drawable7 = 2130837511;
		public static final int drawable8 = 2130837512;
		public static final int drawable9 = 2130837513;
		public static final int drawable10 = 2130837514;
		public static final int drawable11 = 2130837515;
		public static final int drawable12 = 2130837516;
		public static final int drawable13 = 2130837517;
		public static final int drawable14 = 2130837518;
		public static final int drawable15 = 2130837519;
		public static final int drawable16 = 2130837520;
		public static final int drawable17 = 2130837521;
		public static final int drawable18 = 2130837522;
		public static final int drawable19 = 2130837523;
		public static final int drawable20 = 2130837524;

		private Drawable2() {
		}
	}

	/**
	 * id0 to id6 run from 2131034120 to 2131034126, then the values jump by seven to 2131034133
	 * for id7 and continue without gaps to id25.
	 */
	public static final class Id {
		public static final int id0 = 2131034120;
		public static final int id1 = 2131034121;
		public static final int id2 = 2131034122;
		public static final int id3 = 2131034123;
		public static final int id4 = 2131034124;
		public static final int id5 = 2131034125;
		public static final int id6 = 2131034126;
		public static final int id7 = 2131034133;
		public static final int id8 = 2131034134;
		public static final int id9 = 2131034135;
		public static final int id10 = 2131034136;
		public static final int id11 = 2131034137;
		public static final int id12 = 2131034138;
		public static final int id13 = 2131034139;
		public static final int id14 = 2131034140;
		public static final int id15 = 2131034141;
		public static final int id16 = 2131034142;
		public static final int id17 = 2131034143;
		public static final int id18 = 2131034144;
		public static final int id19 = 2131034145;
		public static final int id20 = 2131034146;
		public static final int id21 = 2131034147;
		public static final int id22 = 2131034148;
		public static final int id23 = 2131034149;
		public static final int id24 = 2131034150;
		public static final int id25 = 2131034151;

		private Id() {
		}
	}

	/**
	 * The two values are two apart, not adjacent.
	 */
	public static final class IntegerRes {
		public static final int integer0 = 2131427328;
		public static final int integer1 = 2131427330;

		private IntegerRes() {
		}
	}

	/**
	 * layout0 to layout3 are consecutive, then a gap of five precedes layout4 to layout6.
	 */
	public static final class Layout2 {
		public static final int layout0 = 2130968591;
		public static final int layout1 = 2130968592;
		public static final int layout2 = 2130968593;
		public static final int layout3 = 2130968594;
		public static final int layout4 = 2130968599;
		public static final int layout5 = 2130968600;
		public static final int layout6 = 2130968601;

		private Layout2() {
		}
	}

	/**
	 * Thirteen consecutive values, from menu0 through menu12.
	 */
	public static final class Menu {
		public static final int menu0 = 2131558419;
		public static final int menu1 = 2131558420;
		public static final int menu2 = 2131558421;
		public static final int menu3 = 2131558422;
		public static final int menu4 = 2131558423;
		public static final int menu5 = 2131558424;
		public static final int menu6 = 2131558425;
		public static final int menu7 = 2131558426;
		public static final int menu8 = 2131558427;
		public static final int menu9 = 2131558428;
		public static final int menu10 = 2131558429;
		public static final int menu11 = 2131558430;
		public static final int menu12 = 2131558431;

		private Menu() {
		}
	}

	/**
	 * Fifteen consecutive values; stringN is 2131296274 + N, so string14 is 2131296288.
	 */
	public static final class StringRes {
		public static final int string0 = 2131296274;
		public static final int string1 = 2131296275;
		public static final int string2 = 2131296276;
		public static final int string3 = 2131296277;
		public static final int string4 = 2131296278;
		public static final int string5 = 2131296279;
		public static final int string6 = 2131296280;
		public static final int string7 = 2131296281;
		public static final int string8 = 2131296282;
		public static final int string9 = 2131296283;
		public static final int string10 = 2131296284;
		public static final int string11 = 2131296285;
		public static final int string12 = 2131296286;
		public static final int string13 = 2131296287;
		public static final int string14 = 2131296288;

		private StringRes() {
		}
	}

	/**
	 * The ints here are small, repeat, and restart at 0 several times: styleable7, styleable19 and
	 * styleable21 are all 0, so a value never identifies a single member. styleable0 to styleable6
	 * start at 3, not 0.
	 */
	public static final class Styleable {
		public static final int styleable0 = 3;
		public static final int styleable1 = 4;
		public static final int styleable2 = 5;
		public static final int styleable3 = 6;
		public static final int styleable4 = 7;
		public static final int styleable5 = 8;
		public static final int styleable6 = 9;
		public static final int styleable7 = 0;
		public static final int styleable8 = 1;
		public static final int styleable9 = 2;
		public static final int styleable10 = 3;
		public static final int styleable11 = 4;
		public static final int styleable12 = 5;
		public static final int styleable13 = 6;
		public static final int styleable14 = 7;
		public static final int styleable15 = 8;
		public static final int styleable16 = 9;
		public static final int styleable17 = 10;
		public static final int styleable18 = 11;
		public static final int styleable19 = 0;
		public static final int styleable20 = 1;
		public static final int styleable21 = 0;
		public static final int styleable22 = 1;
		public static final int styleable23 = 2;
		public static final int styleable24 = 0;
		public static final int styleable25 = 1;
		public static final int styleable26 = 0;
		public static final int styleable27 = 1;
		public static final int styleable28 = 2;
		public static final int styleable29 = 3;
		public static final int styleable30 = 4;
		public static final int styleable31 = 5;
		public static final int styleable32 = 6;
		public static final int styleable33 = 0;
		public static final int styleable34 = 1;
		public static final int styleable35 = 2;
		public static final int styleable36 = 3;
		public static final int styleable37 = 4;
		public static final int styleable38 = 5;
		public static final int styleable39 = 0;
		public static final int styleable40 = 1;
		public static final int styleable41 = 2;
		/**
		 * Ends with the value of Drawable2.drawable0; styleable48 shares its first entry.
		 */
		public static final int[] styleable42 = { 16843173, 16843551, 2130837504 };
		/**
		 * Both entries equal Drawable2 values: drawable12 and drawable19.
		 */
		public static final int[] styleable43 = { 2130837516, 2130837523 };
		/**
		 * Its last six entries equal Drawable2.drawable13 to drawable18, in order.
		 */
		public static final int[] styleable44 = { 16842931, 2130837517, 2130837518, 2130837519,
				2130837520, 2130837521, 2130837522 };
		/**
		 * All six entries equal Drawable2.drawable3 to drawable8, in order.
		 */
		public static final int[] styleable45 = { 2130837507, 2130837508, 2130837509, 2130837510, 2130837511,
				2130837512 };
		/**
		 * After its first five entries come the values of drawable2, drawable9 to drawable11, and
		 * drawable20.
		 */
		public static final int[] styleable46 = { 16844082, 16844083,
				16844095, 16844143, 16844144, 2130837506, 2130837513,
				2130837514, 2130837515, 2130837524 };
		/**
		 * Twelve entries, none of them equal to a Drawable2 value.
		 */
		public static final int[] styleable47 = { 16843165, 16843166,
				16843169, 16843170, 16843171,
				16843172, 16843265, 16843275, 16844048,
				16844049, 16844050, 16844051 };
		public static final int[] styleable48 = { 16843173, 16844052 };

		private Styleable() {
		}
	}
}
