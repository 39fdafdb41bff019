package com.brirato.niceeyesfree;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirato.vyslib.ImageTransform;

// This class stores most of the parameters that are needed to re-create the
// eye editing settings, such as which eye settings to use, Tat settings,
// and the like.

public class EyeParameters implements Parcelable
{
    /**
     * Fields not stored in the parcel (such as cheekMode) keep the values set by resetDefaults,
     * because initDatabase calls it before the reads below.
     */
    private final String TAG = "EyeParameters";

    private EyeDatabase database; // eye settings by category

    public int colorEditMode;
    public int[] leftEyeIndex = new int[2];// category, entry in the database
    public int[] rightEyeIndex = new int[2];// category, entry in the database
    public float eyeScale;
    public float eyeBlend;
    public int backgroundMode;
    public float backgroundBrightness;
    public float backgroundContrast;
    public int cheekMode;
    public boolean useBlend;
    public int blendMode;
    public float cheekBlend;
    public float cheekSize;
    public String leftCheekImage;
    public String rightCheekImage;

    // Setting keys.
    private final String editModeKey = "ColorEditMode";
    private final String leSetKey = "ColorLESet";
    private final String leIdKey = "ColorLEID";
    private final String reSetKey = "ColorRESet";
    private final String reIdKey = "ColorREID";
    private final String eyeWarpKey = "ColorEyeWarp";
    private final String eyeBlendKey = "ColorEyeBlend";
    private final String bgFxKey = "BGFX";
    private final String bgBrightKey = "BGBright";
    private final String bgContrastKey = "BGContrast";
    private final String tatEnabledKey = "TatEnabled";
    private final String tatBlendModeKey = "TatBlendMode";
    private final String tatBlendKey = "TatBlend";
    private final String tatSizeKey = "TatSize";
    private final String lCheekImKey = "lcheekim";
    private final String rCheekImKey = "rcheekim";

    public EyeParameters()
    {
        initDatabase();
        resetDefaults();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * reordered there must change here too.
     */
    public EyeParameters(Parcel in)
    {
        initDatabase();

        this.colorEditMode = in.readInt();
        // The written arrays have length 2, matching these fields, so readIntArray can fill them
        // in place.
        in.readIntArray(this.leftEyeIndex);
        in.readIntArray(this.rightEyeIndex);
        this.eyeScale = in.readFloat();
        this.eyeBlend = in.readFloat();
        this.backgroundMode = in.readInt();
        this.backgroundBrightness = in.readFloat();
        this.backgroundContrast = in.readFloat();
        this.useBlend = in.readInt() != 0;
        this.blendMode = in.readInt();
        this.cheekBlend = in.readFloat();
        this.cheekSize = in.readFloat();
        this.leftCheekImage = in.readString();
        this.rightCheekImage = in.readString();
    }

    private void initDatabase()
    {
        this.database = new EyeDatabase();
        resetDefaults();
    }

    private void resetDefaults()
    {
        this.colorEditMode = 0;
        this.eyeBlend = 0.5f;
        this.eyeScale = 1.0f;
        this.leftEyeIndex[0] = 1;
        this.leftEyeIndex[1] = 8;
        this.rightEyeIndex[0] = 1;
        this.rightEyeIndex[1] = 8;
        this.backgroundMode = 0;
        this.backgroundBrightness = 0.0f;
        this.backgroundContrast = 1.0f;
        this.cheekMode = 0;
        this.useBlend = false;
        this.cheekBlend = 0.5f;
        this.cheekSize = 1.0f;
        this.blendMode = 1;
        this.leftCheekImage = "";
        this.rightCheekImage = "";
    }

    /**
     * Packs the settings into 31 floats. Slots 0-5 hold actions, scale, blend and modes. Slots
     * 6-14 and 15-23 hold up to three left and three right transforms as rotation, scaleX, scaleY.
     * Slots 24-30 hold the background mode, brightness and contrast, then the cheek paint flag,
     * blend mode, blend and size.
     */
    public final float[] toFloatArray()
    {
        float[] f = new float[31];

        // Each index pair is (category, entry) and must name an existing database entry, or the
        // lookup fails before anything is packed.
        EyeDatabase.EyeSetting les = database.categories.get(this.leftEyeIndex[0]).get(this.leftEyeIndex[1]);
        EyeDatabase.EyeSetting res = database.categories.get(this.rightEyeIndex[0]).get(this.rightEyeIndex[1]);

        f[0] = les.action.value;
        f[1] = res.action.value;
        f[2] = this.eyeScale;
        f[3] = this.eyeBlend;
        // Stored one less than the database eyeMode, e.g. eyeMode 1 is packed as 0.
        f[4] = les.eyeMode - 1;
        f[5] = res.eyeMode - 1;

        int c = 6;
        ImageTransform[] at = les.adjusts;
        // Null adjusts leave that eye's nine transform slots at 0. More than three transforms
        // would run into the next block of slots.
        if (at != null)
        {
            for (int i = 0; i < at.length; i++)
            {
                f[c++] = at[i].rotation;
                f[c++] = at[i].scaleX;
                f[c++] = at[i].scaleY;
            }
        }
        // Right-eye transforms always start at slot 15, however many left-eye slots were used.
        c = 15;
        at = res.adjusts;
        if (at != null)
        {
            for (int i = 0; i < at.length; i++)
            {
                f[c++] = at[i].rotation;
                f[c++] = at[i].scaleX;
                f[c++] = at[i].scaleY;
            }
        }
        f[24] = this.backgroundMode;
        f[25] = this.backgroundBrightness;
        f[26] = this.backgroundContrast;

        // The packed array holds only floats, so the flag is encoded as 1.0 or 0.0.
        if (this.useBlend)
        {
            f[27] = 1.0f;
        }
        else
        {
            f[27] = 0.0f;
        }
        f[28] = this.blendMode;
        f[29] = this.cheekBlend;
        f[30] = this.cheekSize;

        return f;
    }

    // Parcelable implementation
    public int describeContents() { return 0; }

    /**
     * cheekMode is not written, so an unparcelled copy has cheekMode 0.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.colorEditMode);
        out.writeIntArray(this.leftEyeIndex);
        out.writeIntArray(this.rightEyeIndex);
        out.writeFloat(this.eyeScale);
        out.writeFloat(this.eyeBlend);
        out.writeInt(this.backgroundMode);
        out.writeFloat(this.backgroundBrightness);
        out.writeFloat(this.backgroundContrast);
        out.writeInt(this.useBlend ? 1 : 0);
        out.writeInt(blendMode);
        out.writeFloat(this.cheekBlend);
        out.writeFloat(this.cheekSize);
        out.writeString(this.leftCheekImage);
        out.writeString(this.rightCheekImage);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public EyeParameters createFromParcel(Parcel in) { return new EyeParameters(in); }
        public EyeParameters[] newArray(int size) { return new EyeParameters[size]; }
    };
}
