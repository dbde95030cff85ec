/*
 * Shows a page bitmap fitted and centered in the view and draws over it a four-corner crop frame
 * that the user drags with a finger. Corners are stored in image-relative units from 0 to 10000 on
 * each axis and are mapped through the image matrix to screen points whenever they are drawn or
 * hit-tested. A press zooms in around the finger and picks the nearest corner, a move shifts that
 * corner, and a release scales the matrix back out. rotate, rotateccw and crop replace the bitmap,
 * refit the matrix and rewrite the corners to match. setParent must be called first, because
 * drags, resets and failures report to that EditPage.
 */
package com.mivora.scanny;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class EditPageView extends ImageView {
    /**
     * Fill colors for the corner dots: markColorSelected is used for the corner at index selCorner
     * and markColor for the others.
     */
    private final int markColor;
    private final int markColorSelected;
    private final int lineColor;
    private final int markRadius;
    private final int lineWidth;
    private final Paint markPaint;
    private final Paint linePaint;
    
    private Matrix initialMatrix;
    private float initialDragX;
    private float initialDragY;
    /**
     * Index 0 to 3 of the corner being dragged, or -1 for none; the rotations shift it so that it
     * follows the same physical corner.
     */
    private int selCorner = - 1;
    /**
     * Each corner's x and y are in units of 1/10000 of the image width and height, and the edges
     * run 0-1-2-3 and back to 0. The entries stay null until setCorners or resetCorners fills
     * them.
     */
    private Point[] corners = new Point[4];
    /**
     * The bitmap that is shown and edited; rotate and crop replace it, and imageWidth and
     * imageHeight hold its size for mapping the corners.
     */
    private Bitmap initialBitmap;
    private int imageWidth;
    private int imageHeight;
    /**
     * Total clockwise rotation since the last setImageBitmap, kept in [0, 360) in steps of 90.
     */
    private float angle = 0;
    /**
     * Copy of the dragged corner as it was at ACTION_DOWN; each move is applied relative to this
     * copy, not added up event by event.
     */
    private Point initialcorner;
    private final float touchZoom = 1.5f;
    
    private EditPage parent;
    
    /**
     * Must be set before any corner drag, resetCorners call or failed rotation, because each of
     * them calls into parent.
     */
    public void setParent(EditPage edit) {
        parent = edit;
    }

    public EditPageView(Context context) {
        this(context, null);
    }
    
    public EditPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();
        markColor = res.getColor(R.color.crop_mark_color);
        
        markColorSelected = res.getColor(R.color.crop_mark_color_selected);
        
        lineColor = res.getColor(R.color.crop_line_color);
        
        markRadius = res.getDimensionPixelSize(R.dimen.crop_mark_radius);
        
        lineWidth = res.getDimensionPixelSize(R.dimen.crop_line_width);
        
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        this.setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // setLayerType is missing on older platforms; the NoSuchMethodError is swallowed so that
        // construction still succeeds with the default layer.
        try {
            setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        } catch (java.lang.NoSuchMethodError e) {
            
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap starts unrotated. A null bitmap clears the display but leaves initialBitmap
        // and its size unchanged, so rotate and crop still work on the old image.
        angle = 0.0f;
        if(bm != null) {
            initialBitmap = bm;
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }
    
    /**
     * Stores the caller's Point objects themselves, so later drags change those same objects. A
     * short or null array stops the copy at the first failing index, and the old corners after
     * that index stay in place.
     */
    public void setCorners(Point[] cor) {
        try {
            for(int i = 0; i < 4; i++) {
                corners[i] = cor[i];
            }
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Hands out the live Point objects, so the caller sees later drags through them.
     */
    public void getCorners(Point[] cor) {
        try {
            for(int i = 0; i < 4; i++) {
                cor[i] = corners[i];
            }
        } catch(Exception e) {
            
        }
    }
    
    public float getAngle() {
        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
               // The image matrix is captured only at the first press. Later presses and releases
               // scale from this captured matrix, not from the current one.
               if(initialMatrix == null) {
                   initialMatrix = this.getImageMatrix();
               }
               if(initialMatrix != null) {
                   Matrix m =  new Matrix(initialMatrix);
                   float s = this.touchZoom;
                   initialDragX = event.getX();
                   initialDragY = event.getY();
                   // Zooms by touchZoom around the finger, so the point under it stays put while
                   // the area around it grows. The corner is then picked against this zoomed
                   // matrix.
                   m.postScale(s, s, event.getX(), event.getY());
                   this.setScaleType(ScaleType.MATRIX);
                   this.setImageMatrix(m);
                   selCorner(event.getX(), event.getY());
                   if(selCorner >= 0 && selCorner < 4) {
                       initialcorner = new Point(corners[selCorner].x, corners[selCorner].y);
                   }
                   invalidate();
                   return true;
               }
               break;
           case MotionEvent.ACTION_MOVE:
               // The drag is applied in screen space. The corner's position at press time is
               // mapped to the screen, shifted by how far the finger has moved since the press,
               // then mapped back through the inverse matrix. Example: a width of 2000 and x 5000
               // give image x 1000. At scale 0.81 with no offset that is 810 px; a 40 px drag
               // makes 850 px, which maps back to about 1049 and is stored as 5246.
               if(selCorner != -1) {
                   Matrix inverse = new Matrix();
                   if(getImageMatrix().invert(inverse)) {
                       float pt[] = new float[2];
                       pt[0] = (float)initialcorner.x * imageWidth / 10000.0f;
                       pt[1] = (float)initialcorner.y * imageHeight / 10000.0f;
                       getImageMatrix().mapPoints(pt);
                       pt[0] += event.getX() - initialDragX;
                       pt[1] += event.getY() - initialDragY;
                       inverse.mapPoints(pt);
                       // Truncated to int and not clamped, so a corner dragged past the image edge
                       // can go below 0 or above 10000.
                       corners[selCorner].x = (int)(10000.0f * pt[0] / imageWidth);
                       corners[selCorner].y = (int)(10000.0f * pt[1] / imageHeight);
                       invalidate();
                       this.parent.setResetState(EditPage.RESET_STATE.RESET);
                   }
               }
               break;
           case MotionEvent.ACTION_UP:
               // The release applies a scale of 1/touchZoom around the press point to the captured
               // matrix.
               if(initialMatrix != null) {
                   Matrix m =  new Matrix(initialMatrix);
                   float s = 1.0f / this.touchZoom;
                   m.postScale(s, s, initialDragX, initialDragY);
                   this.setScaleType(ScaleType.MATRIX);
                   this.setImageMatrix(m);
                   invalidate();
                   return true;
               }
               break;
        }
        // Other actions, and presses made before any image matrix exists, fall through to the
        // default ImageView handling.
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Matrix m = new Matrix();
        float scale;
        // Fit-inside scale; comparing cross products picks the limiting side without dividing. A
        // 1080x1920 view with a 2000x3000 image: 3,240,000 is not greater than 3,840,000, so the
        // scale is 1080/2000 = 0.54. The image is then 1620 px tall, and dy = 150 centers it.
        if(imageHeight * w > imageWidth * h) {
            scale = (float)h / imageHeight;
        } else {
            scale = (float)w / imageWidth;
        }
        m.postScale(scale, scale);
        float dx = ((float)w - scale * imageWidth) / 2;
        float dy = ((float)h - scale * imageHeight) / 2;
        m.postTranslate(dx, dy);
        this.setImageMatrix(m);
    }
    
    protected void drawCorners(Canvas canvas) {
        // Only corners[0] is checked, so all four corners are expected to be filled together.
        if(corners[0] != null) {
            float pt[] = new float[8];
            for(int i = 0; i < 4; i++) {
                pt[i * 2 + 0] = (float)corners[i].x * imageWidth / 10000.f;
                pt[i * 2 + 1] = (float)corners[i].y * imageHeight / 10000.f;
            }
            Matrix m = this.getImageMatrix();
            m.mapPoints(pt);
            for(int i = 0; i < 4; i++) {
                float sx = pt[i * 2 + 0];
                float sy = pt[i * 2 + 1];
                float dx;
                float dy;
                // The last edge joins corner 3 back to corner 0 to close the frame.
                if(i == 3) {
                    dx = pt[0];
                    dy = pt[1];
                } else {
                    dx = pt[(i + 1) * 2 + 0];
                    dy = pt[(i + 1) * 2 + 1];
                }
                canvas.drawLine(sx, sy, dx, dy, linePaint);
                markPaint.setColor(i == selCorner ? markColorSelected : markColor);
                canvas.drawCircle(sx, sy, markRadius, markPaint);
            }
        }
    }
    
    private void selCorner(float x, float y) {
        // Squared screen distances are compared, so with this starting value a press more than
        // 4096 px from every corner selects none.
        float disMin = 16777216.f; // very big number 
        int cor = -1;
        try {
            float pt[] = new float[8];
            for(int i = 0; i < 4; i++) {
                pt[i * 2 + 0] = (float)corners[i].x * imageWidth / 10000.f;
                pt[i * 2 + 1] = (float)corners[i].y * imageHeight / 10000.f;
            }
            Matrix m = this.getImageMatrix();
            m.mapPoints(pt);
            for(int i = 0; i < 4; i++) {
                float sx = pt[i * 2 + 0];
                float sy = pt[i * 2 + 1];
                float dis = (sx - x) * (sx - x) + (sy - y) * (sy - y);
                if(dis < disMin) {
                    disMin = dis;
                    cor = i;
                }
            }
            selCorner = cor;
        }
        catch(Exception e) {
            selCorner = -1;
        }
    }
    
    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        drawCorners(canvas);
    }
    
    
    public void resetCorners() {
        // Full-image rectangle in clockwise order from the top-left; the call then reports
        // CALCULATE to the parent.
        corners[0] = new Point(0, 0);
        corners[1] = new Point(10000, 0);
        corners[2] = new Point(10000, 10000);
        corners[3] = new Point(0, 10000);
        invalidate();
        this.parent.setResetState(EditPage.RESET_STATE.CALCULATE);
    }
    private void rotateCorners() {
        // Copies are needed because corners[0] is overwritten before old[0] is read for
        // corners[1].
        Point old[] =  new Point[4];
        for(int i = 0; i < 4; i++) {
            old[i] = new Point(corners[i]);
        }
        // After a clockwise quarter turn, a point (x, y) lands at (10000 - y, x). Each slot takes
        // the old corner one index back, so the order still starts at the top-left: old corner 3
        // at (0, 10000) becomes corner 0 at (0, 0).
        corners[0].x = 10000 - old[3].y;
        corners[0].y = old[3].x;
        corners[1].x = 10000 - old[0].y;
        corners[1].y = old[0].x;
        corners[2].x = 10000 - old[1].y;
        corners[2].y = old[1].x;
        corners[3].x = 10000 - old[2].y;
        corners[3].y = old[2].x;
        // Old corner i is now stored at i + 1, so the selection moves with it and wraps from 3 to
        // 0.
        if(selCorner != -1) {
            selCorner++;
            if(selCorner > 3) {
                selCorner = 0;
            }
        }
    }
    
    private void rotateCornersCCW() {
        Point old[] =  new Point[4];
        for(int i = 0; i < 4; i++) {
            old[i] = new Point(corners[i]);
        }
        // Counterclockwise, (x, y) lands at (y, 10000 - x), and each slot takes the old corner one
        // index ahead: old corner 1 at (10000, 0) becomes corner 0 at (0, 0).
        corners[0].x = old[1].y;
        corners[0].y = 10000 - old[1].x;
        corners[1].x = old[2].y;
        corners[1].y = 10000 - old[2].x;
        corners[2].x = old[3].y;
        corners[2].y = 10000 - old[3].x;
        corners[3].x = old[0].y;
        corners[3].y = 10000 - old[0].x;
        // corner i moves to index i - 1
        if(selCorner != -1) {
            selCorner--;
            if(selCorner < 0) {
                selCorner = 3;
            }
        }
    }
    
    public void rotate() {
       Matrix m = new Matrix();
       m.postRotate(90, 0, 0);
       try {
           // After the quarter turn the new bitmap's width and height are the old height and
           // width.
           Bitmap bm = Bitmap.createBitmap(initialBitmap, 0, 0, imageWidth, imageHeight, m, true);
           imageWidth = bm.getWidth();
           imageHeight = bm.getHeight();
           initialBitmap = bm;
           super.setImageBitmap(initialBitmap);
       } catch(Exception e) {
           // If the rotated bitmap cannot be made, the bitmap, matrix, corners and angle stay as
           // they were and only a message is shown.
           ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
           return;      
        } catch(OutOfMemoryError memerror) {
           ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
           return;
        }
       m.reset();
       // Refits the image to the rotated size in the same way as onSizeChanged, using the view's
       // current size.
       int w = this.getWidth();
       int h = this.getHeight();
       float scale;
       if(imageHeight * w > imageWidth * h) {
           scale = (float)h / imageHeight;
       } else {
           scale = (float)w / imageWidth;
       }
       m.postScale(scale, scale);
       float dx = ((float)w - scale * imageWidth) / 2;
       float dy = ((float)h - scale * imageHeight) / 2;
       m.postTranslate(dx, dy);
       rotateCorners();
       this.setImageMatrix(m);
       angle += 90.0f;
       if(angle >= 360.0f) {
           angle -= 360.0f;
       }
    }
    
    public void rotateccw() {
       Matrix m = new Matrix();
       // 270 degrees clockwise, which equals a quarter turn counterclockwise.
       m.postRotate(360.0f -90.0f, 0, 0);
       try {
           Bitmap bm = Bitmap.createBitmap(initialBitmap, 0, 0, imageWidth, imageHeight, m, true);
           imageWidth = bm.getWidth();
           imageHeight = bm.getHeight();
           initialBitmap = bm;
           super.setImageBitmap(initialBitmap);
       } catch(Exception e) {
           ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
           return;      
        } catch(OutOfMemoryError memerror) {
           ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
           return;
        }
       m.reset();
       int w = this.getWidth();
       int h = this.getHeight();
       float scale;
       if(imageHeight * w > imageWidth * h) {
           scale = (float)h / imageHeight;
       } else {
           scale = (float)w / imageWidth;
       }
       m.postScale(scale, scale);
       float dx = ((float)w - scale * imageWidth) / 2;
       float dy = ((float)h - scale * imageHeight) / 2;
       m.postTranslate(dx, dy);
       rotateCornersCCW();
       this.setImageMatrix(m);
       // Adding 270 and wrapping is the same as subtracting 90: 0 becomes 270, and 90 becomes 0.
       angle += 270.0f;
       if(angle >= 360.0f) {
           angle -= 360.0f;
       }
    }
    
    public Bitmap getBitmap() {
        return initialBitmap;
    }
    
    public void crop() {
        // The pixels are copied out and the bitmap is recycled before Croper runs, so the source
        // bitmap's memory is released before the output is built.
        int pixels[] = new int[imageWidth * imageHeight];
        initialBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        initialBitmap.recycle();
        initialBitmap = null;
        super.setImageBitmap(null);
        System.gc();
        System.runFinalization();
        System.gc(); //Just to be sure that deleting actually happens
        // Croper gets the corners in their 0 to 10000 units along with the pixel size of the
        // array.
        com.mivora.scanny.Croper cropper = new com.mivora.scanny.Croper(pixels, imageWidth, imageHeight, corners);
        initialBitmap = cropper.getOutputBitmap();
        // If Croper returns no bitmap, the view shows nothing and the old width and height are
        // kept for the fit below.
        if(initialBitmap != null) {
            imageWidth = initialBitmap.getWidth();
            imageHeight = initialBitmap.getHeight();
        }
        super.setImageBitmap(initialBitmap);
        int w = this.getWidth();
        int h = this.getHeight();
        float scale;
        if(imageHeight * w > imageWidth * h) {
            scale = (float)h / imageHeight;
        } else {
            scale = (float)w / imageWidth;
        }
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        float dx = ((float)w - scale * imageWidth) / 2;
        float dy = ((float)h - scale * imageHeight) / 2;
        m.postTranslate(dx, dy);
        // The cropped image is now the whole page, so the corners go back to the full rectangle,
        // which also reports CALCULATE.
        resetCorners();
        this.setImageMatrix(m);
    }
}
