/*
 * Holds integer resource identifiers as compile-time constants, grouped into nested classes by
 * resource kind, plus attribute arrays and index constants used to read styled attributes. Every
 * class here has a private constructor, so nothing is instantiated and code uses only the static
 * fields. Within each kind the values share the same upper 16 bits and rise with the letter
 * suffix, with gaps. Because the fields are static final int, callers inline them at compile time,
 * so a changed value takes effect only after those callers are rebuilt.
 */
package resources;

public final class ResourceIds
{
	private ResourceIds()
	{
	}

	public static final class Drawable2
	{
		private Drawable2()
		{
		}

		/**
		 * drawableB, drawableI, drawableJ, drawableK and drawableL reappear as entries of
		 * styleableArrayL, drawableC through drawableH fill styleableArrayE, and drawableA ends
		 * styleableArrayA, so a change to any of these values must be mirrored in those arrays.
		 */
		public static final int drawableA = 0x7f020000;
		public static final int drawableB = 0x7f020002;
		public static final int drawableC = 0x7f020003;
		public static final int drawableD = 0x7f020004;
		public static final int drawableE = 0x7f020005;
		public static final int drawableF = 0x7f020006;
		public static final int drawableG = 0x7f020007;
		public static final int drawableH = 0x7f020008;
		public static final int drawableI = 0x7f020009;
		public static final int drawableJ = 0x7f02000a;
		public static final int drawableK = 0x7f02000b;
		public static final int drawableL = 0x7f020014;
	}

	public static final class Layout2
	{
		private Layout2()
		{
		}

		public static final int layoutA = 0x7f03000f;
		public static final int layoutB = 0x7f030010;
		public static final int layoutC = 0x7f030017;
		public static final int layoutD = 0x7f030019;
	}

	public static final class Strings
	{
		private Strings()
		{
		}

		public static final int stringA = 0x7f040008;
		public static final int stringB = 0x7f040009;
		public static final int stringC = 0x7f04000a;
		public static final int stringD = 0x7f04000b;
		public static final int stringE = 0x7f04000c;
		public static final int stringF = 0x7f04000d;
		public static final int stringG = 0x7f04000e;
		public static final int stringH = 0x7f040015;
		public static final int stringI = 0x7f040016;
		public static final int stringJ = 0x7f040017;
		public static final int stringK = 0x7f040018;
		public static final int stringL = 0x7f040019;
		public static final int stringM = 0x7f04001a;
		public static final int stringN = 0x7f04001b;
		public static final int stringO = 0x7f04001c;
		public static final int stringP = 0x7f04001d;
		public static final int stringQ = 0x7f04001e;
		public static final int stringR = 0x7f04001f;
		public static final int stringS = 0x7f040020;
		public static final int stringT = 0x7f040021;
		public static final int stringU = 0x7f040022;
		public static final int stringV = 0x7f040023;
	}

	public static final class Colors
	{
		private Colors()
		{
		}

		/**
		 * Color constants form one unbroken run of twelve consecutive values, one for each suffix
		 * A to L.
		 */
		public static final int colorA = 0x7f05001c;
		public static final int colorB = 0x7f05001d;
		public static final int colorC = 0x7f05001e;
		public static final int colorD = 0x7f05001f;
		public static final int colorE = 0x7f050020;
		public static final int colorF = 0x7f050021;
		public static final int colorG = 0x7f050022;
		public static final int colorH = 0x7f050023;
		public static final int colorI = 0x7f050024;
		public static final int colorJ = 0x7f050025;
		public static final int colorK = 0x7f050026;
		public static final int colorL = 0x7f050027;
	}

	public static final class Dimens
	{
		private Dimens()
		{
		}

		public static final int dimenA = 0x7f060008;
		public static final int dimenB = 0x7f060009;
		public static final int dimenC = 0x7f06000a;
		public static final int dimenD = 0x7f06000c;
		public static final int dimenE = 0x7f06000d;
		public static final int dimenF = 0x7f06000f;
		public static final int dimenG = 0x7f060010;
		public static final int dimenH = 0x7f06001c;
		public static final int dimenI = 0x7f060027;
		public static final int dimenJ = 0x7f060029;
		public static final int dimenK = 0x7f06002a;
		public static final int dimenL = 0x7f06002b;
		public static final int dimenM = 0x7f06002c;
		public static final int dimenN = 0x7f060038;
		public static final int dimenO = 0x7f060039;
		public static final int dimenP = 0x7f060041;
		public static final int dimenQ = 0x7f060042;
		public static final int dimenR = 0x7f060043;
		public static final int dimenS = 0x7f060044;
		public static final int dimenT = 0x7f060049;
		public static final int dimenU = 0x7f06004a;
		public static final int dimenV = 0x7f060050;
		public static final int dimenW = 0x7f060051;
		public static final int dimenX = 0x7f060052;
		public static final int dimenY = 0x7f060053;
		public static final int dimenZ = 0x7f060054;
		public static final int dimenA2 = 0x7f06005e;
		public static final int dimenB2 = 0x7f06005f;
	}

	public static final class Styles
	{
		private Styles()
		{
		}

		public static final int styleA = 0x7f070001;
	}

	public static final class Ids
	{
		private Ids()
		{
		}

		public static final int idA = 0x7f080012;
		public static final int idB = 0x7f080013;
		public static final int idC = 0x7f08001a;
		public static final int idD = 0x7f08001b;
		public static final int idE = 0x7f08001f;
		public static final int idF = 0x7f080020;
	}

	public static final class Raw
	{
		private Raw()
		{
		}

		public static final int rawA = 0x7f0c00a6;
	}

	public static final class Menus
	{
		private Menus()
		{
		}

		public static final int menuA = 0x7f0d0013;
		public static final int menuB = 0x7f0d0014;
		public static final int menuC = 0x7f0d0016;
		public static final int menuD = 0x7f0d0019;
		public static final int menuE = 0x7f0d001b;
		public static final int menuF = 0x7f0d001d;
		public static final int menuG = 0x7f0d001e;
	}

	/**
	 * Index constants give a position inside one of the int arrays below, so an attribute's value
	 * is read at that position; each run of names restarts at 0.
	 */
	public static final class Styleable
	{
		private Styleable()
		{
		}

		/**
		 * attrIndexA to attrIndexI cover 3 to 11 and attrIndexK and attrIndexL cover 0 and 1,
		 * leaving position 2 unnamed; an index is only valid for an array longer than its value,
		 * so 11 fits the twelve-entry styleableArrayW but not the ten-entry styleableArrayL.
		 */
		public static final int attrIndexA = 3;
		public static final int attrIndexB = 4;
		public static final int attrIndexC = 5;
		public static final int attrIndexD = 6;
		public static final int attrIndexE = 7;
		public static final int attrIndexF = 8;
		public static final int attrIndexG = 9;
		public static final int attrIndexH = 10;
		public static final int attrIndexI = 11;
		public static final int attrIndexK = 0;
		public static final int attrIndexL = 1;
		/**
		 * indexB to indexD and indexX to indexZ run 0 to 2, indexF to indexK run 0 to 5 and indexM
		 * to indexV run 0 to 9; reading index 5 against the three-entry styleableArrayA would be
		 * out of range.
		 */
		public static final int indexB = 0;
		public static final int indexC = 1;
		public static final int indexD = 2;
		public static final int indexF = 0;
		public static final int indexG = 1;
		public static final int indexH = 2;
		public static final int indexI = 3;
		public static final int indexJ = 4;
		public static final int indexK = 5;
		public static final int indexM = 0;
		public static final int indexN = 1;
		public static final int indexO = 2;
		public static final int indexP = 3;
		public static final int indexQ = 4;
		public static final int indexR = 5;
		public static final int indexS = 6;
		public static final int indexT = 7;
		public static final int indexU = 8;
		public static final int indexV = 9;
		public static final int indexX = 0;
		public static final int indexY = 1;
		public static final int indexZ = 2;
		/**
		 * Each array lists its ids in ascending numeric order, as every array here does now;
		 * inserting an entry shifts the positions after it, so any index constants pointing past
		 * it must move too.
		 */
		public static final int[] styleableArrayA =
		{
			0x010101a5, 0x0101031f, 0x7f020000
		};
		public static final int[] styleableArrayE =
		{
			0x7f020003, 0x7f020004, 0x7f020005, 0x7f020006,
			0x7f020007, 0x7f020008
		};
		public static final int[] styleableArrayL =
		{
			0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
			0x01010570, 0x7f020002, 0x7f020009, 0x7f02000a,
			0x7f02000b, 0x7f020014
		};
		/**
		 * styleableArrayW and styleableArrayJ hold only values with the 0x0101 upper bytes, none
		 * from this file's own 0x7f range.
		 */
		public static final int[] styleableArrayW =
		{
			0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
			0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
			0x01010510, 0x01010511, 0x01010512, 0x01010513
		};
		public static final int[] styleableArrayJ =
		{
			0x010101a5, 0x01010514
		};
	}
}
