/*
 * Builds a fixed catalogue of eye looks grouped into categories and renders any entry as a bitmap
 * on request. The constructor fills every category list once. renderEye then looks up an entry by
 * category and position and takes a path from its action: a placeholder image, no image at all, a
 * ready-made asset image, or a base photo recoloured by native code. Base photos are loaded
 * lazily, converted in place by tohsv and kept in baseBitmaps for reuse. geneye then writes a new
 * bitmap from the cached base and the entry's packed transform values. The native library loads in
 * the static initializer, before either native method can run.
 */
package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.ImageTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EyeDatabase {

	/**
	 * Ordinals index baseBitmaps and fix the order in which the per-base category loops walk the
	 * bases, so reordering constants reorders those thumbnails and cache slots. Every constant
	 * needs an entry in basePaths, and the constructor gives all thirteen one.
	 */
	public enum BaseImage {NATURAL0, NATURAL1, NATURAL2, NATURAL3, NATURAL4, CAT0, BRIGHT0, BRIGHT1, BRIGHT2, CAT1, BRIGHT3, BRIGHT4, BRIGHT5, };

	/**
	 * Plain int constants from 1 to 5. renderEye passes eyeMode minus one to geneye, so the native
	 * side sees 0 to 4.
	 */
	public static final class AdjustMode {

		public static final int MODE_DEFAULT = 1;
		public static final int MODE_HUE = 2;
		public static final int MODE_SATURATION = 3;
		public static final int MODE_VALUE = 4;
		public static final int MODE_PAIR = 5;

		private static final int[] ALL_MODES = {MODE_DEFAULT, MODE_HUE, MODE_SATURATION, MODE_VALUE, MODE_PAIR};

		protected AdjustMode() {}

	};

	/**
	 * renderEye branches on the constant, checking NOCHANGE first and then NATURAL. Any other
	 * action is handled as a copy, from an asset or from a base depending on fromBase.
	 */
	public enum Action {NOCHANGE (-1), NATURAL (0), COPY (1), ;
			final int value;

			Action(int value) {
				this.value = value;
			}
    };

	/**
	 * Native conversion of a loaded base bitmap, done in place. renderEye treats any nonzero
	 * return as failure.
	 */
	private native static int tohsv(Bitmap bitmap);

	/**
	 * Native render from a converted base into targetbmp. params holds three floats per transform,
	 * mode is zero-based, and renderEye passes its thread count as tune. A nonzero return means
	 * failure.
	 */
	private native static int geneye(Bitmap basebmp, Bitmap targetbmp, int mode, float[] params, int tune);

	static {
	    // Runs when the class is initialised, before any native method can be called. If the
	    // library cannot be found, initialisation fails with an UnsatisfiedLinkError.
	    System.loadLibrary("niceeyes");
	}

	/**
	 * Fifteen names, the same count as the category lists the constructor adds.
	 */
	public static final String[] presetNames = {"Colorize", "Soft", "Bright", "Cats", "Special", "Flags", "Green", "Blue", "Brown", "Yellow", "Orange", "Red", "Grey", "2Tone", "Rainbow", };
	private final String imageDir = "eyeimages/";
	/**
	 * This path already includes imageDir, unlike basePaths values and asset names, which get
	 * imageDir prepended.
	 */
	private final String noEyePath = "eyeimages/noeye.jpg";
	/**
	 * Values are relative to imageDir; renderEye prepends imageDir when it loads a base.
	 */
	private final Map<BaseImage, String> basePaths;


	/**
	 * Cache of converted base bitmaps, indexed by BaseImage ordinal. A slot is null until first
	 * use and keeps the size of its first load, so later calls asking for a different width and
	 * height still get a bitmap of the cached size.
	 */
	private Bitmap[] baseBitmaps;

	/**
	 * Shared by every MODE_HUE, MODE_SATURATION and MODE_VALUE entry in the last category.
	 */
	private final ImageTransform defaultAdjust;

	/**
	 * Each of these arrays is paired with every base to build one category, and the entries hold
	 * references to the same instances rather than copies.
	 */
	private final ImageTransform[] colorizeAdjusts;

	private final ImageTransform[] brightAdjusts;

	private final ImageTransform[] shadeAdjusts;
	private final ImageTransform[] tintAdjusts;
	private final ImageTransform[] sharpAdjusts;
	private final ImageTransform[] darkAdjusts;
	private final ImageTransform[] fadeAdjusts;
	/**
	 * Each row holds two transforms taken from the arrays above, so geneye receives six floats for
	 * a MODE_PAIR entry.
	 */
	private final ImageTransform[][] pairAdjusts;
	/**
	 * Filled with 163 transforms in the constructor and used to build the first category.
	 */
	List<ImageTransform> hsvAdjusts;

	/**
	 * Fifteen lists. Index 0 of every list is a NOCHANGE setting, so thumbId 0 renders the
	 * placeholder image in any category.
	 */
	public final List<List<EyeSetting>> categories;

	/**
	 * Non-static inner class, so each instance belongs to an EyeDatabase, and the asset
	 * constructor reads that instance's imageDir. The fields are public and mutable, and renderEye
	 * reads them on each call.
	 */
	public final class EyeSetting {


		public Action action;
		public boolean fromBase;
		public BaseImage baseImage;
		public int eyeMode = AdjustMode.MODE_DEFAULT;
		public ImageTransform[] adjusts;

		public String assetPath;

		/**
		 * Placeholder entry; renderEye loads noEyePath for it.
		 */
		public EyeSetting() {
			action = Action.NOCHANGE;

		}

		/**
		 * The NATURAL constructor. renderEye returns no bitmap for such entries, so it never reads
		 * their mode and transforms.
		 */
		private EyeSetting(int eyemode, ImageTransform[] adjusts) {
			action = Action.NATURAL;
			this.eyeMode = eyemode;
			this.adjusts = adjusts;
		}

		/**
		 * Base-image entry: renderEye recolours the cached base with these transforms.
		 */
		public EyeSetting(BaseImage base, int eyemode, ImageTransform[] adjusts ) {
			action = Action.COPY;
			fromBase = true;
			this.baseImage = base;
			this.eyeMode = eyemode;
			this.adjusts = adjusts;

		}

		/**
		 * Asset entry. The name gets imageDir prepended, so callers pass a path relative to that
		 * folder.
		 */
		public EyeSetting(String assetPath) {
			action = Action.COPY;
			this.fromBase = false;
			this.assetPath = imageDir + assetPath;
		}

		public EyeSetting(BaseImage base, int eyeMode, ImageTransform adjust) {
			this(base, eyeMode, new ImageTransform[] {adjust});
		}

		public EyeSetting(int eyeMode, ImageTransform adjust) {
			this(eyeMode, new ImageTransform[] {adjust});
		}

	};


    public EyeDatabase() {

    	basePaths = new HashMap<BaseImage, String>();

    	basePaths.put(BaseImage.NATURAL0, "base/natural0.jpg");
    	basePaths.put(BaseImage.NATURAL1, "base/natural1.jpg");
    	basePaths.put(BaseImage.NATURAL2, "base/natural2.jpg");
    	basePaths.put(BaseImage.NATURAL3, "base/natural3.jpg");
    	basePaths.put(BaseImage.NATURAL4, "base/natural4.jpg");

    	basePaths.put(BaseImage.BRIGHT0, "base/bright0.jpg");
    	basePaths.put(BaseImage.BRIGHT1, "base/bright1.jpg");
    	basePaths.put(BaseImage.BRIGHT2, "base/bright2.jpg");
    	basePaths.put(BaseImage.BRIGHT3, "base/bright3.jpg");
    	basePaths.put(BaseImage.BRIGHT4, "base/bright4.jpg");
    	basePaths.put(BaseImage.BRIGHT5, "base/bright5.jpg");

    	basePaths.put(BaseImage.CAT0, "base/cat0.jpg");
    	basePaths.put(BaseImage.CAT1, "base/cat1.jpg");

		// Sized from the enum so every ordinal has a slot; all slots start null.
		baseBitmaps = new Bitmap[BaseImage.values().length];

		defaultAdjust = new ImageTransform(0, 1.1f, 1.1f);

		colorizeAdjusts = new ImageTransform[] {

				new ImageTransform(80, 1, 1),
				new ImageTransform(100, 1, 1),
				new ImageTransform(120, 1.2f, 1),
				new ImageTransform(120, 1.3f, 1.4f),

		};

		brightAdjusts = new ImageTransform[] {

				new ImageTransform(165, 1, 1.1f),
				new ImageTransform(190, 1, 1),
				new ImageTransform(220, 1, 1),
				new ImageTransform(250, 1, 1),

		};

		shadeAdjusts = new ImageTransform[] {

				new ImageTransform(15, 1, 1),
				new ImageTransform(30, 1, 1),
				new ImageTransform(30, 1, .5f),
		};

		tintAdjusts = new ImageTransform[] {
				new ImageTransform(60, 1f, 1.2f),
				new ImageTransform(60, 1.8f, 1.2f),
		};

		sharpAdjusts = new ImageTransform[] {
				new ImageTransform(45, 2.5f, 1.4f),
		};

		darkAdjusts = new ImageTransform[] {

				new ImageTransform(-20, 1f, 1.0f),
				new ImageTransform(0, 1, 1),
				new ImageTransform(0, 1.5f, 1.5f),
		};

		fadeAdjusts = new ImageTransform[] {
				new ImageTransform(0, 0, 1.2f),
				new ImageTransform(0, 0, 1),
				new ImageTransform(0, 0, .5f),
		};

		// Rows reference the arrays built above, so those arrays must be assigned first.
		pairAdjusts = new ImageTransform[][] {
				new ImageTransform[] {colorizeAdjusts[2], brightAdjusts[2]},
				new ImageTransform[] {brightAdjusts[3], darkAdjusts[0]},
				new ImageTransform[] {sharpAdjusts[0], darkAdjusts[2]},
				new ImageTransform[] {colorizeAdjusts[3], tintAdjusts[1]},
				new ImageTransform[] {darkAdjusts[2], colorizeAdjusts[2]},
		};

		hsvAdjusts = new ArrayList<ImageTransform>();
		hsvAdjusts.clear();
		// Seven entries whose middle value is 0 and whose last value runs 0, 1/6 and so on up to
		// 1, as i goes from 0 to 6 inclusive.
		for ( int i = 0; i <= 6; i++) {
            hsvAdjusts.add(new ImageTransform(0, 0, i / 6.0f));
        }
        // Twelve hues 30 degrees apart, from 0 to 330, each with fixed values 0.75 and 0.95.
        for ( int i = 0; i < 12; i++) {
           hsvAdjusts.add(new ImageTransform((int) (360.0f * ((float)i / 12.0f)), 0.75f, 0.95f));
        }
        // Eighteen hues 20 degrees apart times eight steps. The second value rises from 2/9 to 1
        // while the third falls from 1 and is clamped at 0.5. For example, i = 3 and y = 6 give
        // angle 60, second value 7/9 and a third value of 1 - 5/9 = 0.444, raised to 0.5; y = 6, 7
        // and 8 all clamp. The list ends with 7 + 12 + 144 = 163 entries.
        for ( int i = 0; i < 18; i++) {
           for ( int y = 1; y<9; y++) {
                final float angle = 360.0f * ((float)i / 18.0f);
                final float saturation = (1.0f + y) / 9;
                float value = 1.0f - ((float)(y - 1)) / 9;
                if (value < 0.5f) {value = 0.5f;};
                hsvAdjusts.add(new ImageTransform((int) angle, saturation, value));
           }
        }

		// Capacity 4 is only a hint; the list grows to hold fifteen categories.
		categories = new ArrayList<List<EyeSetting>>(4);

		List<EyeSetting> classic_settings = new ArrayList<EyeDatabase.EyeSetting>();
		List<EyeSetting> set0 = new ArrayList<EyeDatabase.EyeSetting>();
		List<EyeSetting> set1 = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> set2 = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> set4 = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> set5 = new ArrayList<EyeDatabase.EyeSetting>();

    	List<EyeSetting> setColorize = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setBright = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setShade = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setTint = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setSharp = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setDark = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setFade = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setPair = new ArrayList<EyeDatabase.EyeSetting>();
    	List<EyeSetting> setModes = new ArrayList<EyeDatabase.EyeSetting>();

		// 164 entries: the placeholder plus one NATURAL entry per hsvAdjusts transform.
		set0.add(new EyeSetting());
        for ( int i = 0; i< hsvAdjusts.size(); i++) {
            set0.add(new EyeSetting(AdjustMode.MODE_DEFAULT, hsvAdjusts.get(i)));
        }

        set1.add(new EyeSetting());
        // Asset entries need only a file name under imageDir; the add order here is the thumbnail
        // order.
        set1.add(new EyeSetting("legacy/eye_soft_red.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_red.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_brown.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_orange.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_yellow.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_yellow.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_green.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_green.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_blue.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_blue.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_lightblue.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_darkblue.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_cyan.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_cyan.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_pink.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_purple.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_purple.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_grey.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_grey.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft_black.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_black.jpg"));

        set1.add(new EyeSetting("legacy/eye_soft2_ft1.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_ft2.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt1.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt2.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt3.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt4.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt5.jpg"));
        set1.add(new EyeSetting("legacy/eye_soft2_tt6.jpg"));

        // set 2

        set2.add(new EyeSetting());
        set2.add(new EyeSetting("legacy/eye_norm_red.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_orange.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_yellow.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_green.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_blue.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_lightblue.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_pink.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_purple.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_white.jpg"));
        set2.add(new EyeSetting("legacy/eye_norm_grey.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt1_blue.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt1_green.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt1_red.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt2_blue.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt2_green.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt2_orange.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt2_pink.jpg"));
        set2.add(new EyeSetting("legacy/eye_tt2_red.jpg"));
        set2.add(new EyeSetting("legacy/eye_rainbow_1.jpg"));
        set2.add(new EyeSetting("legacy/eye_rainbow_2.jpg"));
        set2.add(new EyeSetting("legacy/eye_rainbow_3.jpg"));


        // set 3

        set5.add(new EyeSetting());
        set5.add(new EyeSetting("legacy/eye_cat_red.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_orange.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_yellow.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_green.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_blue.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_lightblue.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_pink.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_purple.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_grey.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_rainbow1.jpg"));
        set5.add(new EyeSetting("legacy/eye_cat_rainbow2.jpg"));

        // set4

        set4.add(new EyeSetting());
        set4.add(new EyeSetting("flags/eye_flag_australia.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_belgium.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_brazil.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_canada.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_china.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_england.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_finland.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_france.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_gb.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_german.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_india.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_indonesia.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_ireland.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_italy.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_japan.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_japan2.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_malaysia.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_netherlands.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_phil.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_portugal.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_russia.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_safrica.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_scotland.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_skorea.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_spain.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_sweden.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_taiwan.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_thailand.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_turkey.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_usa.jpg"));
        set4.add(new EyeSetting("flags/eye_flag_wales.jpg"));

        classic_settings.add(new EyeSetting());
        classic_settings.add(new EyeSetting("special/eye_special_shar1.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar2.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar3.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar4.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar5.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar6.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar7.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_smile.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_dollar.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_fire.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_globe.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_love.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar8.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar9.jpg"));
        classic_settings.add(new EyeSetting("special/eye_special_shar10.jpg"));

        setColorize.add(new EyeSetting());
        // Base-major order, so an entry's index is 1 + base ordinal * 4 + transform index. For
        // example, thumbId 6 gives 5 / 4 = 1 (NATURAL1) and 5 % 4 = 1, selecting
        // colorizeAdjusts[1]. The list has 53 entries in all.
        for ( int i = 0; i<BaseImage.values().length; i++) {
            for ( int y = 0; y<colorizeAdjusts.length; y++) {
                 setColorize.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, colorizeAdjusts[y]));
            }
        }

        setBright.add(new EyeSetting());
        // Same layout as above. Each of these per-base categories has 1 + 13 * array length
        // entries, for example 40 for the three shade transforms.
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<brightAdjusts.length; y++) {
               setBright.add(new EyeSetting( BaseImage.values()[i], AdjustMode.MODE_DEFAULT, brightAdjusts[y]));
           }
        }

        setShade.add(new EyeSetting());
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<shadeAdjusts.length; y++) {
               setShade.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, shadeAdjusts[y]));
           }
        }

        setTint.add(new EyeSetting());
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<tintAdjusts.length; y++) {
               setTint.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, tintAdjusts[y]));
           }
        }

        setSharp.add(new EyeSetting());
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<sharpAdjusts.length; y++) {
               setSharp.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, sharpAdjusts[y]));
           }
        }

        setDark.add(new EyeSetting());
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<darkAdjusts.length; y++) {
               setDark.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, darkAdjusts[y]));
           }
        }

        setFade.add(new EyeSetting());
        for ( int i = 0; i<BaseImage.values().length; i++) {
           for ( int y = 0; y<fadeAdjusts.length; y++) {
               setFade.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_DEFAULT, fadeAdjusts[y]));
           }
        }

        setPair.add(new EyeSetting());
        // Fifteen entries on three bases here, then twenty on four more bases below. Each passes a
        // two-transform row with MODE_PAIR, for 36 entries including the placeholder.
        for ( int y = 0; y<pairAdjusts.length; y++) {
           setPair.add(new EyeSetting(BaseImage.NATURAL0, AdjustMode.MODE_PAIR, pairAdjusts[y]));
           setPair.add(new EyeSetting(BaseImage.NATURAL4, AdjustMode.MODE_PAIR, pairAdjusts[y]));
           setPair.add(new EyeSetting(BaseImage.CAT0, AdjustMode.MODE_PAIR, pairAdjusts[y]));
        }
        for ( int y = 0; y<pairAdjusts.length; y++) {
           setPair.add(new EyeSetting(BaseImage.CAT1, AdjustMode.MODE_PAIR, pairAdjusts[y]));
           setPair.add(new EyeSetting(BaseImage.BRIGHT3, AdjustMode.MODE_PAIR, pairAdjusts[y]));
           setPair.add(new EyeSetting(BaseImage.BRIGHT4, AdjustMode.MODE_PAIR, pairAdjusts[y]));
           setPair.add(new EyeSetting(BaseImage.BRIGHT5, AdjustMode.MODE_PAIR, pairAdjusts[y]));
        }

		setModes.add(new EyeSetting());
    	// Three entries per base, in hue, saturation, value order, all with defaultAdjust: 40
    	// entries.
    	for ( int i = 0; i<BaseImage.values().length; i++) {
    		setModes.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_HUE, defaultAdjust));
    		setModes.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_SATURATION, defaultAdjust));
    		setModes.add(new EyeSetting(BaseImage.values()[i], AdjustMode.MODE_VALUE, defaultAdjust));
    	}

        // The add order fixes catId. For example, set5 is catId 3 and classic_settings is catId 4,
        // so moving one line renumbers every later category.
        categories.add(set0);
        categories.add(set1);
        categories.add(set2);
        categories.add(set5);
        categories.add(classic_settings);
        categories.add(set4);
        categories.add(setColorize);
        categories.add(setBright);
        categories.add(setShade);
        categories.add(setTint);
        categories.add(setSharp);
        categories.add(setDark);
        categories.add(setFade);
        categories.add(setPair);
        categories.add(setModes);

    }


	/**
	 * Returns a BitmapResult with status 1000 on success; a catId or thumbId out of range throws
	 * from List.get. Status 100, 200, 300, 400 and 500 mark a failed placeholder load, asset load,
	 * base load, base conversion and native render. width and height only size asset loads and the
	 * first load of each base.
	 */
	public final BitmapResult renderEye(Context context, int catId, int thumbId, int width, int height, int threadCount) {

		final EyeSetting setting = categories.get(catId).get(thumbId);
		final BitmapResult result = new BitmapResult();

		// Success is set up front, and the asset branch relies on it when its load works.
		result.status = 1000;
		result.bitmap = null;

		if (setting.action == Action.NOCHANGE) {
			// Loaded fresh on each call; nothing caches the placeholder.
			result.bitmap = BitmapLoader.loadAsset(context, noEyePath, width, height, Config.RGB_565);
            if (result.bitmap == null) {
                result.status = 100;
            }else{
                result.status = 1000;
            }

		} else if (setting.action == Action.NATURAL) {
            // Success with a null bitmap, so callers must accept status 1000 without an image for
            // NATURAL entries.
            result.status = 1000;
			result.bitmap = null;

		} else if (setting.fromBase == false) {

			// Not cached, unlike base images. This branch covers every COPY built with the asset
			// constructor.
			result.bitmap = BitmapLoader.loadAsset(context, setting.assetPath, width, height, Config.RGB_565);
            if (result.bitmap == null) {
                result.status = 200;
            }

		} else {

			// get the base
			final BaseImage basebmptype = setting.baseImage;
			int bmpId = basebmptype.ordinal();
			// A cache miss happens on the first render of this base, or after a failed load or
			// conversion left the slot null.
			if (baseBitmaps[basebmptype.ordinal()] == null) {
				// load it and preprocess it
				final String basePath = imageDir + basePaths.get(basebmptype);
				// Loaded as ARGB_8888, unlike asset and placeholder loads, which use RGB_565.
				baseBitmaps[bmpId] = BitmapLoader.loadAsset(context, basePath, width, height, Config.ARGB_8888);
                if (baseBitmaps[bmpId] == null) {
                    // The slot stays null, so the next call tries the load again.
                    result.status = 300 ; return result;
                }
				// Converts the cached bitmap in place, so it must run only on a fresh load and
				// never on a reused one. A base that failed to convert is not kept.
				if (EyeDatabase.tohsv(baseBitmaps[bmpId]) != 0) {
                    baseBitmaps[bmpId] = null;
                    result.status = 400;
	    			return result;
	    		}
			}

			// The output matches the cached base's size, not the width and height requested on
			// this call.
			final Bitmap targetBmp = Bitmap.createBitmap(
					baseBitmaps[bmpId].getWidth(),
					baseBitmaps[bmpId].getHeight(),
					Bitmap.Config.RGB_565
			);

			// Packs rotation, scaleX and scaleY for each transform in turn. A pair entry yields
			// six floats: rotation0, scaleX0, scaleY0, rotation1, scaleX1, scaleY1.
			final int adjCount = setting.adjusts.length;
			final float[] adjusts = new float[adjCount * 3];
			for (int i = 0; i< adjCount; i++) {
				adjusts[3*i] = setting.adjusts[i].rotation;
				adjusts[3*i+1] = setting.adjusts[i].scaleX;
				adjusts[3*i+2] = setting.adjusts[i].scaleY;
			}

			// eyeMode minus one means MODE_DEFAULT 1 reaches native code as 0 and MODE_PAIR 5 as
			// 4. threadCount is passed through as tune.
			if (EyeDatabase.geneye(
					baseBitmaps[bmpId],
					targetBmp,
					setting.eyeMode - 1,
					adjusts,
					threadCount) != 0) {
                        // On failure the new bitmap is not returned and bitmap stays null.
                        result.status = 500;
            }else{
                        result.status = 1000;
			            result.bitmap = targetBmp;
            }

		}

		return result;

	}


 }
