/*
 * Builds the map marker icon and title for each clustered point. A group of several points gets a
 * generated grey disc with a white rim and its member count written in white. A single point gets
 * a bundled pin, picked from its selected, favourite and partner flags. The constructor prepares
 * three text paints and three base discs, scaled by screen density; each call to choose copies one
 * disc and draws the count on the copy. The context is held weakly, and once it is gone choose
 * leaves the options unchanged.
 */
package hu.valrerex.lusteriahu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import hu.valrerex.lusteriahu2.R;

import java.lang.ref.WeakReference;

public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {
    private final WeakReference<Context> contextRef;

    private final Paint clusterPaintMedium;
    private final Paint clusterPaintSmall;
    private final Paint clusterPaintLarge;

    /**
     * Rim width in pixels, 2dp rounded. It must be set before createClusterIcon runs, because the
     * inner disc radius is reduced by it.
     */
    int cbsize;
    
    private final Bitmap BMclusterSmall;
    private final Bitmap BMclusterMedium;
    private final Bitmap BMclusterLarge;

    /**
     * At density 2.0 the rim is 4 px and the radii are 32, 40 and 48 px. The base bitmaps are
     * therefore 64, 80 and 96 px square.
     */
    public ToastedMarkerOptionsChooser(Context context) {
        contextRef = new WeakReference<Context>(context);
        final Resources res = context.getResources();
  
        clusterPaintMedium = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        clusterPaintMedium.setColor(Color.WHITE);
        clusterPaintMedium.setAlpha(0xFF);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));
        // The copy keeps the colour, alpha, centring and bold sans-serif face of the medium paint.
        // Only the text size is changed afterwards.
        clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res.getDimension(R.dimen.cluster_text_size_small));
        clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res.getDimension(R.dimen.cluster_text_size_large));

        float dens =context.getResources().getDisplayMetrics().density;
        cbsize=Math.round(2*dens);
        int size1=Math.round(16*dens);
        int size2=Math.round(20*dens);
        int size3=Math.round(24*dens);

        // The base discs are drawn once here and are only read later. getClusterBitmap works on
        // copies of them.
        BMclusterSmall = createClusterIcon(size1);
        BMclusterMedium = createClusterIcon(size2);
        BMclusterLarge = createClusterIcon(size3);

    }

    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
        final Context context = contextRef.get();
        if (context != null) {
            final Resources res = context.getResources();

            // A point counts as a group only when it holds two or more members. Otherwise the one
            // member's tag is read as an advertiser.
            final boolean isCluster = clusterPoint.size() > 1;
            final BitmapDescriptor icon;
            final String title;
            if (isCluster) {
                int cpsize=clusterPoint.size();

                if (cpsize<26) icon = BitmapDescriptorFactory.fromBitmap(getClusterBitmap(res, R.drawable.pin_group_blue, cpsize));
                else if (cpsize<51) icon = BitmapDescriptorFactory.fromBitmap(getClusterBitmap(res, R.drawable.pin_group_yellow, cpsize));
                else icon = BitmapDescriptorFactory.fromBitmap(getClusterBitmap(res, R.drawable.pin_group_red, cpsize));

                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                title = res.getQuantityString(R.plurals.count_points, cpsize,
                        cpsize);
            } else {
            	// The tag of the single member must be an advertiserData, or the cast throws
            	// ClassCastException.
            	DataStructures.advertiserData data = (DataStructures.advertiserData) clusterPoint.getPointAtOffset(0).getTag();
            	boolean ispartner = data.service == DataStructures.SPARTNER;

            	// The selected flag outranks the partner flag, so a selected pin looks the same
            	// for partners and others. Favourite still picks between the two selected pins.
            	if (data.selected) {
                	if(data.favorite) {
                		icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_selected);
                	} else {
                		icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_selected);
                	}
                } else {
                	if(data.favorite) {
                		if(ispartner) {
                			icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_sex);
                		} else {
                			icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_fav);
                		}
                	} else {
                		if(ispartner) {
                			icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_sex);
                		} else {
                			icon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                		}
                	}
                }

                title = res.getString(R.string.point_number_x, data.name);
            }

            markerOptions.icon(icon);
            markerOptions.title(title);
            // Anchors the icon at its bottom centre, so the tip of the pin sits on the coordinate.
            markerOptions.anchor(.5f,1.0f);
        }
    }

    /**
     * The disc size comes from the count: below 50 small, 50 to 99 medium, 100 and up large. The
     * copy is needed because the base discs are shared, and drawing on them directly would pile
     * numbers onto later markers.
     */
    @SuppressLint("NewApi")
	private Bitmap getClusterBitmap(final Resources res, final int resourceId,
            final int clusterSize) {
        Paint pt;
        Bitmap bitmap;

        if (clusterSize < 50) {
        	pt = clusterPaintSmall;
        	bitmap = BMclusterSmall.copy(Bitmap.Config.ARGB_8888, true);
        } else if (clusterSize < 100) {
        	pt = clusterPaintMedium;
        	bitmap = BMclusterMedium.copy(Bitmap.Config.ARGB_8888, true);
        } else {
        	pt = clusterPaintLarge;
        	bitmap = BMclusterLarge.copy(Bitmap.Config.ARGB_8888, true);
        }
        
        final Canvas canvas = new Canvas(bitmap);
        final int xPos = canvas.getWidth() / 2;
        // Moves the baseline so the glyphs are centred vertically. With height 64, ascent -20 and
        // descent 5, the result is 32 - (-15/2) = 39.5, truncated to 39.
        int yPos = (int) (canvas.getHeight() / 2 - (pt.descent() + pt.ascent()) / 2);
       
        canvas.drawText(String.valueOf(clusterSize), xPos, yPos, pt);
        return bitmap;
    }
    
    /**
     * Draws a white disc of radius csize on a 2·csize square, then a grey disc that is cbsize
     * smaller on top. This leaves a white ring cbsize wide.
     */
    public Bitmap createClusterIcon(int csize) {
        Bitmap image = Bitmap.createBitmap(csize * 2, csize * 2,
                Bitmap.Config.ARGB_8888);
        // A Canvas can draw only on a mutable bitmap, so an immutable result is replaced by a
        // mutable copy.
        if (!image.isMutable()) {
            image = image.copy(Bitmap.Config.ARGB_8888, true);
        }
        
        Canvas canvas = new Canvas(image);
        Paint painter = new Paint();
        painter.setAntiAlias(true);
        painter.setFilterBitmap(true);

        painter.setColor(Color.WHITE);
        canvas.drawCircle(csize, csize, csize, painter);
        painter.setColor(Color.parseColor("#818181"));
        canvas.drawCircle(csize, csize, csize-cbsize, painter);
        
        return image;
    }
}
