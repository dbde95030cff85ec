/*
 * Displays a page bitmap, lets the user drag four crop corners over it, and rotates or crops the
 * bitmap in place. Corners are kept as Points in units of 1/10000 of the current bitmap's width
 * and height, so they survive refitting. Drawing and hit-testing convert them to bitmap pixels and
 * then through the image matrix to screen coordinates. A touch-down zooms in around the finger and
 * picks the nearest corner, moves drag it, and touch-up zooms back out. setParent must be called
 * before resetCorners or a drag, since both report to the parent EditPage.
 */
package com.mivora.scannypaid;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class EditPageView  extends ImageView{
    
    /**
     * Pixel size of initialBitmap; every conversion to and from corner units uses these, so they
     * must change whenever the bitmap is replaced.
     */
    private int imageWidth,imageHeight;
    private int markColor,markColorSelected,markRadius, lineColor, lineWidth;
    /**
     * Total rotation applied since the last setImageBitmap, in degrees, kept in 0..359 by rotate
     * and rotateccw.
     */
    private float angle;
    /**
     * Magnification applied while a finger is down; ACTION_UP applies its reciprocal.
     */
    final private float touchZoom = 1.5f;
    /**
     * Finger position at ACTION_DOWN, used as the zoom pivot and as the origin of the drag offset.
     */
    private float initialDragX, initialDragY;
    /**
     * Image matrix captured at the first touch-down; it is only set while null, so later touches
     * start from this same matrix.
     */
    private Matrix initialMatrix;
    /**
     * Position of the selected corner at touch-down, in 1/10000 units; each move adds the whole
     * finger offset to this start point rather than to the current position, so rounding does not
     * build up.
     */
    private Point initialcorner;
    private Paint markPaint,linePaint;
    /**
     * Index 0..3 of the corner being dragged, or -1 when none is selected.
     */
    private int selCorner=-1;
    private Bitmap initialBitmap;
    private EditPage parent;
    
    public EditPageView(Context context) {
        this(context, null);
    }
    
    public EditPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        angle=0;
        
        Resources res = context.getResources();
        markColor=res.getColor(R.color.crop_mark_color);
        markColorSelected=res.getColor(R.color.crop_mark_color_selected);
        lineColor=res.getColor(R.color.crop_line_color);
        markRadius=res.getDimensionPixelSize(R.dimen.crop_mark_radius);
        lineWidth=res.getDimensionPixelSize(R.dimen.crop_line_width);
        
        markPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.FILL);

        linePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);

        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        try {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (NoSuchMethodError ex){
            // setLayerType is missing on older platforms
        }
        
    }
    
    public void setParent(EditPage editpage)
    {
    	this.parent = editpage;
    }
    
    @Override
    public void setImageBitmap(Bitmap bm){
        super.setImageBitmap(bm);
        // A new bitmap starts unrotated.
        angle=0;
        // For a null bitmap the previous size and initialBitmap are kept.
        if(bm!=null){
            initialBitmap=bm;
            imageWidth=bm.getWidth();
            imageHeight=bm.getHeight();
        }
    }

    /**
     * Stores the caller's Point references, not copies, so later drags mutate the caller's
     * objects. A null array or one shorter than four stops at the first failing index and leaves
     * the remaining corners unchanged.
     */
    public void setCorners(Point[] cor){
        for (int i = 0; i < 4; i++) {
            try{
                corners[i]=cor[i];
            }
            catch (Exception ex){
                break;
            }
        }
    };
    
    /**
     * Hands out references to the view's own Point objects; a null destination or one shorter than
     * four stops at the first failing index.
     */
    public void getCorners(Point[] cor){
        for (int i = 0; i < 4; i++) {
            try{
                cor[i]=corners[i];
            }
            catch (Exception ex){
                break;
            }
        }
    };

    public float getAngle(){
        return(angle);
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                 if (initialMatrix == null) {
                    initialMatrix = getImageMatrix();
                 }

                if (initialMatrix != null) {
                    // The zoom is built on a copy so initialMatrix stays the unzoomed reference.
                    Matrix m = new Matrix(initialMatrix);
                    initialDragX = event.getX();
                    initialDragY = event.getY();
                    m.postScale(touchZoom, touchZoom, event.getX(), event.getY());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(m);

                    // Hit-testing runs after the zoom, against the magnified corner positions.
                    selCorner(event.getX(), event.getY());

                    // Snapshot so moves can be measured from the starting point; with -1 nothing
                    // is dragged.
                    if (selCorner>=0 && selCorner<4)
                        initialcorner=new Point(corners[selCorner].x,corners[selCorner].y);

                    invalidate();
                    return true;

                }
                break;
            case MotionEvent.ACTION_UP:
                if (initialMatrix != null) {
                    Matrix m = new Matrix(initialMatrix);
                    // Applies 1/touchZoom about the same pivot used at touch-down; with touchZoom
                    // 1.5 this scales by about 0.667.
                    m.postScale((float)(1./touchZoom), (float)(1./touchZoom), initialDragX, initialDragY);
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(m);
                    invalidate();
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // The corner's start position is mapped to screen pixels, shifted by the finger's
                // total offset since touch-down, mapped back through the inverse matrix to bitmap
                // pixels, and stored in 1/10000 units. Example: on a 2000-pixel-wide bitmap a
                // result of 500 px gives x = 500*10000/2000 = 2500. Nothing moves if the matrix
                // cannot be inverted.
                if(selCorner!=-1){
                    Matrix m=new Matrix();
                    if (getImageMatrix().invert(m)){
                        float[] pt=new float[] {((float) initialcorner.x)*((float) imageWidth)/10000.f, ((float) initialcorner.y)*((float) imageHeight)/10000.f};
                        getImageMatrix().mapPoints(pt);
                        pt[0]+=event.getX()-initialDragX;
                        pt[1]+=event.getY()-initialDragY;
                        m.mapPoints(pt);
                        
                        corners[selCorner].x=(int)(pt[0]*10000.f/imageWidth);
                        corners[selCorner].y=(int)(pt[1]*10000.f/imageHeight);
                        invalidate();
                        // Any manual corner move switches the parent's reset state to RESET.
                        parent.setResetState(EditPage.RESET_STATE.RESET);
                    }

                }
                break;
        }
        // Events not consumed above, including moves, also go to ImageView's own handling.
        return super.onTouchEvent(event);
    }
    
    /**
     * Fits the whole bitmap inside the new view size and centres it; comparing imageHeight*w with
     * imageWidth*h avoids dividing. Example: a 1000x2000 bitmap in a 500x500 view gives 2000*500 >
     * 1000*500, so scale = 500/2000 = 0.25, drawn size 250x500, dx = 125, dy = 0.
     */
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        float scale;
    	super.onSizeChanged(w, h, oldw, oldh);
    	Matrix m=new Matrix();
        if (imageHeight*w>imageWidth*h) {
            scale = ((float) h) / imageHeight;
        } else {
            scale = ((float) w) / imageWidth;
        }
        m.postScale(scale, scale);
        float dx = (w - ((float) imageWidth) * scale) / 2.f;
        float dy = (h - ((float) imageHeight) * scale) / 2.f;
        m.postTranslate(dx,  dy);
        setImageMatrix(m);
    };

        
    /**
     * Null until setCorners or resetCorners fills it; resetCorners orders them top-left,
     * top-right, bottom-right, bottom-left.
     */
    private Point[] corners={null,null,null,null};
    
    /**
     * Draws edge i to i+1 (edge 3 closes back to 0) and a filled circle at each corner, with
     * selCorner highlighted; only corners[0] is tested, so all four must be set together.
     */
    protected void drawCorners(Canvas canvas){
        if(corners[0]!=null){
            float[] pts=new float[8];
            
            for (int i=0; i<4; i++) {
                pts[i*2]  =((float) corners[i].x)*((float) imageWidth)/10000.f;
                pts[i*2+1]=((float) corners[i].y)*((float) imageHeight)/10000.f;
            }

            // Uses the matrix the bitmap is drawn with, so the marks line up with the picture at
            // any zoom.
            Matrix m=getImageMatrix();
            
            m.mapPoints(pts);
            
            float x1,y1,x2,y2;

            for (int i=0; i<4; i++) {
                x1=pts[i*2]; y1=pts[i*2+1];
                if (i==3){
                    x2=pts[0]; y2=pts[1];
                }
                else{
                    x2=pts[(i+1)*2]; y2=pts[(i+1)*2+1];
                }
                canvas.drawLine(x1, y1, x2, y2, linePaint);
                if (i==selCorner) markPaint.setColor(markColorSelected);
                else markPaint.setColor(markColor);
                canvas.drawCircle(x1, y1, (float)markRadius, markPaint);
            }
            
        }
    };
    
    /**
     * Picks the corner whose screen position is closest to (x, y) by squared distance. The
     * starting bound 256^3 = 16777216 means a corner farther than about 4096 px is not selected,
     * leaving -1. A null corner throws inside the try and also yields -1.
     */
    private void selCorner(float x, float y){
        float xCor, yCor, disMin=((float) 256*256*256), dis;
        int cor=-1;
        
        try{
            float[] pts=new float[8];

            for (int i=0; i<4; i++) {
                pts[i*2]  =((float) corners[i].x)*((float) imageWidth)/10000.f;
                pts[i*2+1]=((float) corners[i].y)*((float) imageHeight)/10000.f;
            }
            
            Matrix m=getImageMatrix();
            
            m.mapPoints(pts);

            for (int i=0; i<4; i++){
                xCor=pts[i*2]; yCor=pts[i*2+1];
                dis=(xCor-x)*(xCor-x)+(yCor-y)*(yCor-y);
                if (dis<disMin){
                    disMin=dis;
                    cor=i;
                }
            }
            selCorner=cor;
        }
        catch (Exception ex){
            selCorner=-1;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmap first, marks on top.
        super.onDraw(canvas);
        drawCorners(canvas);
    }
    
    /**
     * Resets the crop to the full bitmap, 0..10000 on both axes, and reports CALCULATE to the
     * parent; parent must already be set.
     */
    public void resetCorners()  {
        corners[0]=new Point(0, 0);
        corners[1]=new Point(10000, 0);
        corners[2]=new Point(10000, 10000);
        corners[3]=new Point(0, 10000);
        invalidate();
        parent.setResetState(EditPage.RESET_STATE.CALCULATE);
    }

    /**
     * Remaps corners for a 90° clockwise turn: a point (x, y) becomes (10000 - y, x), and each
     * slot takes the previous slot's point so slot 0 stays the top-left. Example: the old top-left
     * (0,0) becomes slot 1 at (10000, 0), the new top-right. The selection index advances with its
     * corner, wrapping 3 to 0.
     */
    private void rotateCorners(){
        Point[] old=new Point[4];
        int i;
        for (i = 0; i < 4; i++) {
            // Copies are needed because corners is overwritten in place while old values are still
            // read.
            old[i]=new Point(corners[i]);
        }
        corners[0].x=10000-old[3].y; corners[0].y=old[3].x;
        corners[1].x=10000-old[0].y; corners[1].y=old[0].x;
        corners[2].x=10000-old[1].y; corners[2].y=old[1].x;
        corners[3].x=10000-old[2].y; corners[3].y=old[2].x;
        if(selCorner!=-1){
            if (++selCorner>3) selCorner=0;
        }
    }
    
    /**
     * Inverse of rotateCorners: (x, y) becomes (y, 10000 - x), each slot takes the next slot's
     * point, and the selection index steps back, wrapping 0 to 3.
     */
    private void rotateCornersCCW(){
        Point[] old=new Point[4];
        int i;
        for (i = 0; i < 4; i++) {
            old[i]=new Point(corners[i]);
        }
        corners[0].x=old[1].y; corners[0].y=10000-old[1].x;
        corners[1].x=old[2].y; corners[1].y=10000-old[2].x;
        corners[2].x=old[3].y; corners[2].y=10000-old[3].x;
        corners[3].x=old[0].y; corners[3].y=10000-old[0].x;
        if(selCorner!=-1){
            if (--selCorner<0) selCorner=3;
        }
    }

    
    /**
     * Bitmap.createBitmap with a 90° rotation matrix returns a new bitmap with width and height
     * swapped. On any exception or OutOfMemoryError a message is shown and the method returns
     * before corners, matrix or angle change, so they stay consistent with the old bitmap.
     */
    public void rotate(){
        Matrix m=new Matrix();
        m.postRotate(90, 0, 0);
        
        try{
            Bitmap bm = Bitmap.createBitmap(initialBitmap, 0, 0, imageWidth, imageHeight, m, true);
    
            imageWidth=bm.getWidth();
            imageHeight=bm.getHeight();
            initialBitmap=bm;
            
            super.setImageBitmap(bm);
        }
        catch (Exception ex){
        	ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
            return;
        }
        catch (OutOfMemoryError err)
        {
        	ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
            return;         
        }
        
        // m is reused for the fit-and-centre matrix, computed as in onSizeChanged but with the new
        // dimensions.
        m.reset();
        
        int w=getWidth();
        int h=getHeight();
        
        float scale;
        if (imageHeight*w>imageWidth*h) {
            scale = ((float) h) / imageHeight;
        } else {
            scale = ((float) w) / imageWidth;
        }
        m.postScale(scale, scale);
        float dx = (w - ((float) imageWidth) * scale) / 2.f;
        float dy = (h - ((float) imageHeight) * scale) / 2.f;
        m.postTranslate(dx,  dy);
        
        rotateCorners();
        
        setImageMatrix(m);
        
        // Wraps to 0..359: 270 + 90 = 360 becomes 0.
        angle+=90;
        if (angle>=360) angle-=360;
    };
    
    /**
     * Same steps as rotate with a 270° clockwise turn, which is a quarter turn counter-clockwise,
     * and the matching corner remap.
     */
    public void rotateccw(){
        Matrix m=new Matrix();
        m.postRotate(270, 0, 0);

        try{
            Bitmap bm = Bitmap.createBitmap(initialBitmap, 0, 0, imageWidth, imageHeight, m, true);
            imageWidth=bm.getWidth();
            imageHeight=bm.getHeight();
            initialBitmap=bm;
            super.setImageBitmap(bm);
        }
        catch (Exception ex){
        	ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
            return;
        }
        catch (OutOfMemoryError err)
        {
        	ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_LONG, true);
            return;         
        }

        m.reset();
        
        int w=getWidth();
        int h=getHeight();
        
        float scale;
        if (imageHeight*w>imageWidth*h) {
            scale = ((float) h) / imageHeight;
        } else {
            scale = ((float) w) / imageWidth;
        }
        m.postScale(scale, scale);
        float dx = (w - ((float) imageWidth) * scale) / 2.f;
        float dy = (h - ((float) imageHeight) * scale) / 2.f;
        m.postTranslate(dx,  dy);

        rotateCornersCCW();
        
        setImageMatrix(m);
        
        // Example: 90 + 270 = 360 wraps to 0.
        angle+=270;
        if (angle>=360) angle-=360;
    };

    public Bitmap getBitmap(){
        return(initialBitmap);
    };
    
    /**
     * Extracts the ARGB pixels, releases the old bitmap, builds the cropped bitmap from the four
     * corners with Croper, then refits the matrix and resets the corners to the new full frame.
     */
    public void crop(){
        int[] pixels = new int[imageWidth*imageHeight];
        
        initialBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // The bitmap is recycled and detached from the view before Croper runs, so only the pixel
        // array holds the image during the crop.
        initialBitmap.recycle();
        initialBitmap=null;
        super.setImageBitmap(null);
        System.gc();
        System.runFinalization();
        System.gc();

        Croper croper=new Croper(pixels, imageWidth, imageHeight, corners);
        initialBitmap=croper.getOutputBitmap();
        // If Croper returns null the old width and height are kept and the view is left with no
        // bitmap.
        if (initialBitmap!=null) {
            imageWidth=initialBitmap.getWidth();
            imageHeight=initialBitmap.getHeight();
        }
        
        super.setImageBitmap(initialBitmap);

        int w=getWidth();
        int h=getHeight();
        
        float scale;
        if (imageHeight*w>imageWidth*h) {
            scale = ((float) h) / imageHeight;
        } else {
            scale = ((float) w) / imageWidth;
        }

        Matrix m=new Matrix();
        m.postScale(scale, scale);
        float dx = (w - ((float) imageWidth) * scale) / 2.f;
        float dy = (h - ((float) imageHeight) * scale) / 2.f;
        m.postTranslate(dx,  dy);
    
        // After a crop the corners cover the whole new bitmap.
        resetCorners();

        setImageMatrix(m);
    }

}
