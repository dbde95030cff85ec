// The app's image library: page detection, perspective correction and page filters, in plain Java.
package com.mivora.DocImageSDK;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * One instance serves one operation on an image of width x height pixels. Filters work in place,
 * either on packed ARGB ints stored row by row or on a mutable Bitmap (RGB_565 or ARGB_8888).
 * Luminance is (30 R + 59 G + 11 B) / 100; every output pixel is opaque.
 */
public class DocImageSDK {
	/**
	 * Size that every int[] method assumes. The constructor sets it and every Bitmap overload
	 * overwrites it through get, so a pixel array passed in must hold at least width * height
	 * ints, laid out row by row at this width.
	 */
	private int width;
	private int height;

	public DocImageSDK(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Finds the corners of a page lighter than its background and writes them as pixel x,y pairs
	 * into xy: top-left, top-right, bottom-left, bottom-right. Where no such page shows, the whole
	 * frame: (0,0), (w,0), (0,h), (w,h). mode 1 (the only one) is a light page on a darker ground.
	 */
	public void DocumentSelection(Bitmap bm, int[] xy, int mode) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		// Works on block means, the longer side at most 400 blocks.
		int step = Math.max(1, (Math.max(w, h) + 399) / 400);
		// The grid size rounds up, so the partial blocks at the edges still count. E.g. a
		// 3000x2000 bitmap gives step 8 and a 375x250 grid. Every block gets at least one pixel,
		// so cnt is never zero below.
		int sw = (w + step - 1) / step;
		int sh = (h + step - 1) / step;
		int[] small = new int[sw * sh];
		int[] cnt = new int[sw * sh];
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			// Only one row is fetched at a time, so just w ints of pixels are held rather than the
			// whole frame.
			bm.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				// Each pixel adds its luminance to its block's sum; the sums become means below.
				int i = (y / step) * sw + x / step;
				small[i] += lum(row[x]);
				cnt[i]++;
			}
		}
		int[] hist = new int[256];
		for (int i = 0; i < small.length; i++) {
			// The integer mean of a block is 0..255, so it can index the block histogram that
			// splits page from ground.
			small[i] /= cnt[i];
			hist[small[i]]++;
		}
		// Page and ground must differ by at least 24 levels.
		int t = otsu(hist, 24);
		// best holds the four corner block indices of the largest region found and bestCount its
		// block count. A t of -1 means there is no clear light/dark split, and then the frame is
		// returned.
		int[] best = null;
		int bestCount = 0;
		if (t >= 0) {
			// Largest 4-connected light region; its corners are the extremes of x+y and x-y.
			int[] queue = new int[small.length];
			boolean[] seen = new boolean[small.length];
			for (int s = 0; s < small.length; s++) {
				// A block already in an earlier region, or no lighter than t, seeds nothing.
				if (seen[s] || small[s] <= t)
					continue;
				int head = 0, tail = 0;
				// All four extremes start at the seed. The strict comparisons keep the first block
				// reached when values tie.
				int[] ext = {s, s, s, s};
				queue[tail++] = s;
				seen[s] = true;
				while (head < tail) {
					int i = queue[head++];
					int x = i % sw, y = i / sw;
					// Minimum x+y is top-left (ext[0]), maximum x-y top-right (ext[1]), minimum
					// x-y bottom-left (ext[2]) and maximum x+y bottom-right (ext[3]), which
					// matches the order of the xy output.
					if (x + y < ext[0] % sw + ext[0] / sw) ext[0] = i;
					if (x - y > ext[1] % sw - ext[1] / sw) ext[1] = i;
					if (x - y < ext[2] % sw - ext[2] / sw) ext[2] = i;
					if (x + y > ext[3] % sw + ext[3] / sw) ext[3] = i;
					// A neighbour off the grid is -1, so the end of a row never wraps to the start
					// of the next.
					int[] next = {x > 0 ? i - 1 : -1, x < sw - 1 ? i + 1 : -1,
							y > 0 ? i - sw : -1, y < sh - 1 ? i + sw : -1};
					for (int j : next) {
						if (j >= 0 && !seen[j] && small[j] > t) {
							seen[j] = true;
							queue[tail++] = j;
						}
					}
				}
				// The test is strictly larger, so of two equal regions the one whose seed comes
				// first in row order wins.
				if (tail > bestCount) {
					bestCount = tail;
					best = ext;
				}
			}
		}
		// A region under 5% of the frame is no page.
		if (best == null || bestCount * 20 < small.length) {
			// The fallback corners use w and h themselves; DocumentCorrection clamps its samples
			// into the bitmap.
			int[] frame = {0, 0, w, 0, 0, h, w, h};
			System.arraycopy(frame, 0, xy, 0, 8);
			return;
		}
		for (int k = 0; k < 4; k++) {
			// Each corner is the centre of its block in full-size pixels, clamped into the bitmap.
			// E.g. block x 10 at step 8 gives 84.
			xy[2 * k] = Math.min(w - 1, (best[k] % sw) * step + step / 2);
			xy[2 * k + 1] = Math.min(h - 1, (best[k] / sw) * step + step / 2);
		}
	}

	/**
	 * Maps the quadrilateral c (pixel x,y pairs: top-left, top-right, bottom-left, bottom-right) of
	 * src onto the whole of dst, corner to corner, with bilinear sampling.
	 */
	public void DocumentCorrection(Bitmap src, Bitmap dst, int[] c) {
		int w = src.getWidth();
		int h = src.getHeight();
		int dw = dst.getWidth();
		int dh = dst.getHeight();
		// The whole source is read once, since the samples can land anywhere in it.
		int[] in = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		// Projective map of the unit square: (0,0) top-left, (1,0) top-right, (1,1) bottom-right,
		// (0,1) bottom-left.
		double x0 = c[0], y0 = c[1], x1 = c[2], y1 = c[3], x2 = c[6], y2 = c[7], x3 = c[4], y3 = c[5];
		// sx and sy are zero for a parallelogram. Then g and k stay 0, q is always 1 and the map
		// is affine.
		double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3, g = 0, k = 0;
		if (sx != 0 || sy != 0) {
			// Otherwise the perspective terms g and k solve a 2x2 system by Cramer's rule, with
			// den as its determinant.
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
			double den = dx1 * dy2 - dx2 * dy1;
			g = (sx * dy2 - dx2 * sy) / den;
			k = (dx1 * sy - sx * dy1) / den;
		}
		// With these, (a u + b v + x0) / (g u + k v + 1) sends u,v = 0,0 to c[0],c[1], 1,0 to
		// c[2],c[3], 1,1 to c[6],c[7] and 0,1 to c[4],c[5]. The same holds for y, with d, e and
		// y0.
		double a = x1 - x0 + g * x1, b = x3 - x0 + k * x3, d = y1 - y0 + g * y1, e = y3 - y0 + k * y3;
		// One output row is built and written at a time; dst must be mutable for setPixels.
		int[] out = new int[dw];
		for (int y = 0; y < dh; y++) {
			// Dividing by dh - 1 makes the first and last rows land exactly on the corners. A
			// one-row target samples only v = 0.
			double v = dh > 1 ? y / (dh - 1.0) : 0;
			for (int x = 0; x < dw; x++) {
				double u = dw > 1 ? x / (dw - 1.0) : 0;
				double q = g * u + k * v + 1;
				// Clamping keeps every sample inside the source, even when a corner lies on or
				// past its edge.
				double px = Math.max(0, Math.min(w - 1, (a * u + b * v + x0) / q));
				double py = Math.max(0, Math.min(h - 1, (d * u + e * v + y0) / q));
				int ix = (int) px, iy = (int) py;
				// The right and lower neighbours stop at the last column or row, so samples at the
				// edge reuse the edge pixel.
				int jx = Math.min(ix + 1, w - 1), jy = Math.min(iy + 1, h - 1);
				double fx = px - ix, fy = py - iy;
				int p = 0xff000000;
				// s steps over blue, green and red. Each channel is blended between the four
				// neighbours and rounded, and alpha is forced to 0xff.
				for (int s = 0; s < 24; s += 8) {
					double top = ((in[iy * w + ix] >> s) & 255) * (1 - fx)
							+ ((in[iy * w + jx] >> s) & 255) * fx;
					double bot = ((in[jy * w + ix] >> s) & 255) * (1 - fx)
							+ ((in[jy * w + jx] >> s) & 255) * fx;
					p |= ((int) (top * (1 - fy) + bot * fy + 0.5)) << s;
				}
				out[x] = p;
			}
			dst.setPixels(out, 0, dw, 0, y, dw, 1);
		}
	}

	/**
	 * brightness and contrast in percent (-100..100): 100 + contrast percent of the distance from
	 * mid-grey, then brightness percent of full scale added.
	 */
	public void BrightnessContrast(int[] pix, int brightness, int contrast) {
		// The table is worked out once for 256 values and shared by all three channels. E.g. with
		// brightness 5 and contrast 30, 200 gives 72 * 130 / 100 = 93, then + 128 = 221, then + 12
		// = 233. 50 gives -101 + 128 + 12 = 39, since Java division truncates toward zero.
		int[] t = new int[256];
		for (int v = 0; v < 256; v++)
			t[v] = clamp((v - 128) * (100 + contrast) / 100 + 128 + brightness * 255 / 100);
		apply(pix, t, t, t);
	}

	/**
	 * Reads the bitmap, taking its size into width and height, filters the array and writes it
	 * back, so the bitmap must be mutable; the other Bitmap overloads work the same way.
	 */
	public void BrightnessContrast(Bitmap bm, int brightness, int contrast) {
		int[] p = get(bm);
		BrightnessContrast(p, brightness, contrast);
		put(bm, p);
	}

	/**
	 * Evens out uneven lighting: the background level (bright end of each cell, interpolated
	 * between cells) is raised to white, the rest in proportion. cell is the cell side in pixels,
	 * 0 for 1/16 of the longer side.
	 */
	public void BrightnessEqualization(int[] pix, int cell) {
		int w = width, h = height;
		// E.g. 1600x1200 with cell 0 gives a side of 100 and a 16x12 grid. Small images get a side
		// of at least 8.
		int s = cell > 0 ? cell : Math.max(8, Math.max(w, h) / 16);
		int gw = (w + s - 1) / s, gh = (h + s - 1) / s;
		int[] grid = new int[gw * gh];
		int[] hist = new int[256];
		for (int gy = 0; gy < gh; gy++) {
			for (int gx = 0; gx < gw; gx++) {
				// The histogram is reset for each cell. n counts the cell's pixels, which are
				// fewer in the partial cells at the right and bottom.
				Arrays.fill(hist, 0);
				int n = 0;
				for (int y = gy * s; y < Math.min(h, gy * s + s); y++)
					for (int x = gx * s; x < Math.min(w, gx * s + s); x++, n++)
						hist[lum(pix[y * w + x])]++;
				// The 95th-percentile luminance stands for the cell's background, so dark text
				// covering less than 95% of the cell does not lower it.
				grid[gy * gw + gx] = level(hist, n * 95L / 100);
			}
		}
		// A cell at or above three quarters of its brightest neighbour keeps its value, and a
		// darker one is raised to that, so a picture or a margin is not blown up to white.
		grid = spread(grid, gw, gh);
		for (int y = 0; y < h; y++) {
			// This is the position in cell-centre units, clamped so that the outer half cells take
			// the edge value. E.g. s 100 and y 300 give 2.505: a blend of cell rows 2 and 3, with
			// weight 0.505 on row 3.
			double fy = Math.max(0, Math.min(gh - 1, (y + 0.5) / s - 0.5));
			int y0 = (int) fy, y1 = Math.min(y0 + 1, gh - 1);
			fy -= y0;
			for (int x = 0; x < w; x++) {
				double fx = Math.max(0, Math.min(gw - 1, (x + 0.5) / s - 0.5));
				int x0 = (int) fx, x1 = Math.min(x0 + 1, gw - 1);
				fx -= x0;
				double bg = (grid[y0 * gw + x0] * (1 - fx) + grid[y0 * gw + x1] * fx) * (1 - fy)
						+ (grid[y1 * gw + x0] * (1 - fx) + grid[y1 * gw + x1] * fx) * fy;
				// The floor of 16 caps the gain near 16 in dark areas. E.g. bg 200 gives a gain of
				// 1.275: a channel of 180 becomes 229.5 + 0.5, so 230, and 200 becomes 255.
				double gain = 255 / Math.max(16, bg);
				int c = pix[y * w + x], p = 0xff000000;
				// All channels are scaled by the same gain, which keeps the hue; clamp stops
				// values above 255.
				for (int sh = 0; sh < 24; sh += 8)
					p |= clamp((int) (((c >> sh) & 255) * gain + 0.5)) << sh;
				pix[y * w + x] = p;
			}
		}
	}

	public void BrightnessEqualization(Bitmap bm, int cell) {
		int[] p = get(bm);
		BrightnessEqualization(p, cell);
		put(bm, p);
	}

	/** Pixels with luminance at or above threshold (the paper) turn white; darker ones stay. */
	public void CleanBackground(int[] pix, int threshold) {
		// Only pixels at or above the threshold change, so a threshold above 255 changes nothing
		// and 0 turns the whole image white.
		for (int i = 0; i < width * height; i++)
			if (lum(pix[i]) >= threshold)
				pix[i] = 0xffffffff;
	}

	public void CleanBackground(Bitmap bm, int threshold) {
		int[] p = get(bm);
		CleanBackground(p, threshold);
		put(bm, p);
	}

	/**
	 * Makes the paper white: in each channel the value at percentile percent (the paper's colour
	 * on a page) less margin levels becomes 255, black and below become 0, linear in between.
	 */
	public void Whitepaper(int[] pix, int percentile, int margin, int black) {
		int[][] hs = hists(pix);
		int[][] t = new int[3][];
		for (int k = 0; k < 3; k++) {
			// The count is taken as a long, so width * height * percentile cannot overflow an int.
			int paper = level(hs[k], (long) width * height * percentile / 100);
			// black + 1 keeps hi above lo, so stretch never falls back to the identity. E.g. paper
			// 220, margin 10 and black 40 send 40 and below to 0, 210 and above to 255, and 125 to
			// 85 * 255 / 170 = 127.
			t[k] = stretch(black, Math.max(black + 1, paper - margin));
		}
		apply(pix, t[0], t[1], t[2]);
	}

	public void Whitepaper(Bitmap bm, int percentile, int margin, int black) {
		int[] p = get(bm);
		Whitepaper(p, percentile, margin, black);
		put(bm, p);
	}

	/**
	 * Leaves only black and white: a pixel is black when its luminance is under the threshold
	 * less offset. The threshold is the local mean (adaptive != 0), else level, or Otsu's for 0.
	 */
	public void ApplyThreshold(int[] pix, int offset, int level, int adaptive) {
		int n = width * height;
		// l keeps each pixel's luminance, because pix is overwritten in the last loop.
		int[] l = new int[n];
		int[] hist = new int[256];
		for (int i = 0; i < n; i++)
			hist[l[i] = lum(pix[i])]++;
		int[] mean = null;
		// With minDiff 0, otsu returns -1 only when all pixels share one luminance. Then, with
		// offset 0, every pixel turns white.
		int t = level > 0 ? level : otsu(hist, 0);
		// The mean runs over a clone, so l stays the raw luminance. The box grows with the image:
		// 2000 pixels give a radius of 54, a box 109 pixels wide.
		if (adaptive != 0)
			boxMean(mean = l.clone(), width, height, Math.max(width, height) / 40 + 4);
		for (int i = 0; i < n; i++)
			pix[i] = l[i] < (mean != null ? mean[i] : t) - offset ? 0xff000000 : 0xffffffff;
	}

	public void ApplyThreshold(Bitmap bm, int offset, int level, int adaptive) {
		int[] p = get(bm);
		ApplyThreshold(p, offset, level, adaptive);
		put(bm, p);
	}

	/**
	 * Automatic levels: the darkest low and the lightest high tenths of a percent are clipped and
	 * the rest stretched to 0..255, on luminance for all channels alike (mode 0) or per channel.
	 */
	public void AutoEnhance(int[] pix, int low, int high, int mode) {
		int[][] hs = hists(pix);
		// n is a long, so n * low and n * high cannot overflow.
		long n = (long) width * height;
		int[][] t = new int[3][];
		for (int k = 0; k < 3; k++) {
			// Mode 0 uses the luminance histogram (index 3) for every channel, so the colours keep
			// their balance. Other modes stretch red, green and blue separately.
			int[] hh = hs[mode == 0 ? 3 : k];
			// low and high are per mille. E.g. with n 1,000,000, low 20 and high 50, lo is the
			// first value with more than 20,000 pixels at or below it and hi the first with more
			// than 949,999, so about 2% is clipped dark and 5% light. If lo reaches hi, the table
			// is the identity.
			t[k] = stretch(level(hh, n * low / 1000), level(hh, n - 1 - n * high / 1000));
		}
		apply(pix, t[0], t[1], t[2]);
	}

	public void AutoEnhance(Bitmap bm, int low, int high, int mode) {
		int[] p = get(bm);
		AutoEnhance(p, low, high, mode);
		put(bm, p);
	}

	/**
	 * Removes noise and keeps edges: each channel becomes the mean of those neighbours within
	 * radius (0 for 1) that differ from it by at most level.
	 */
	public void Denoise(int[] pix, int level, int radius) {
		int w = width, h = height;
		int r = radius > 0 ? radius : 1;
		// Reads come from the copy, so each result uses the original neighbours, not ones already
		// filtered in this pass.
		int[] s = pix.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = s[y * w + x], p = 0xff000000;
				for (int sh = 0; sh < 24; sh += 8) {
					int cv = (c >> sh) & 255, sum = 0, n = 0;
					// The window is cut at the borders. With level 0 or more the pixel itself
					// always qualifies, so n is at least 1.
					for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
						for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
							int v = (s[yy * w + xx] >> sh) & 255;
							if (Math.abs(v - cv) <= level) {
								sum += v;
								n++;
							}
						}
					}
					// This is the rounded mean. E.g. values 100, 101 and 103 sum to 304 over 3,
					// giving (304 + 1) / 3 = 101.
					p |= ((sum + n / 2) / n) << sh;
				}
				pix[y * w + x] = p;
			}
		}
	}

	public void Denoise(Bitmap bm, int level, int radius) {
		int[] p = get(bm);
		Denoise(p, level, radius);
		put(bm, p);
	}

	/** Grey, more contrast, then levels stretched with 5% of the light end clipped. */
	public void BlackWhiteDocument(Bitmap bm) {
		// get sets width and height from the bitmap, so the int[] steps below work at its size.
		int[] p = get(bm);
		gray(p);
		// The image is made grey first, so the shared tables act on equal channels and the result
		// stays grey.
		BrightnessContrast(p, 5, 30);
		AutoEnhance(p, 20, 50, 0);
		put(bm, p);
	}

	/** A dark, distant shot: noise removed, lighting raised to white, more contrast. */
	public void SpyShot(Bitmap bm) {
		int[] p = get(bm);
		// The noise is smoothed over a 3x3 window before the gain of equalization can scale it.
		Denoise(p, 20, 0);
		BrightnessEqualization(p, 0);
		BrightnessContrast(p, 5, 30);
		put(bm, p);
	}

	/** Thin paper: lighting evened out, brighter with more contrast, grey. */
	public void Receipt(Bitmap bm) {
		int[] p = get(bm);
		BrightnessEqualization(p, 0);
		BrightnessContrast(p, 10, 30);
		gray(p);
		put(bm, p);
	}

	/** Light writing on a dark board becomes dark writing on a white ground. */
	public void LightTextsOnBlackBoard(Bitmap bm) {
		int[] p = get(bm);
		gray(p);
		// ~ flips every bit, so each grey channel v becomes 255 - v. The alpha byte it clears is
		// set again, and the now light board is then raised to white by equalization.
		for (int i = 0; i < p.length; i++)
			p[i] = 0xff000000 | ~p[i];
		BrightnessEqualization(p, 0);
		BrightnessContrast(p, 10, 50);
		put(bm, p);
	}

	private int[] get(Bitmap bm) {
		// Overwrites width and height, which every int[] method called after it uses.
		width = bm.getWidth();
		height = bm.getHeight();
		int[] p = new int[width * height];
		bm.getPixels(p, 0, width, 0, 0, width, height);
		return p;
	}

	private void put(Bitmap bm, int[] p) {
		// setPixels needs a mutable bitmap of the size read by get.
		bm.setPixels(p, 0, width, 0, 0, width, height);
	}

	private void gray(int[] p) {
		// lum times 0x10101 copies the level into the red, green and blue bytes; e.g. 0x80 gives
		// 0x808080.
		for (int i = 0; i < width * height; i++)
			p[i] = 0xff000000 | lum(p[i]) * 0x10101;
	}

	private void apply(int[] p, int[] r, int[] g, int[] b) {
		for (int i = 0; i < width * height; i++) {
			int c = p[i];
			// Each channel is looked up in its own table, and alpha is forced opaque.
			p[i] = 0xff000000 | r[(c >> 16) & 255] << 16 | g[(c >> 8) & 255] << 8 | b[c & 255];
		}
	}

	/** Histograms of red, green, blue and luminance. */
	private int[][] hists(int[] p) {
		int[][] hs = new int[4][256];
		for (int i = 0; i < width * height; i++) {
			int c = p[i];
			hs[0][(c >> 16) & 255]++;
			hs[1][(c >> 8) & 255]++;
			hs[2][c & 255]++;
			// Index 3 holds luminance, which AutoEnhance uses in mode 0.
			hs[3][lum(c)]++;
		}
		return hs;
	}

	private static int lum(int c) {
		// The weights sum to 100, so the result stays within 0..255 and is a valid histogram
		// index.
		return (30 * ((c >> 16) & 255) + 59 * ((c >> 8) & 255) + 11 * (c & 255)) / 100;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Table taking lo to 0 and hi to 255, linear between. */
	private static int[] stretch(int lo, int hi) {
		int[] t = new int[256];
		// When hi is at or below lo, the table is the identity. E.g. lo 40 and hi 210 send 40 to 0
		// and 210 to 255, and clamp values below 40 to 0.
		for (int v = 0; v < 256; v++)
			t[v] = hi > lo ? clamp((v - lo) * 255 / (hi - lo)) : v;
		return t;
	}

	/** The value below and at which more than k counts of hist lie. */
	private static int level(int[] hist, long k) {
		// E.g. with 10 counts at 0 and 10 at 255, k 9 gives 0 and k 10 gives 255; a k at or above
		// the total also gives 255.
		long c = 0;
		for (int v = 0; v < 256; v++) {
			c += hist[v];
			if (c > k)
				return v;
		}
		return 255;
	}

	/**
	 * Otsu's threshold (values above it are the light class), or -1 when no split leaves both
	 * classes with means at least minDiff apart.
	 */
	private static int otsu(int[] hist, int minDiff) {
		long n = 0, sum = 0, n0 = 0, s0 = 0;
		for (int v = 0; v < 256; v++) {
			n += hist[v];
			sum += (long) v * hist[v];
		}
		double best = -1, diff = 0;
		int t = -1;
		// v stops at 254, because a split at 255 leaves the light class empty. var is n0 * n1
		// times the squared gap between the class means, which is the between-class variance times
		// n squared; ties keep the lowest v.
		for (int v = 0; v < 255; v++) {
			n0 += hist[v];
			s0 += (long) v * hist[v];
			if (n0 == 0 || n0 == n)
				continue;
			double m = (double) (sum - s0) / (n - n0) - (double) s0 / n0;
			double var = (double) n0 * (n - n0) * m * m;
			if (var > best) {
				best = var;
				diff = m;
				t = v;
			}
		}
		// diff is the mean gap of the best split, so a low-contrast image gives -1 even when a
		// split exists.
		return t >= 0 && diff >= minDiff ? t : -1;
	}

	/** A cell far darker than its neighbours (a picture, a dark margin) is raised to 3/4 of them. */
	private static int[] spread(int[] g, int gw, int gh) {
		// The result goes to a new array, so a raised cell does not raise its neighbours in turn.
		int[] out = new int[g.length];
		for (int y = 0; y < gh; y++) {
			for (int x = 0; x < gw; x++) {
				int m = 0;
				for (int yy = Math.max(0, y - 1); yy <= Math.min(gh - 1, y + 1); yy++)
					for (int xx = Math.max(0, x - 1); xx <= Math.min(gw - 1, x + 1); xx++)
						m = Math.max(m, g[yy * gw + xx]);
				// E.g. a cell of 60 whose brightest 3x3 neighbour is 220 becomes 165, while a cell
				// of 200 keeps 200.
				out[y * gw + x] = Math.max(g[y * gw + x], m * 3 / 4);
			}
		}
		return out;
	}

	/** In place: each value becomes the mean of the (2r+1)^2 box around it, cut at the borders. */
	private static void boxMean(int[] a, int w, int h, int r) {
		int[] buf = new int[Math.max(w, h)];
		// The rows are averaged first, then the columns, which gives the box mean; the column pass
		// works on row means already truncated to int.
		for (int y = 0; y < h; y++)
			boxLine(a, buf, y * w, 1, w, r);
		for (int x = 0; x < w; x++)
			boxLine(a, buf, x, w, h, r);
	}

	private static void boxLine(int[] a, int[] buf, int off, int stride, int n, int r) {
		int sum = 0, cnt = 0;
		// The line is copied first because results are written back into a while later steps still
		// need the original values.
		for (int i = 0; i < n; i++)
			buf[i] = a[off + i * stride];
		// The sum starts with the first r values. Each step adds the value entering at i + r and
		// drops the one leaving at i - r - 1, so the window is [max(0, i - r), min(n - 1, i + r)]
		// and cnt is its size, never 0. E.g. with r 2 and n 10, i 0 averages 3 values and i 5
		// averages 5.
		for (int i = 0; i < r && i < n; i++, cnt++)
			sum += buf[i];
		for (int i = 0; i < n; i++) {
			if (i + r < n) {
				sum += buf[i + r];
				cnt++;
			}
			if (i > r) {
				sum -= buf[i - r - 1];
				cnt--;
			}
			a[off + i * stride] = sum / cnt;
		}
	}
}
