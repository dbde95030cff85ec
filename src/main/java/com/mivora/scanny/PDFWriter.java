/*
 * Builds a PDF with one JPEG image per page, embedding each image's bytes unchanged. The
 * constructor starts the document, and each addJpegFile appends a linked-list node holding the
 * object text placed before and after that image's bytes. finish builds the page tree,
 * cross-reference table and trailer, then writes the header, every node and the tail to disk in
 * that order. Throughout, currentOffSet advances by the length of everything that will be written,
 * so each object's starting byte offset can be recorded in pdfXREF. Image files are read only at
 * finish, so they must still exist and be unchanged then.
 */
package com.mivora.scanny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class PDFWriter 
{
		final int MAX_PDF_PREFORMAT_SIZE =  256;
		final int MAX_PDF_PSTFORMAT_SIZE =  512;

		/**
		 * Upper bound on pages; adding a page fails once this many are queued.
		 */
		final int MAX_PDF_PAGES =           256;
		/**
		 * Index passed to Jpeg2PDF_SetXREF meaning the current object number pdfObj.
		 */
		final int INDEX_USE_PPDF =           -1;
		/**
		 * Points per inch; page sizes given in inches are multiplied by this.
		 */
		final int PDF_DOT_PER_INCH =          72;

		/**
		 * An xref line is ten offset digits, a space, five generation digits, a space, a type
		 * letter and CRLF: 20 characters.
		 */
		final int XREF_ENTRY_LEN =            20;

		final int OBJNUM_EXTRA =               3;
		/**
		 * Objects per page: image, page, content stream, stream length and resources.
		 */
		final int OBJNUM_PER_IMAGE =           5;

		final int MAX_KIDS_STRLEN =           10;
		/**
		 * Entries run from 0 to pdfObj; with 256 pages the catalog gets number 2 + 5*256 = 1282,
		 * so 1283 slots fit exactly.
		 */
		final int MAX_PDF_XREF = OBJNUM_PER_IMAGE*MAX_PDF_PAGES + OBJNUM_EXTRA;

		final int  MAX_PDF_HEADER                      =  64;
		final int  MAX_PDF_TAILER                      =  28476;

		
		private int pageW;
		private int pageH;
		private int nodeCount;
		/**
		 * Byte offset at which the next written item will start in the output file.
		 */
		private int currentOffSet;
		/**
		 * Counts images; names the /I resource each page draws.
		 */
		private int imgObj;
		/**
		 * Next object number to assign; 0 is the free entry and 1 is the page tree written in the
		 * tail.
		 */
		private int pdfObj;
		private String[] pdfXREF = new String[MAX_PDF_XREF];
		private byte[] pdfHeader = new byte[MAX_PDF_HEADER];
		private byte[] pdfTailer = new byte[MAX_PDF_TAILER];
		
		/**
		 * One queued page: preFormat is the image object header before the JPEG bytes, and
		 * pstFormat the text after them, which also carries the page's other four objects.
		 */
		class PdfNode
		{
			int JpegW;
			int JpegH;
			int JpegSize;
			int PageObj;
			String fileName;
			PdfNode nextNode;
			byte[] preFormat = new byte[MAX_PDF_PREFORMAT_SIZE];  
			byte[] pstFormat = new byte[MAX_PDF_PSTFORMAT_SIZE];
		}
		
		private PdfNode firstNode;
		private PdfNode lastNode;

		// output file
		private String outFileName;

		/**
		 * pdfW and pdfH are the page size in inches.
		 */
		public PDFWriter(float pdfW, float pdfH, String fileName) {
			outFileName = fileName;
			Jpeg2PDF_BeginDocument(pdfW, pdfH);
		}


		public Boolean addJpegFile(String fileName)
		{
			Boolean b = true;

			Bitmap bm;
			try {
				// The full image is decoded only to learn its width, height and config, and the
				// bitmap is recycled right after.
				bm = BitmapFactory.decodeFile(fileName);
			} catch (Exception e) {
				return false;
			}
			if (bm == null) {
				b = false;
			} else {
				int w = bm.getWidth();
				int h = bm.getHeight();
				// Only ALPHA_8 bitmaps are emitted as grayscale; every other config is emitted as
				// RGB.
				boolean isColor = (bm.getConfig() != Bitmap.Config.ALPHA_8);
				bm.recycle();
				b = Jpeg2PDF_AddJpegFile(w, h, fileName, isColor);
			}

			return b;
		}

		public Boolean finish()
		{
			Jpeg2PDF_EndDocument();
			return Jpeg2PDF_WriteFinalDocumentAndCleanup(outFileName);
		}



		private void Jpeg2PDF_SetXREF(int index, int offset, char c)
		{
			String str;

			if (INDEX_USE_PPDF == index) {
				index = pdfObj;
			}
			// Free entries get generation 65535 and used ones generation 0; both pad the offset to
			// ten digits.
			if ('f' == c) {
				str = String.format(Locale.US, "%010d 65535 f\r\n", offset);
			} else {
				str = String.format(Locale.US, "%010d 00000 %c\r\n", offset, c);
			}
			pdfXREF[index] = str;

		}

		private void Jpeg2PDF_BeginDocument(float pdfW, float pdfH)
		{
			pageW = (int)(PDF_DOT_PER_INCH * pdfW);
			pageH = (int)(PDF_DOT_PER_INCH * pdfH);

			currentOffSet = 0;
			Jpeg2PDF_SetXREF(0, currentOffSet, 'f');
			// The header's byte length becomes the offset of the first image object.
			pdfHeader = String.format("%%PDF-1.3\r\n%%%cScanny%c\r\n", 0xFF, 0xFF).getBytes();
			currentOffSet += pdfHeader.length;
			imgObj = 0;
			pdfObj = 2;
		}


		private Boolean Jpeg2PDF_AddJpegFile(int imgW, int imgH, String fileName, Boolean isColor)
		{
			String str;

			Boolean b = true;

			PdfNode pNode = new PdfNode();
			if (nodeCount >= MAX_PDF_PAGES) {
				b = false;
			} else {

				//////////////////////////////////////
				// Add page, stream, contents, pdf_xobject
				//////////////////////////////////////

				pNode.JpegW = imgW;
				pNode.JpegH = imgH;
				File f = new File(fileName);
				pNode.JpegSize = (int)f.length();
				pNode.fileName = fileName;

				pNode.nextNode = null;

				float leftMargin;
				float topMargin;
				// Fits the image inside the page, keeping its aspect ratio and centring it. For a
				// 612x792 page and a 1000x500 image, 1000*792 exceeds 500*612, so the width fills
				// and topMargin is (792 - 612*500/1000)/2 = 243. The arithmetic is integer, so
				// halves are truncated before the float store.
				if (pNode.JpegW * pageH > pNode.JpegH * pageW) {
					leftMargin = 0;
					topMargin = (pageH - ((pageW * pNode.JpegH) / pNode.JpegW)) / 2;	
				} else {
					leftMargin = (pageW - ((pageH * pNode.JpegW) / pNode.JpegH)) / 2;	
					topMargin = 0;
				}

				/////////////////////////////////////////
				//  Make JPEG Format
				/////////////////////////////////////////	
				Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
				// Kept so the resources object can refer back to this image.
				int currentImageObject = pdfObj;
				str = String.format(Locale.US, "\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\nstream\r\n", pdfObj, isColor ? "DeviceRGB" : "DeviceGray", pNode.JpegW, pNode.JpegH, pNode.JpegSize);
				pNode.preFormat = str.getBytes();
				currentOffSet += pNode.preFormat.length;
				// The JPEG bytes and closing text are not stored here but are counted now, because
				// they are written between preFormat and the next objects.
				currentOffSet += pNode.JpegSize;
				String stFormat = "\r\nendstream\r\nendobj\r\n";	
				currentOffSet += stFormat.length();
				pdfObj++;

				/////////////////////////////////////////
				//  Make PAGE Format
				/////////////////////////////////////////
				Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
				pNode.PageObj = pdfObj;
				// The page refers forward to the content at pdfObj+1 and the resources at
				// pdfObj+3; the length object takes pdfObj+2.
				str = String.format(Locale.US, "%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n", pdfObj, pageW, pageH, pdfObj+1, pdfObj+3);
				stFormat += str;
				currentOffSet += str.length();
				pdfObj++;

				/////////////////////////////////////////
				//  Make CONTENT Format
				/////////////////////////////////////////
				Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
				Locale loc = new Locale("en_US");
				// Translates by the margins, scales the unit image square to the remaining width
				// and height, then draws image I<imgObj>; the example above scales to 612 by 306.
				String lenStr = String.format(loc, "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n", leftMargin, topMargin, pageW - 2 * leftMargin, pageH - 2 * topMargin, imgObj);
				// The stream length is an indirect reference to the next object, which holds the
				// length of lenStr.
				str = String.format(Locale.US, "%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n", pdfObj, pdfObj+1, lenStr);
				stFormat += str;
				currentOffSet += str.length();
				pdfObj++;

				/////////////////////////////////////////
				//  Stream Length
				/////////////////////////////////////////
				Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
				str = String.format(Locale.US, "%d 0 obj\r\n%d\r\nendobj\r\n", pdfObj, lenStr.length());
				stFormat += str;
				currentOffSet += str.length();
				pdfObj++;

				/////////////////////////////////////////
				//  Make PDF_XOBJECT Format
				/////////////////////////////////////////
				Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
				str = String.format(Locale.US, "%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n", pdfObj, isColor ? "ImageC" : "ImageB", imgObj, currentImageObject);	
				stFormat += str;
				currentOffSet += str.length();
				pdfObj++;

				imgObj++;

				pNode.pstFormat = stFormat.getBytes();

				nodeCount++;

				// The first node starts the list, and later ones are chained after lastNode, so
				// pages are written in insertion order.
				if (1 == nodeCount) {
					firstNode = pNode;
				} else {
					lastNode.nextNode = pNode;
				}

				lastNode = pNode;
			} 

			return b;  
		}


		/**
		 * Appends the catalog, page tree, xref table and trailer to one tail string, with offsets
		 * continuing after the last page. Returns the total size, or 0 unless the header and tail
		 * are non-empty and the total exceeds their sum.
		 */
		int Jpeg2PDF_EndDocument()
		{
			int pdfSize = 0;

			String str;

			/////////////////////////////////////////
			//  Make TAILER
			/////////////////////////////////////////
			Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
			str = String.format(Locale.US, "%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n", pdfObj);
			String strTail = str;
			currentOffSet += str.length();

			/////////////////////////////////////////
			//  Make INDIRECT
			/////////////////////////////////////////
			Jpeg2PDF_SetXREF(1, currentOffSet, 'n');

			PdfNode pNode;

			// Two pages give "3 0 R 8 0 R", since each page object follows its image object; the
			// trailing space is trimmed.
			String strKids = "";
			pNode = firstNode;
			while (null != pNode) {
				str = String.format(Locale.US, "%d 0 R ",pNode.PageObj);
				strKids += str;
				pNode = pNode.nextNode;
			}
			int l = strKids.length();
			if ((strKids.length() > 1) && (strKids.charAt(l - 1) == ' ')) {
				strKids = strKids.substring(0, l - 1);
			}
			str = String.format(Locale.US, "1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n", strKids, nodeCount);
			strTail += str;
			currentOffSet += str.length();


			/////////////////////////////////////////
			//  Make XREF
			/////////////////////////////////////////
			int xrefOffSet = currentOffSet;
			// The xref lists objects 0 through pdfObj, the catalog included, so one page gives 8
			// entries.
			str = String.format(Locale.US, "xref\r\n0 %d\r\n", pdfObj+1);
			strTail += str;

			currentOffSet += str.length();
			for (int i = 0; i <= pdfObj;i++) {
				str = String.format("%s",pdfXREF[i]);
				strTail += str;
				currentOffSet += str.length();
			}

			/////////////////////////////////////////
			//  Make TRAILER
			/////////////////////////////////////////
			str = String.format(Locale.US, "trailer\r\n<</Root %d 0 R /Size %d>>\r\n", pdfObj, pdfObj+1);
			strTail += str;
			currentOffSet += str.length();
			// startxref points at the offset captured just before the xref keyword.
			str = String.format(Locale.US, "startxref\r\n%d\r\n%%%%EOF\r\n",xrefOffSet);
			strTail += str;
			currentOffSet += str.length();

			pdfTailer = strTail.getBytes();

			int headerSize = 0;
			headerSize = pdfHeader.length;
			int tailerSize = 0;
			tailerSize = pdfTailer.length;
			if ((headerSize>0)&&(tailerSize>0)&&(currentOffSet>(headerSize+tailerSize))) {
				pdfSize = currentOffSet;
			} 

			return pdfSize;
		}


		/**
		 * Writes the header, then each node's preFormat, its JPEG file copied whole and its
		 * pstFormat, then the tail; this order must match the offsets counted earlier. On any
		 * exception both streams are closed and false is returned, leaving the partly written
		 * output in place.
		 */
		private Boolean Jpeg2PDF_WriteFinalDocumentAndCleanup(String fileName)
		{

			Boolean b = true;

			long nBytes;
			long nBytesOut = 0;
			FileOutputStream fOut = null;
			FileInputStream fIn = null;

			try
			{
				File file = new File(fileName);
				fOut = new FileOutputStream(file);
				FileChannel fc = fOut.getChannel();

				nBytes = pdfHeader.length;
				ByteBuffer buffer = ByteBuffer.allocateDirect((int) nBytes);
				buffer.put(pdfHeader);
				buffer.position(0);
				fc.write(buffer);
				nBytesOut += nBytes;

				PdfNode pNode = firstNode;
				while (null != pNode) {
					nBytes = pNode.preFormat.length;
					buffer = ByteBuffer.allocateDirect((int) nBytes);
					buffer.put(pNode.preFormat);
					buffer.position(0);
					fc.write(buffer);
					nBytesOut += nBytes;

					nBytes = pNode.JpegSize;
					File fileIn = new File(pNode.fileName);
					fIn = new FileInputStream(fileIn);
					FileChannel fcIn = fIn.getChannel();

					// Reads the whole JPEG into a heap buffer sized from the file length taken
					// when the page was added.
					buffer = ByteBuffer.allocate(pNode.JpegSize);
					buffer.position(0);
					while(buffer.remaining()>0) {
						fcIn.read(buffer);
					}
					fcIn.close();
					fIn.close();
					buffer.position(0);
					fc.write(buffer);
					nBytesOut += nBytes;

					nBytes = pNode.pstFormat.length;
					buffer = ByteBuffer.allocateDirect((int) nBytes);
					buffer.put(pNode.pstFormat);
					buffer.position(0);
					fc.write(buffer);
					nBytesOut += nBytes;

					pNode = pNode.nextNode;
				}

				nBytes = pdfTailer.length;
				buffer = ByteBuffer.allocateDirect((int) nBytes);
				buffer.put(pdfTailer);
				buffer.position(0);
				fc.write(buffer);
				nBytesOut += nBytes;

				// Forces the written data to storage before closing.
				fc.force(false);
				fc.close();
				fOut.flush();
				fOut.close();
			}
			catch(Exception e)
			{
				try { if (fIn != null) fIn.close(); if (fOut != null) fOut.close(); } catch (Exception x) { }
				b = false;
				return b;
			}

			return b;
		}


}
