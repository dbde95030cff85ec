/*
 * Keeps a scanned-document project in memory and reads and writes it as one binary file. The file
 * holds a header (format version, creation time, name, page count, then an optional list of queued
 * page positions with two processing settings) followed by one record per page, which Page reads
 * and writes itself from the same channel. The constructor either starts a new project or loads
 * one through readHeader and then the page records. Every change that removes pages or adds one by
 * file name calls saveProject. The queued positions are list indices, so every insert or removal
 * must shift them to match.
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class Project {
	/**
	 * Format version written first by saveProject; readHeader accepts files with older values.
	 */
	private final int version = 2;
	private String projectName;
	private String projectFileName;
	private long dateOfCreation;
	private ArrayList<Page> pages;
	private int curPage;
	private int numPages;
	/**
	 * Positions in pages of pages queued for processing, not Page references; null means none are
	 * queued.
	 */
	private ArrayList<Integer> pagesToProcess;
	boolean processAutoCrop;
	int	processAs;
	
	/**
	 * An empty fileName starts a new project under a generated file name; any other value loads
	 * that file.
	 */
	public Project(String fileName){
		free();
		pages = new ArrayList<Page>();
		if(fileName.equals(""))
		{
			projectFileName = Scanny.NewProjectName();
			File f = new File(projectFileName);
			String baseName = f.getName();
			// The last four characters of the file's base name are cut off to form the display
			// name.
			projectName = baseName.substring(0, baseName.length() - 4);

			this.dateOfCreation = new Date().getTime();
		}else
		{
			loadProject(fileName);
		}
	}
	/**
	 * Pages are removed from the end so the indices still to visit stay valid; on first use from
	 * the constructor pages is still null and nothing happens.
	 */
	public void free() {
		if(pages != null)
		{
		int count = pages.size();
		for(int i=count-1;i>=0;i--)
		{
			 Page page = pages.get(i);
			 page.freeBitmaps();
			page = null;
			pages.set(i, page);
			pages.remove(i);
		}
		pagesToProcess = null;
		System.gc();
		System.runFinalization();
		System.gc();
		}
	}
	/**
	 * Reads the header fields in file order, each fixed-size value filled by looping until the
	 * buffer is full; a hit end of file returns early and keeps whatever fields were read so far.
	 */
	private void readHeader(FileChannel fc) {
		
		try {

			ByteBuffer lBuffer = ByteBuffer.allocate(4);
			for(;lBuffer.remaining() > 0;) 
				if(fc.read(lBuffer) == -1)
					return;
			((Buffer) lBuffer).position(0);
			int len = lBuffer.getInt();
			// The first int is the version; a value below 1 is taken as the name length itself, so
			// no creation time is stored and the current time is used.
			int fileversion = len;
			if(fileversion >= 1)
			{
				ByteBuffer llBuffer = ByteBuffer.allocate(8);
				for(;llBuffer.remaining() > 0;)
					if(fc.read(llBuffer) == -1)
						return;
				((Buffer) llBuffer).position(0);
				dateOfCreation = llBuffer.getLong();
				((Buffer) lBuffer).position(0);
				for(;lBuffer.remaining() > 0;)
					if(fc.read(lBuffer) == -1)
						return;
				((Buffer) lBuffer).position(0);
				len = lBuffer.getInt();
			}
			else
			{
				this.dateOfCreation = new Date().getTime();
			}
			// Names are stored as two-byte chars, so a length of 5 takes 10 bytes.
			ByteBuffer strBuffer = ByteBuffer.allocate(len*2);
			for(;strBuffer.remaining() > 0;) 
				if(fc.read(strBuffer) == -1)
					return;
			((Buffer) strBuffer).position(0);
			char[] nameChars = new char[len];
			for(int i = 0;i < len;i++){
				nameChars[i] = strBuffer.getChar();
			}
			projectName = new String(nameChars);
			((Buffer) lBuffer).position(0);
			for(;lBuffer.remaining() > 0;)
				if(fc.read(lBuffer) == -1)
					return;
			((Buffer) lBuffer).position(0);
			numPages = lBuffer.getInt();
			// Only versions above 1 carry the processing block; when its count is zero the
			// settings and the index list are absent.
			if(fileversion > 1)
			{
				((Buffer) lBuffer).position(0);
				for(;lBuffer.remaining() > 0;)
					if(fc.read(lBuffer) == -1)
						return;
				((Buffer) lBuffer).position(0);
				int numPagesToProcess = lBuffer.getInt();
				
				if(numPagesToProcess != 0)
				{
					((Buffer) lBuffer).position(0);
					for(;lBuffer.remaining() > 0;)
						if(fc.read(lBuffer) == -1)
							return;
					((Buffer) lBuffer).position(0);
					if(lBuffer.getInt() != 0)
						processAutoCrop = true;
					else
						processAutoCrop = false;
					((Buffer) lBuffer).position(0);
					for(;lBuffer.remaining() > 0;)
						if(fc.read(lBuffer) == -1)
							return;
					((Buffer) lBuffer).position(0);
					processAs = lBuffer.getInt();

					
					pagesToProcess = new ArrayList<Integer>();
					for(int i=0;i<numPagesToProcess;i++)
					{
						((Buffer) lBuffer).position(0);
						for(;lBuffer.remaining() > 0;)
							if(fc.read(lBuffer) == -1)
								return;
						((Buffer) lBuffer).position(0);
						pagesToProcess.add(Integer.valueOf(lBuffer.getInt()));
					}
					
				}
			}
		} catch (Exception e) {
			
			return;
		}
	}

	/**
	 * Queues the page's current index once; a page not in the list is ignored.
	 */
	void addPageToProcess(Page p)
	{
		if(pagesToProcess == null)
			pagesToProcess = new ArrayList<Integer>();
		int pageIndex = pages.indexOf(p);
		if(pageIndex != -1)
			if(pagesToProcess.indexOf(pageIndex) == -1)
				pagesToProcess.add(pageIndex);
	}
	
	/**
	 * Must run before the page leaves pages, since the index is found with indexOf.
	 */
	void removePageToProcess(Page p) {
		if(pagesToProcess != null)
		{
			int pageIndex = pages.indexOf(p);
			if(pageIndex != -1)
			{
				int i = pagesToProcess.indexOf(pageIndex);
				if(i != -1)
					pagesToProcess.remove(i);
			}
		}
	}

	/** Moves the stored positions from "from" on by "by", as pages are inserted or removed there. */
	private void shiftPagesToProcess(int from, int by) {
		if(pagesToProcess != null)
			for(int i=0;i<pagesToProcess.size();i++)
				if(pagesToProcess.get(i) >= from)
					pagesToProcess.set(i, pagesToProcess.get(i) + by);
	}

	/**
	 * Header first, then one page record per page counted in it, all read in sequence from the
	 * same channel.
	 */
	private void loadProject(String fileName) {

		projectFileName = fileName;
		 try {
		        File file = new File(projectFileName);
		        FileInputStream fIn = new FileInputStream(file);
		        FileChannel fc = fIn.getChannel();
		        
				readHeader(fc);
				

				for(int i=0;i < numPages;i++)
				{
					// A record cut short ends the pages; it comes back without a page name.
					Page page = new Page(fc);
					if(page.getPageFileName() == null)
						break;
					pages.add(page);
				}
				fc.close();
		        fIn.close();
		    } catch (Exception e) {
		        
		    }
	}
	
	public void saveProject(){
		FileOutputStream fOut;
		try {
			File file = new File(projectFileName);
			fOut = new FileOutputStream(file);
		} catch (Exception e) {
			return;
		}
		try {
			FileChannel fc = fOut.getChannel();
	
			// Header size: version, date, name length, two bytes per name char, page count, queue
			// count; a 4-character name gives 4+8+4+8+4+4 = 32 bytes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(4+ 8 + 4 + projectName.length() * 2 + 4 + 4);
			buffer.putInt(version);
			buffer.putLong(this.dateOfCreation);
			int l = projectName.length();
			buffer.putInt(l);
			char[] buf = new char[l];
			projectName.getChars(0, l, buf, 0);
			
			for(int i = 0;i < l;i++)
			{
				buffer.putChar(buf[i]);
			}
			buffer.putInt(pages.size());
			int numPagesToProcess = 0;
			if(pagesToProcess != null)
				numPagesToProcess = pagesToProcess.size();
			buffer.putInt(numPagesToProcess);
			((Buffer) buffer).position(0);
			fc.write(buffer);
			if(numPagesToProcess > 0)
			{
				// Autocrop flag, processAs, then one int per queued index; three queued pages need
				// 4+12+4 = 20 bytes.
				buffer = ByteBuffer.allocateDirect(4 + 4 * numPagesToProcess+4);
				if(processAutoCrop)
					buffer.putInt(1);
				else
					buffer.putInt(0);
				buffer.putInt(processAs);
				
				for(int i=0;i<numPagesToProcess;i++)
					buffer.putInt(pagesToProcess.get(i).intValue());
				((Buffer) buffer).position(0);
				fc.write(buffer);
			}
			// Page records are written in list order, the same order loadProject reads them back.
			for(int pageIndex = 0; pageIndex < pages.size();pageIndex++)
			{
				Page page= pages.get(pageIndex);
				page.save(fc);				
			}
			fc.force(false);
			fc.close();
			fOut.flush();
			fOut.close();
	
		} catch (Exception e) {
		}
	}

	/**
	 * Appends at the end, so queued indices stay valid without shifting, and makes the new page
	 * current.
	 */
	public void addPage(String imageFileName, Boolean noCopyShot) {		
		pages.add(new Page(imageFileName, noCopyShot));
		curPage = pages.size() - 1;
		saveProject();
	}

	public Page getCurPage() {
		if(curPage >= 0 && curPage < pages.size())
			return pages.get(curPage);

		return null;
	}
	
	/**
	 * Page count as read from the header, which can differ from pages.size() when records were cut
	 * short or only the header was read.
	 */
	public int getNumPagesFromHeader() {
		return this.numPages;
	}
	public int getNumPages() {
 		return pages.size();
	}
	
	public Page getPage(int index) {
		return pages.get(index);
	}
	
	public Page removePage(int index) {
		return deletePage(index);
	}
	

	/**
	 * Inserting at index moves every queued position from index upward by one.
	 */
	public void addPage(int index, Page page)
	{
		pages.add(index, page);
		shiftPagesToProcess(index, 1);
	}
	
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String string) {
		this.projectName = string;
		this.saveProject();
	}
	
	/**
	 * Builds a label such as "Name, 3 pages" from the header alone, without loading page records.
	 */
	public static String getProjectName(Context context, String fileName) {
		Project p = getProject(context, fileName);
		return String.format("%s, %d %s", p.getProjectName(), p.getNumPagesFromHeader(), context.getString(R.string.pages));
	}

	
	/**
	 * Reads only the header into a fresh project; pages stay empty.
	 */
	public static Project getProject(Context context, String fileName) {
		Project pr = new Project("");
		File file = new File(fileName);
		try {
	        FileInputStream fIn = new FileInputStream(file);
			FileChannel fc = fIn.getChannel();		
			pr.readHeader(fc);
			fIn.close();
		} catch (Exception e) {
		}
		return pr;
	}

	public void setCurPage(int page) {
		curPage = page;
	}

	public CharSequence getTitle() {
		return projectName;
	}

	
	/**
	 * Loads the project so its page files can be removed before the project file itself.
	 */
	public static void delete(String fileName) {
		Project project = new Project(fileName);
		for(int i=0; i<project.pages.size(); i++)
		{
			Page page = project.pages.get(i);
			page.deleteFiles();
		}
		File file = new File(fileName);
		file.delete();
	}
	
	/**
	 * toDel needs an entry for each page; walking from the end keeps the lower indices valid while
	 * removing.
	 */
	public void deletePages(Boolean[] toDel) {
		int l= pages.size();
		for(int i=l-1;i>=0;i--)
		{
			if(toDel[i])
			{
				Page p = pages.get(i);
				p.deleteFiles();
				removePageToProcess(p);
				pages.remove(i);
				// Positions above the removed slot move down one; with pages 0..4 and 2 removed, a
				// queued 4 becomes 3.
				shiftPagesToProcess(i + 1, -1);
			}
		}
		saveProject();
	}

	public String getFileName() {
		return projectFileName;
	}

	public void saveScanAsPDF(Context context, String fileName) {
		float papersize[] = new float[2];
		Prefs.getPaperSize(context, papersize);
		PDFWriter pdfw = new PDFWriter(papersize[0], papersize[1], fileName);
		int l = pages.size();
		for(int i=0; i<l; i++)
		{
			Page p = pages.get(i);
			pdfw.addJpegFile(p.getPageFileName());
		}
		pdfw.finish();
	}

	public int getCurPageIndex() {
		return curPage;
	}

	public void prevPage() {
		curPage--;
		if(curPage < 0)
			curPage = pages.size() - 1;
	}

	public void nextPage() {
		curPage++;
		if(curPage >= pages.size())
			curPage = 0;		
	}

	/**
	 * With three pages and curPage 2 removed, curPage wraps to 0; removing the last page leaves
	 * -1.
	 */
	public void deletePage() {
		Page p = pages.get(curPage);
		removePageToProcess(p);
		pages.remove(curPage);
		shiftPagesToProcess(curPage + 1, -1);
		
		if(pages.size() == 0)
			curPage = -1;

		if(curPage >= pages.size())
			curPage = 0;

		saveProject();
	}
	
	public Page deletePage(int page) {
		Page p = pages.get(page);
		removePageToProcess(p);
		p = pages.remove(page);
		shiftPagesToProcess(page + 1, -1);
			
		if(pages.size() == 0)
			curPage = -1;

		// curPage is only adjusted when it is the removed page; other values are kept as they are.
		if(curPage == page)
			if(curPage >= pages.size())
				curPage = 0;

		saveProject();
		return p;
	}
	
	public String getProjectCreated() {
		java.sql.Date date = new java.sql.Date(this.dateOfCreation);
		return date.toLocaleString();
	}
	
	/**
	 * Reads the header, then the first page record, which follows it directly in the channel.
	 */
	public static String getFirstPageFileName(String file)
	{
		String pageFileName = null;
		File thefile = new File(file);		
		FileInputStream fIn;
		try {
			fIn = new FileInputStream(thefile);
		} catch (Exception e) {
			return pageFileName;
		}
		try {
			FileChannel fc = fIn.getChannel();
			Project pr = new Project("");
			pr.readHeader(fc);
			if(pr.numPages != 0)
			{
				Page p = new Page(fc);
				pageFileName = p.getPageFileName();
			}
		} catch (Exception e) {
			return pageFileName;
		} finally {
			try { fIn.close(); } catch (Exception e) {}
		}
		return pageFileName;
		
	}
	/**
	 * Same reading path as getFirstPageFileName, returning the first page's thumbnail, or null.
	 */
	public static Bitmap getFirstPageThumbnail(String file) {
		Bitmap bitmap = null;
		File thefile = new File(file);		
		FileInputStream fIn;
		try {
			fIn = new FileInputStream(thefile);
		} catch (Exception e) {
			return bitmap;
		}
		try {
			FileChannel fc = fIn.getChannel();
			Project pr = new Project("");
			pr.readHeader(fc);
			if(pr.numPages != 0)
			{
				Page p = new Page(fc);
				bitmap = p.getPageThumbnail();
			}
		} catch (Exception e) {
			return bitmap;
		} finally {
			try { fIn.close(); } catch (Exception e) {}
		}
		return bitmap;
		
	}
	/**
	 * Appends the other project's Page objects without saving or touching the queue.
	 */
	public void addProject(String str)
	{
		Project doc = new Project(str);
		int l = doc.pages.size();
		for(int i=0;i<l;i++)
			pages.add(doc.pages.get(i));
	}
	public void addPage(Page page)
	{
		pages.add(page);
	}
	/**
	 * Loads the whole project and sums its page sizes; any exception gives 0.
	 */
	static long calculateSize(String fileName)
	{
		try{
			long total = 0;
			Project p = new Project(fileName);
			int count = p.pages.size();
			for(int i=0;i<count;i++)
			{
				Page pg = p.pages.get(i);
				total += pg.getSize();
			}
			return total;
		}catch(Exception e)
		{
			return 0;
		}
	}
	/**
	 * Values of 1 MB and above show in MB, others in KB, with 0.009 added before rounding to two
	 * places; 1572864 bytes gives 1.509, shown as "1.51MB".
	 */
	static String getSizeString(String fileName)
	{
		long total = calculateSize(fileName);
		float ftotal = (float)total;
		String sizestr = null;
		float fsize = ftotal / 1024f / 1024f;
		if(fsize >= 1f)
		{
			sizestr = String.format("%.2fMB", fsize + 0.009);
		}
		else
		{
			fsize = ftotal / 1024f;
			sizestr = String.format("%.2fKB", fsize + 0.009);
		}
		return sizestr;
	}
	/**
	 * Adds the queued pages to pagesTP in queue order, skipping positions that are no longer
	 * inside the page list.
	 */
	public void getPagesToProcess(ArrayList<Page> pagesTP) {
		if(pagesToProcess != null)
		{
			Page page;
			int p;
			int n = pagesToProcess.size();
			for(int i=0;i<n;i++)
			{
				p = pagesToProcess.get(i).intValue();
				if(p < pages.size())
				{ 
					page = pages.get(p);
					pagesTP.add(page);
				}
			}
		}		
	}
	/**
	 * Clears the queue; saveProject then writes a count of zero.
	 */
	public void removeAllPageToProcess() {
		pagesToProcess = null;	
	}

}
