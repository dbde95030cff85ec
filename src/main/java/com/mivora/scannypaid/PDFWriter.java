/*
 * Builds a PDF with one page per JPEG file, embedding each file's bytes unchanged as a DCTDecode
 * image scaled and centred to fit a fixed page size. The constructor builds the header in memory.
 * Each addJpegFile call precomputes the object text around one image and advances a running byte
 * offset. finish builds the catalog, page tree, xref table and trailer, then streams the header,
 * each node with its JPEG file, and the tail to the output file. Offsets are counted while
 * building, so the bytes written in finish must follow that same order and length, and each JPEG
 * file must keep the size it had when added.
 */
package com.mivora.scannypaid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class PDFWriter
{
    final int MAX_PDF_PREFORMAT_SIZE = 256;
    final int MAX_PDF_PSTFORMAT_SIZE = 512;
    final int MAX_PDF_PAGES = 256;
    /**
     * Passed as the object number to Jpeg2PDF_SetXREF to mean the current pdfObj.
     */
    final int INDEX_USE_PPDF = -1;
    final int PDF_DOT_PER_INCH = 72;
    /**
     * Each xref line is a 10-digit offset, space, 5-digit generation, space, type letter and CRLF:
     * 10+1+5+1+1+2 = 20 bytes.
     */
    final int XREF_ENTRY_LEN = 20;
    final int OBJNUM_EXTRA = 3;
    final int OBJNUM_PER_IMAGE = 5;


    /**
     * One queued page: the object text written before the JPEG bytes, the text after them, and the
     * file to copy, linked in add order; the preallocated arrays are replaced by the formatted
     * bytes.
     */
    class PdfNode
    {   
        PdfNode nextNode;
        byte[] preFormat;
        byte[] pstFormat;
        String fileName;
        int JpegSize;
        int JpegW;
        int JpegH;
        /**
         * Object number of this page's Page object, listed in /Kids.
         */
        int PageObj;

		public PdfNode() {
            preFormat = new byte[MAX_PDF_PREFORMAT_SIZE];
            pstFormat = new byte[MAX_PDF_PSTFORMAT_SIZE];
		}
    }
    
    final int MAX_KIDS_STRLEN = 10;
    /**
     * Five objects per image plus object 0, object 1 and the catalog: 256 pages need 256*5+3 =
     * 1283 xref slots.
     */
    final int MAX_PDF_XREF = 1283;

    final int MAX_PDF_HEADER = 64; 
    final int MAX_PDF_TAILER = 28476;

    private byte[] pdfHeader = new byte[MAX_PDF_HEADER];
    private byte[] pdfTailer = new byte[MAX_PDF_TAILER];
    private String[] pdfXREF = new String[MAX_PDF_XREF];

    private int pageW;
    private int pageH;
    /**
     * Byte position where the next object will start; every piece of output adds its length here,
     * so xref offsets are absolute.
     */
    private int currentOffSet;
    private int imgObj;
    /**
     * Next free object number; it starts at 2 because 0 is the free head and 1 is reserved for the
     * Pages tree written at the end.
     */
    private int pdfObj;

    private PdfNode firstNode;
    private PdfNode lastNode;
    private int nodeCount;
    
    private String outFileName;
    
    public PDFWriter(float width, float height, String outFile) {
    	outFileName = outFile;
    	Jpeg2PDF_BeginDocument(width, height);
    }
    
    /**
     * Decodes the whole image only to read its width, height and config, then frees it; ALPHA_8
     * counts as grayscale and everything else as RGB. Returns false if decoding throws or yields
     * null, before any offset changes.
     */
    public Boolean addJpegFile(String file) {
    	Bitmap bm;
    	try {
         	bm = BitmapFactory.decodeFile(file);
    	} catch (Exception e) {
    		return false;
    	}
    	if (bm == null) {
    		return false;
    	} else {
    		int imgW = bm.getWidth();
    		int imgH = bm.getHeight();
    		Bitmap.Config cfg = bm.getConfig();
    		bm.recycle();
    		Boolean isColor = (cfg != Bitmap.Config.ALPHA_8);
    		return Jpeg2PDF_AddJpegFile(imgW, imgH, file, isColor);
    	}
    }
    
    /**
     * Call once after all pages are added; the result reports only whether writing the file
     * succeeded.
     */
    public Boolean finish() {
		Jpeg2PDF_EndDocument(); 
    	return Jpeg2PDF_WriteFinalDocumentAndCleanup(outFileName);   	
    }
    
    private void Jpeg2PDF_SetXREF (int obj, int offSet, char Type) {
        // Free entries get generation 65535, used ones 00000.
        if( INDEX_USE_PPDF == obj )
            obj = pdfObj;
        String offSetStr;
        if( 'f' == Type )
           offSetStr = String.format(Locale.US, "%010d 65535 f\r\n", offSet);
        else
           offSetStr = String.format(Locale.US, "%010d 00000 %c\r\n", offSet, Type);
        pdfXREF[obj] = offSetStr;
    }
    
    private void Jpeg2PDF_BeginDocument (float w, float h) {
        // Inches to points: 8.5 by 11 gives 612 by 792.
        pageW = (int)(PDF_DOT_PER_INCH * w);
        pageH = (int)(PDF_DOT_PER_INCH * h);
        currentOffSet = 0;

        /*it starts with obj#0 */
        Jpeg2PDF_SetXREF(0,currentOffSet,'f');

        // The second line is a PDF comment holding non-ASCII characters; the encoded byte length,
        // not the char count, is added to the offset.
        pdfHeader = String.format("%%PDF-1.3\r\n%%%cScanny%c\r\n",0xFF,0xFF).getBytes();
        currentOffSet += pdfHeader.length;
        imgObj = 0;
        pdfObj = 2;
    }
    
    private Boolean Jpeg2PDF_AddJpegFile(int JpegW, int JpegH, String fileName, Boolean isColor) {
    	String str;
        String stFormat = "";
        
        PdfNode pNode = new PdfNode();
        // The node is created before this check but discarded on rejection, so nothing changes
        // when 256 pages are already queued.
        if( nodeCount >= MAX_PDF_PAGES )
            return false; /*sorry, too many pages */

        pNode.JpegW = JpegW;
        pNode.JpegH = JpegH;

        File f = new File(fileName);

        pNode.JpegSize = (int)f.length();
        pNode.fileName = fileName;
        pNode.nextNode = null;


        /* center image into the pdf page */
        float x=0;
        float y=0;
        // Cross-multiplied aspect test in integer math. A 612x792 page with a 1000x500 image gives
        // 792000 > 306000, so width fills the page, y = (792 - 612*500/1000)/2 = 243, and x stays
        // 0.
        if( ( pNode.JpegW * pageH ) > ( pNode.JpegH * pageW ) ) { //width is the constraint
        	y=((pageH-pageW*pNode.JpegH/pNode.JpegW)/2);
        } else {
        	x=((pageW - pageH*pNode.JpegW/pNode.JpegH)/2);
        }

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        // The image object number, needed later by the Resources object that names it /I<n>.
        int saveObj = pdfObj; // cache the current obj

        str = String.format(Locale.US, "\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\nstream\r\n",
            pdfObj, (isColor)?"DeviceRGB":"DeviceGray",pNode.JpegW, pNode.JpegH,pNode.JpegSize);
        pNode.preFormat = str.getBytes();
        currentOffSet += pNode.preFormat.length;
        // The JPEG bytes are only counted here; they are copied from the file in finish.
        currentOffSet += pNode.JpegSize; /*jpeg size */
        stFormat = str = "\r\nendstream\r\nendobj\r\n";
        currentOffSet += str.length();
        pdfObj++;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        pNode.PageObj = pdfObj;
        // Contents and Resources are referenced ahead as pdfObj+1 and pdfObj+3, matching the order
        // of the next three objects.
        str = String.format(Locale.US, "%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n",
            pdfObj, pageW, pageH, pdfObj+1, pdfObj+3);
        stFormat += str;
        currentOffSet += str.length();
        pdfObj++;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');

        // Translate to the margin, scale the unit image square to the fitted size, then draw image
        // /I<imgObj>.
        String lenStr = String.format(new Locale("en_US"), "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n",
            x, y, pageW - 2*x,pageH - 2*y,imgObj);
        // Length is an indirect reference to the following object, which holds lenStr's length.
        str = String.format(Locale.US, "%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n", pdfObj, pdfObj+1, lenStr);
        stFormat += str;
        currentOffSet += str.length();
        pdfObj++;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n'); /*length */
        str = String.format(Locale.US, "%d 0 obj\r\n%d\r\nendobj\r\n", pdfObj, lenStr.length());
        stFormat += str;
        currentOffSet += str.length();
        pdfObj++;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        // ProcSet uses ImageC or ImageB to match the colour space chosen for the image object.
        str = String.format(Locale.US, "%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",           
        	pdfObj,(isColor)?"ImageC":"ImageB", imgObj, saveObj);
        stFormat += str;
        currentOffSet += str.length();
        pdfObj++;
        imgObj++;

        pNode.pstFormat = stFormat.getBytes();
        
        nodeCount++;
        // Appends to a singly linked list so pages keep their add order.
        if( 1 == nodeCount) {
            firstNode = pNode;
        } else {
            lastNode.nextNode = pNode;
        }
        lastNode = pNode;
        return true;
    }
    
    /**
     * Writes no file and builds only the tail text. With one page, objects 2 to 6 hold it, the
     * catalog is 7, and the xref covers 0 to 7 with /Size 8. Returns the final size, or 0 if that
     * isn't larger than header plus tail.
     */
    int Jpeg2PDF_EndDocument() {
    	String str,strTail = "";
        int xrefOffSet;
        int pdfSize;
        PdfNode pNode;
        String kidsStr = "";
        int offset;
        int rootObj,sizeObj;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        str = String.format(Locale.US, "%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n", pdfObj);
        strTail += str;
        currentOffSet += str.length();

        // Object 1's offset is set here because the Pages tree is placed right after the catalog.
        Jpeg2PDF_SetXREF(1, currentOffSet, 'n');

        pNode = firstNode;
        while(null!= pNode) {
            str = String.format(Locale.US, "%d 0 R ", pNode.PageObj); 
            kidsStr += str;
            pNode = pNode.nextNode;
        }
        // remove the trailing space in the /Kids section
        offset = kidsStr.length();        
        // With no pages the string stays empty and an empty Kids array is written.
        if( (offset>1) && ( ' ' == kidsStr.charAt(offset-1)))
            kidsStr = kidsStr.substring(0,offset-1);

        str = String.format(Locale.US, "1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n", 
            kidsStr, nodeCount);
        strTail += str;
        currentOffSet += str.length();

        // startxref must point at the xref keyword, so the offset is taken before that keyword is
        // appended.
        xrefOffSet = currentOffSet;
        
        str = String.format(Locale.US, "xref\r\n0 %d\r\n",pdfObj+1);
        strTail += str;
        currentOffSet += str.length();
        
        // Includes entry 0 and the catalog at index pdfObj; every slot up to it was filled in
        // order.
        for(int i = 0; i<=pdfObj; i++) {
            str = String.format("%s", pdfXREF[i]);
            strTail += str;
            currentOffSet += str.length();
        }

        rootObj = pdfObj;
        sizeObj = pdfObj + 1;
        str = String.format(Locale.US, "trailer\r\n<</Root %d 0 R /Size %d>>\r\n", rootObj,sizeObj);
        strTail += str;
        currentOffSet += str.length();

        str = String.format(Locale.US, "startxref\r\n%d\r\n%%%%EOF\r\n",xrefOffSet);
        strTail += str;
        currentOffSet += str.length();

        pdfTailer = strTail.getBytes();
        
        int headerSize = pdfHeader.length;
        int tailerSize = pdfTailer.length;
        pdfSize = 0;
        if ((headerSize>0)&&(tailerSize>0)&&(currentOffSet>headerSize+tailerSize)) {
        	pdfSize = currentOffSet;
        }
        return pdfSize;
    }
    
    private Boolean Jpeg2PDF_WriteFinalDocumentAndCleanup(String outFile) {   	    	
    	int nBytesOut = 0;
    	int nBytes;
    	FileOutputStream fos = null;
    	FileInputStream fis = null;
    	try {
    		File fout = new File(outFile);
    		fos = new FileOutputStream(fout);
    		FileChannel chan = fos.getChannel();
    		nBytes = pdfHeader.length;
            ByteBuffer bbuf = ByteBuffer.allocateDirect(pdfHeader.length);
            // Rewinding to 0 after put lets write send the whole array.
            bbuf.put(pdfHeader);
            ((Buffer) bbuf).position(0);    
            chan.write(bbuf);
            nBytesOut += nBytes;
            PdfNode pNode = firstNode;
            while(null!= pNode) {
                bbuf = ByteBuffer.allocateDirect(pNode.preFormat.length);
                bbuf.put(pNode.preFormat);
                ((Buffer) bbuf).position(0);    
                chan.write(bbuf);
                nBytesOut += pNode.preFormat.length;

                nBytes = pNode.JpegSize;
        		File fin = new File(pNode.fileName);
                fis = new FileInputStream(fin);
                FileChannel inChan = fis.getChannel();
                // Reads until the buffer is full, relying on the file still being JpegSize bytes
                // long.
                bbuf = ByteBuffer.allocate(pNode.JpegSize);
                ((Buffer) bbuf).position(0);
                while(0<bbuf.remaining()) {
                	inChan.read(bbuf);
                }
                inChan.close();
                fis.close();  
                ((Buffer) bbuf).position(0);    
                chan.write(bbuf);
                nBytesOut += pNode.JpegSize;

                bbuf = ByteBuffer.allocateDirect(pNode.pstFormat.length);
                bbuf.put(pNode.pstFormat);
                ((Buffer) bbuf).position(0);    
                chan.write(bbuf);
                nBytesOut += pNode.pstFormat.length;

                pNode = pNode.nextNode;
            }
            int tailerSize = pdfTailer.length;
            bbuf = ByteBuffer.allocateDirect(tailerSize);
            bbuf.put(pdfTailer);
            ((Buffer) bbuf).position(0);    
            chan.write(bbuf);
            nBytesOut += pdfTailer.length;
            // Pushes the file content to storage before closing.
            chan.force(false);

            chan.close();
            fos.flush();
            fos.close();
    	} catch (Exception e) {
    		// On any failure both streams are closed quietly and false is returned; the partly
    		// written output file stays on disk.
    		try { if (fis != null) fis.close(); if (fos != null) fos.close(); } catch (Exception x) { }
    		return false;
    	}   	
    	return true;
    }
    
}
