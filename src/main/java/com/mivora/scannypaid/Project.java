/*
 * Keeps a scanned document as an ordered list of pages plus a header, and reads and writes it as
 * one binary file. The file holds a big-endian header (version, creation time, UTF-16 name, page
 * count and an optional list of page indices marked for processing), followed by one record per
 * page that Page writes and reads itself. Loading reads the header with readHeader and then that
 * many Page records from the same channel, so the page records must come right after the header.
 * Edits to the page list shift pagesToProcess so its stored indices keep naming the same pages,
 * and most edits end by rewriting the whole file through saveProject. Static helpers read only the
 * header or the first page record for listing, thumbnails, size and deletion.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class Project {
	private long dateOfCreation;
	private String projectName, projectFileName;
	private ArrayList<Page> pages;
	private int curPage;
	
	/**
	 * Format version written by saveProject; readHeader reads the pagesToProcess section only when
	 * the stored version is above 1.
	 */
	private final int version = 2;
	/**
	 * Page count as stored in the header; it can differ from pages.size() when the page records
	 * end early or when the list is edited before the next save.
	 */
	private int numPages;

	/**
	 * Saved and loaded together with processAs, and only while at least one page is marked.
	 */
	boolean processAutoCrop;
	int processAs;
	/**
	 * Zero-based indices into pages of the pages marked for processing; null and empty both mean
	 * none, and saveProject writes a count of zero for either.
	 */
	private ArrayList<Integer> pagesToProcess;

	/**
	 * An empty file name makes a new project at a fresh path, with the name taken from the file's
	 * base name minus its last four characters (for example "abcd.xyz" gives "abcd"); any other
	 * name loads that file.
	 */
	public Project(String projectFileName) {
		// pages is still null here, so this call does nothing during construction.
		free();
		
    	pages = new ArrayList<Page>();

    	if (projectFileName.equals(""))
    	{
    		this.projectFileName = Scanny.NewProjectName();
    		File f = new File(this.projectFileName);
    		String baseName = f.getName();
    		projectName = baseName.substring(0, baseName.length()-4);
    		
    		dateOfCreation = new Date().getTime();
    	}
    	else
    	{
    		loadProject(projectFileName);
    	}
	}

	/**
	 * Frees each page's bitmaps and empties the list from the end, then drops the marks and asks
	 * the runtime for a collection; a project without a page list is left alone.
	 */
	public void free() {
		if (pages!=null)
		{
    		int i;
			for (i=pages.size()-1; i>=0; i--)
	    	{
	    		Page p = pages.get(i);
	    		p.freeBitmaps();
	    		pages.set(i, null);
	    		pages.remove(i);
	    	}
	    	pagesToProcess = null;
	    	System.gc();
	    	System.runFinalization();
	    	System.gc();
		}
	}
	/**
	 * Fills the header fields from the channel's current position and leaves the channel at the
	 * first page record; errors are swallowed, so callers get whatever fields were read before the
	 * failure.
	 */
	private void readHeader(FileChannel fc) {
		int i;
		try
		{
			{	// version
				ByteBuffer lBuffer = ByteBuffer.allocate(4);	
				// Every read stops at the end of the file: an empty file leaves every field
				// untouched, a shorter one keeps those read so far.
				do
				{
					if (lBuffer.remaining() <= 0 )
						break;
					if(fc.read(lBuffer) == -1)
						return;
				} while(true);
				lBuffer.position(0);
				int fileversion = lBuffer.getInt();
				// A first int below 1 is taken as a layout without version and time: it is the
				// name length itself, and the creation time becomes now.
				int nameLength = fileversion;
				if (fileversion >= 1)
				{
					ByteBuffer llBuffer = ByteBuffer.allocate(8);	// time
					while (llBuffer.remaining() > 0) if (fc.read(llBuffer) == -1) return;
					llBuffer.position(0);
					dateOfCreation = llBuffer.getLong();
				
				    
					lBuffer.position(0);
					while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
					lBuffer.position(0);
					nameLength = lBuffer.getInt();
				}
				else
				{
					dateOfCreation = new Date().getTime();
				}
	    		// project name
	    		ByteBuffer stringBuffer = ByteBuffer.allocate((nameLength)*2);
				while (stringBuffer.remaining() > 0) if (fc.read(stringBuffer) == -1) return;
				// Names are stored as two-byte chars in ByteBuffer's default big-endian order, so
				// a length of 5 reads 10 bytes.
				stringBuffer.position(0);

				char[] nameChars = new char[nameLength];
		    	for (i=0;i<nameLength;i++)
		    	{
		    		nameChars[i] = stringBuffer.getChar(); 
		    	}
		    	projectName = new String(nameChars);
		    	
				lBuffer.position(0);
				while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
				lBuffer.position(0);
				numPages = lBuffer.getInt();
				
				// In version 1 files the header ends after the page count.
				if (fileversion > 1)
				{
					// pages to process
					lBuffer.position(0);
					while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
					lBuffer.position(0);
					int numPagesToProcess = lBuffer.getInt();
					
					// Zero marks means the flag and processAs were not written, so they keep their
					// current values.
					if (numPagesToProcess == 0)
						return;

					// auto crop flag
					lBuffer.position(0);
					while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
					lBuffer.position(0);
					if (lBuffer.getInt() != 0)
						processAutoCrop = true;
					else
						processAutoCrop = false;

					// process as
					lBuffer.position(0);
					while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
					lBuffer.position(0);
					processAs = lBuffer.getInt();
		
					pagesToProcess = new ArrayList<Integer>();
					for (i=0; i<numPagesToProcess; i++)
					{
						lBuffer.position(0);
						while (lBuffer.remaining() > 0) if (fc.read(lBuffer) == -1) return;
						lBuffer.position(0);
						pagesToProcess.add(lBuffer.getInt());
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Marks the page by its current index; pages not in the list are ignored, and an index already
	 * marked is not added twice.
	 */
	void addPageToProcess(Page p)
	{
		if (pagesToProcess == null)
			pagesToProcess = new ArrayList<Integer>();
		
		int pIndex = pages.indexOf(p);
		if (pIndex != -1)
		{
			int alreadythere = pagesToProcess.indexOf(pIndex);
			if (alreadythere == -1)
				pagesToProcess.add(pIndex);
		}
	}
	/** Moves the stored positions from "from" on by "by", as pages are inserted or removed there. */
	private void shiftPagesToProcess(int from, int by)
	{
		// Example: with marks [1, 4], inserting at 2 (from 2, by 1) gives [1, 5].
		if (pagesToProcess != null)
			for (int k = 0; k < pagesToProcess.size(); k++)
				if (pagesToProcess.get(k) >= from)
					pagesToProcess.set(k, pagesToProcess.get(k) + by);
	}
	/**
	 * Unmarks the page's index; it must run before the page leaves the list, because the index is
	 * looked up there.
	 */
	void removePageToProcess(Page p)
	{
		if (pagesToProcess == null)
			return;
		
		int pIndex = pages.indexOf(p);
		if (pIndex != -1)
		{
			int alreadythere = pagesToProcess.indexOf(pIndex);
			if (alreadythere != -1)
				pagesToProcess.remove(alreadythere);
		}
	}
	
	/**
	 * Reads the header, then up to numPages page records from the same channel; any exception
	 * keeps the pages read so far.
	 */
	private void loadProject(String projectFileName) {
		this.projectFileName = projectFileName;
		try
		{
			File file = new File(this.projectFileName);
			FileInputStream fIn = new FileInputStream(file);
			FileChannel fc = fIn.getChannel();
			
			readHeader(fc);

	    	int i;
	    	for (i=0; i<numPages; i++)
	    	{
	    		// A record cut short ends the pages; it comes back without a page name.
	    		Page p = new Page(fc);
	    		if (p.getPageFileName() == null)
	    			break;
	        	pages.add(p);
	    	}

	    	fc.close();
			fIn.close();
		}
		catch (Exception ex)
		{
		}	
	}

	/**
	 * Rewrites the whole file from the start: the fixed header, then the process section only when
	 * pages are marked, then each page's record in list order; failures are ignored without
	 * notice.
	 */
	public void saveProject()
	{
		try
		{
			File file = new File(this.projectFileName);
			FileOutputStream fOut = new FileOutputStream(file);
			FileChannel fc = fOut.getChannel();
			int i;

			// write version then title length
			ByteBuffer buffer =	ByteBuffer.allocateDirect((4)*4 + projectName.length()*2 + 8);
			// The buffer holds four ints, the creation time and two bytes per name char, so a
			// three-char name needs 16 + 8 + 6 = 30 bytes.
			buffer.putInt(version);	
			buffer.putLong(dateOfCreation);
			
			// project name length
			int bLength = projectName.length();
			buffer.putInt(bLength);
			
			// project name
			char[] b = new char[bLength];
			projectName.getChars(0, bLength, b, 0);
			for (i=0;i<bLength;i++)
			{
				buffer.putChar(b[i]);
			}
			
			// num pages
			buffer.putInt(pages.size());

			int numPagesToProcess = 0;
			if (pagesToProcess != null)
				numPagesToProcess = pagesToProcess.size();
			buffer.putInt(numPagesToProcess);	// pages to process

			// Rewinds before writing, because the puts left the position at the end of the data.
			buffer.position(0);
			fc.write(buffer);
			
			if (numPagesToProcess > 0)
			{
				// Room for the flag, processAs and one int per marked index.
				buffer =	ByteBuffer.allocateDirect((numPagesToProcess+2)*4);
				if (processAutoCrop)
					buffer.putInt(1);
				else
					buffer.putInt(0);
				buffer.putInt(processAs);
				for (i = 0; i < numPagesToProcess; i++)
				{
					buffer.putInt(pagesToProcess.get(i));	// pages to process
				}
				buffer.position(0);
				fc.write(buffer);
			}			

			for (i=0; i<pages.size(); i++)
			{
				pages.get(i).save(fc);
			}
	    	
			// Forces the file content to storage before closing.
			fc.force(false);
			fc.close();
			fOut.flush();
			fOut.close();
		}
		catch (Exception ex)
		{
		}		
	}
	/**
	 * Appends the page, makes it current and saves; appending needs no index shift.
	 */
	public void addPage(String file, Boolean nocopyphoto) {
		pages.add(new Page(file, nocopyphoto));
		curPage = pages.size()-1;
		saveProject();
	}

	/**
	 * Returns null when no page is current, such as -1 after the last page is deleted.
	 */
	public Page getCurPage()
	{
		if (curPage < 0 || curPage >= pages.size())
			return null;
		
		return pages.get(curPage);
	}

	/**
	 * Only set once a header has been read; for projects from getProject, whose page list stays
	 * empty, this is the only page count.
	 */
	public int getNumPagesFromHeader() 
	{
		return numPages;
	}
	public int getNumPages() 
	{
		return pages.size();
	}
	public Page getPage(int i) 
	{
		return pages.get(i);
	}
	public Page removePage(int i)
	{
		return deletePage(i);
	}
	/**
	 * Inserts without saving; marks at or after i move up one so they still name the same pages.
	 */
	public void addPage(int i, Page p)
	{
		pages.add(i, p);
		shiftPagesToProcess(i, 1);
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String name) {
		projectName = name;
		saveProject();
	}
	/**
	 * Reads only the header and gives the name, the stored page count and the localized word for
	 * pages.
	 */
	static public String getProjectName(final Context context, String fileName) {
		Project project = getProject(context, fileName); 

		return String.format("%s, %d %s", project.getProjectName(), project.getNumPagesFromHeader(), context.getString(R.string.pages));
	}
	
	/**
	 * The blank constructor picks a new path and name, which readHeader then overwrites from the
	 * given file; no page records are read.
	 */
	static public Project getProject(final Context context, String fileName) {
		Project pr = new Project("");
		File file = new File(fileName);
		try
		{
			FileInputStream fIn = new FileInputStream(file);
			FileChannel fc = fIn.getChannel();

			pr.readHeader(fc);
			fIn.close();
		}
		catch (Exception ex)
		{
		}
		
		return pr;
	}
	public void setCurPage(int i) {
		curPage = i;
	}
	
	public CharSequence getTitle()
	{
		return projectName;
	}
	
	/**
	 * Loads every page record so that each page's files are removed before the project file
	 * itself.
	 */
	public static void delete(String fileName) {
		Project project = new Project(fileName);
		for (int i=0; i < project.pages.size(); i++)
		{
			project.pages.get(i).deleteFiles();
		}

		File file = new File(fileName);
		file.delete();
	}

	/**
	 * Walks from the end so that a removal doesn't move entries still to be checked; each removed
	 * page is unmarked, and later marks shift down one.
	 */
	public void deletePages(Boolean[] toDel) {
		for (int i=pages.size()-1; i >= 0; i--)
		{
			// toDel must be at least as long as the page list.
			if (toDel[i]==true)
			{
				pages.get(i).deleteFiles();
				removePageToProcess(pages.get(i));
				pages.remove(i);
				shiftPagesToProcess(i + 1, -1);
			}
		}
		saveProject();
	}

	public String getFileName() {
		return projectFileName;
	}

	/**
	 * Adds each page's image file to the PDF as a JPEG, in page order, using the paper size from
	 * the preferences.
	 */
	public void saveScanAsPDF(Context context, String toFilePath) 
	{	
		float[] papersize = new float[2];
    	Prefs.getPaperSize(context, papersize);

		PDFWriter pdf = new PDFWriter(papersize[0], papersize[1], toFilePath);
		int i, l = pages.size();
		
		for (i = 0; i < l ; i++)
		{
			Page p = pages.get(i);
			pdf.addJpegFile(p.getPageFileName());
		}
		pdf.finish();
	}

	public int getCurPageIndex() {
		return curPage;
	}

	/**
	 * Steps back, wrapping from the first page to the last.
	 */
	public void prevPage() {
		curPage--;
		if (curPage < 0)
		{
			curPage = pages.size()-1;
		}
	}

	/**
	 * Steps forward, wrapping from the last page to the first.
	 */
	public void nextPage() {
		curPage++;
		if (curPage >= pages.size())
		{
			curPage = 0;
		}
	}

	/**
	 * Removes the current page. curPage keeps its index, so the next page becomes current; it
	 * wraps to 0 past the end and is -1 once no pages remain. Example: with three pages and
	 * curPage 2, curPage becomes 0.
	 */
	public void deletePage()
	{
		Page p = pages.get(curPage);
		removePageToProcess(p);
		pages.remove(curPage);
		shiftPagesToProcess(curPage + 1, -1);
		if (pages.size() == 0)
			curPage = -1;
		
		if (curPage >= pages.size())
			curPage = 0;
		saveProject();
	}

	/**
	 * Removes and returns the page at pageidx. curPage becomes -1 when the list is left empty;
	 * otherwise it is reset to 0 only when it pointed at that index and is now out of range.
	 */
	public Page deletePage(int pageidx) 
	{
		Page p = pages.get(pageidx);
		removePageToProcess(p);
		Page removed = pages.remove(pageidx);
		shiftPagesToProcess(pageidx + 1, -1);
		if (pages.size() == 0)
			curPage = -1;
		if (curPage == pageidx && curPage >= pages.size())
		{
			curPage = 0;
		}
		saveProject();
		return removed;
	}

	/**
	 * Formats the stored millisecond creation time in the device locale's style.
	 */
	public String getProjectCreated() 
	{
		java.sql.Date date = new java.sql.Date(dateOfCreation);
		return date.toLocaleString();
	}

	/**
	 * readHeader leaves the channel at the first page record, so one Page read there gives the
	 * first page; the result is null when the file can't be opened or the header stores no pages.
	 */
	public static String getFirstPageFileName(String docName) {
		String result = null;
		File file = new File(docName);
		FileInputStream fIn;
		try {
			fIn = new FileInputStream(file);
		} catch (Exception e) {
			return result;
		}
		
		try
		{
			FileChannel fc = fIn.getChannel();
	
			Project pr = new Project("");
			pr.readHeader(fc);
			if (pr.numPages != 0)
			{
				Page p = new Page(fc);
				result = p.getPageFileName();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try { fIn.close(); } catch (Exception ex) {}
		}

		return result;
	}
	
	/**
	 * Follows the same reading path as getFirstPageFileName and returns the first page's
	 * thumbnail.
	 */
	public static Bitmap getFirstPageThumbnail(String docName) {
		Bitmap result = null;
		File file = new File(docName);
		FileInputStream fIn;
		try {
			fIn = new FileInputStream(file);
		} catch (Exception e) {
			return result;
		}
		
		try
		{
			FileChannel fc = fIn.getChannel();
	
			Project pr = new Project("");
			pr.readHeader(fc);
			if (pr.numPages != 0)
			{
				Page p = new Page(fc);
				result = p.getPageThumbnail();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try { fIn.close(); } catch (Exception ex) {}
		}

		return result;
	}


	/**
	 * Appends every page of the other project file, without saving and without marking them.
	 */
	public void addProject(String filename) {
		Project doc = new Project(filename);
		for(int i = 0; i < doc.pages.size(); i++)
			this.pages.add(doc.pages.get(i));
	}

	public void addPage(Page page) {
		this.pages.add(page);
	}
	
	/**
	 * Sums the sizes that Page reports for every page of the loaded project; any exception gives
	 * 0.
	 */
	static long calculateSize(String filename)
	{
		long result = 0;
		try
		{
			Project doc = new Project(filename);
			int l = doc.pages.size();
			for(int i = 0; i < l; i++)
			{
				Page p = doc.pages.get(i);
				long pagesize = p.getSize();
				result += pagesize;
			}
		}
        catch (Exception e)
        {
        	result = 0;
        }
		return result;
	}
	
	static String getSizeString(String filename)
	{
		long filesize = calculateSize(filename);
		float fsize = filesize;
		fsize = fsize/1024;
		fsize = fsize/1024;

		String sizestr;
    	// Uses MB from one mebibyte up and KB below that, adding 0.009 before rounding to two
    	// places: 512 bytes gives 0.5 + 0.009, shown as 0.51KB.
    	if (fsize >= 1)
    		sizestr = String.format("%.2fMB", fsize+0.009);
    	else
    	{
			fsize = filesize;
			fsize = fsize/1024;
			sizestr = String.format("%.2fKB", fsize+0.009);
    	}
    	return sizestr;
	}


	/**
	 * Adds the marked pages to the given list in marking order, skipping indices past the end of
	 * the page list.
	 */
	public void getPagesToProcess(ArrayList<Page> incAutoCrop) {
		// pages to process
		if (pagesToProcess != null)
		{
			int l = pagesToProcess.size();
			for(int i = 0; i < l; i++)
			{
				int pnum = pagesToProcess.get(i);
				if (pnum < pages.size())
					incAutoCrop.add(pages.get(pnum));
			}
		}
	}

	/**
	 * Clears all marks, so the next save writes a count of zero.
	 */
	public void removeAllPageToProcess() {
		pagesToProcess = null;
	}
	
}
