package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

//////////////////////////////////////////////////////////////////
// This class defines the x,y coordinates of important face
// features, such as the eyes.  Coordinates are scaled to the
// range 0 to 1.

public class EyePoints implements Parcelable
{
    private final String TAG = "EyePoints";
    /**
     * 12 landmarks of x and y each: six per eye, left eye first.
     */
    private final int pointCount = 24;

    /**
     * The points that ActivityLocateLids marks: the iris centre and a point on its edge, then the
     * lid points: left and right eye corners, upper lid, lower lid.
     */
    public final class EyeLandmarks
    {
        PointF center = new PointF();
        PointF edge = new PointF();
        PointF leftCorner = new PointF();
        PointF rightCorner = new PointF();
        PointF upperLid = new PointF();
        PointF lowerLid = new PointF();
    }
    public EyeLandmarks leftEye = new EyeLandmarks();
    public EyeLandmarks rightEye = new EyeLandmarks();

    public EyePoints() {}

    /**
     * The parcelled array must hold at least 24 floats in the setPoints order.
     */
    public EyePoints(Parcel in)
    {
        setPoints(in.createFloatArray());
    }

    /**
     * Layout: values 0-11 are the left eye and 12-23 the right eye. Each eye is x,y pairs in the
     * order iris centre, iris edge, left corner, right corner, upper lid, lower lid.
     */
    private void setPoints(float[] f)
    {
        this.leftEye.center.x = f[0];
        this.leftEye.center.y = f[1];
        this.leftEye.edge.x = f[2];
        this.leftEye.edge.y = f[3];
        this.leftEye.leftCorner.x = f[4];
        this.leftEye.leftCorner.y = f[5];
        this.leftEye.rightCorner.x = f[6];
        this.leftEye.rightCorner.y = f[7];
        this.leftEye.upperLid.x = f[8];
        this.leftEye.upperLid.y = f[9];
        this.leftEye.lowerLid.x = f[10];
        this.leftEye.lowerLid.y = f[11];
        this.rightEye.center.x = f[12];
        this.rightEye.center.y = f[13];
        this.rightEye.edge.x = f[14];
        this.rightEye.edge.y = f[15];
        this.rightEye.leftCorner.x = f[16];
        this.rightEye.leftCorner.y = f[17];
        this.rightEye.rightCorner.x = f[18];
        this.rightEye.rightCorner.y = f[19];
        this.rightEye.upperLid.x = f[20];
        this.rightEye.upperLid.y = f[21];
        this.rightEye.lowerLid.x = f[22];
        this.rightEye.lowerLid.y = f[23];
    }

    //////////////////////////////////////////////////////////////////
    // Read eye point data from a text file.  The file must contain 24
    // floating point values, one per line, in the order needed to
    // identify the left and right eye locations.  Empty lines are skipped.

    public final int load(Context context, String filename)
    {
        // The return result is 0 if no error occurs, -1 if a value lies outside 0 to 1,
        // -2 for a read error, -3 if the file could not be closed after an error,
        // and -4 if the file has fewer than 24 values
        int result = 0;

        float f[] = new float[pointCount];
        // A null context means filename is a file system path; otherwise it names an asset.
        boolean isAsset = (context != null);
        BufferedReader in = null;
        int index = 0;

        try
        {
            if (isAsset)
            {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
            }
            else
            {
                in = new BufferedReader(new FileReader(filename));
            }

            String s;
            do
            {
                s = in.readLine();
                // Values after the 24th are ignored, but reading continues to the end of the file.
                // A line of only spaces is not empty, so it fails to parse and gives -2.
                if (index < pointCount && s != null && !s.isEmpty())
                {
                    float value = Float.parseFloat(s);
                    // An out-of-range value is still stored and reading continues, so the points
                    // are set even when -1 is returned.
                    if (value < 0.0f || value > 1.0f) result = -1;
                    f[index] = value;
                    index++;
                }
            }
            while (s != null);
            // If this close fails, the handler below reports -2 and tries to close again.
            in.close();
        }
        catch (Exception e)
        {
            result = -2;

            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e1)
                {
                    result = -3;
                }
            }
        }
        catch (Error e)
        {
            // For an Error, the reader is closed and the Error rethrown. The points are not
            // changed.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e1)
                {
                }
            }
            throw e;
        }

        // A short file reports -4 even if -1, -2 or -3 was set earlier.
        if (index < pointCount) result = -4;
        // Points are overwritten even after an error. Slots that were never read become 0.
        setPoints(f);

        return result;
    }

    // Parcelable implementation
    public int describeContents() { return 0; }

    /**
     * Must write the same 24-value order that setPoints reads.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        float[] f = new float[pointCount];
        f[0] = this.leftEye.center.x;
        f[1] = this.leftEye.center.y;
        f[2] = this.leftEye.edge.x;
        f[3] = this.leftEye.edge.y;
        f[4] = this.leftEye.leftCorner.x;
        f[5] = this.leftEye.leftCorner.y;
        f[6] = this.leftEye.rightCorner.x;
        f[7] = this.leftEye.rightCorner.y;
        f[8] = this.leftEye.upperLid.x;
        f[9] = this.leftEye.upperLid.y;
        f[10] = this.leftEye.lowerLid.x;
        f[11] = this.leftEye.lowerLid.y;
        f[12] = this.rightEye.center.x;
        f[13] = this.rightEye.center.y;
        f[14] = this.rightEye.edge.x;
        f[15] = this.rightEye.edge.y;
        f[16] = this.rightEye.leftCorner.x;
        f[17] = this.rightEye.leftCorner.y;
        f[18] = this.rightEye.rightCorner.x;
        f[19] = this.rightEye.rightCorner.y;
        f[20] = this.rightEye.upperLid.x;
        f[21] = this.rightEye.upperLid.y;
        f[22] = this.rightEye.lowerLid.x;
        f[23] = this.rightEye.lowerLid.y;

        out.writeFloatArray(f);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public EyePoints createFromParcel(Parcel in) { return new EyePoints(in); }
        public EyePoints[] newArray(int size) { return new EyePoints[size]; }
    };
}
