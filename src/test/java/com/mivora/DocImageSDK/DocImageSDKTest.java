/*
 * Checks the document image routines against synthetic pictures built in memory: a printed-page
 * pattern, a tilted sheet on a dark table, and a four-colour sheet drawn in perspective. Each test
 * builds its input, runs one routine of a new DocImageSDK sized to the picture, and probes single
 * pixels, mostly against luminance thresholds rather than exact values. Where CONFIGS is looped,
 * the same check runs on 16-bit and 32-bit bitmaps.
 */
package com.mivora.DocImageSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocImageSDKTest {
	/**
	 * The two pixel formats the loops run through.
	 */
	private static final Bitmap.Config[] CONFIGS = {Bitmap.Config.RGB_565, Bitmap.Config.ARGB_8888};

	private static int lum(int c) {
		// The weights sum to 100, so a grey v gives back exactly v: gray(60) yields
		// (30+59+11)·60/100 = 60.
		return (30 * Color.red(c) + 59 * Color.green(c) + 11 * Color.blue(c)) / 100;
	}

	/** w x h of paper (a grey, or a colour) with rows of dark ink bars, about a sixth of it ink. */
	private static int[] page(int w, int h, int paper, int ink) {
		int[] p = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = (y / 6) % 3 == 1 && (x / 10) % 2 == 0 && x > 8 && x < w - 8 ? ink : paper;
		return p;
	}

	private static Bitmap bitmap(int[] p, int w, int h, Bitmap.Config config) {
		Bitmap bm = Bitmap.createBitmap(w, h, config);
		bm.setPixels(p, 0, w, 0, 0, w, h);
		return bm;
	}

	private static int gray(int v) {
		return Color.rgb(v, v, v);
	}

	/** A light, tilted page (with writing) on a dark table; corners TL, TR, BL, BR. */
	private static Bitmap photo(int w, int h, float[] q, Bitmap.Config config) {
		Bitmap bm = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(gray(45));
		Path path = new Path();
		path.moveTo(q[0], q[1]);
		path.lineTo(q[2], q[3]);
		// The path goes TL, TR, BR, BL around the edge, so the q order TL, TR, BL, BR is walked as
		// 0-1, 2-3, 6-7, 4-5 and the shape does not cross itself.
		path.lineTo(q[6], q[7]);
		path.lineTo(q[4], q[5]);
		path.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(gray(225));
		canvas.drawPath(path, paint);
		paint.setColor(gray(30));
		paint.setStrokeWidth(3);
		// Five 3-px dark strokes across the frame, at 30% to 70% of its height, give the page some
		// writing.
		for (int i = 1; i < 6; i++)
			canvas.drawLine(w * 0.3f, h * (0.2f + i * 0.1f), w * 0.65f, h * (0.2f + i * 0.1f), paint);
		return bm;
	}

	@Test
	public void selectionFindsPageCornersOrWholeFrame() {
		float[] q = {0.19f, 0.17f, 0.8f, 0.12f, 0.14f, 0.83f, 0.85f, 0.88f};
		int[][] sizes = {{640, 480}, {1600, 1200}};
		for (int[] size : sizes) {
			for (Bitmap.Config config : CONFIGS) {
				float[] px = new float[8];
				// Even indices are x and scale by the width, odd ones are y and scale by the
				// height: 0.19 of 640 puts the top-left x at 121.6.
				for (int i = 0; i < 8; i++)
					px[i] = q[i] * size[i % 2];
				int[] xy = new int[8];
				Bitmap photo = photo(size[0], size[1], px, config);
				new DocImageSDK(size[0], size[1]).DocumentSelection(photo, xy, 1);
				// Each returned integer corner may be at most 5 px from the drawn one, for both
				// sizes and both formats.
				for (int i = 0; i < 8; i++)
					assertTrue(i + ": " + xy[i] + " vs " + px[i], Math.abs(xy[i] - px[i]) <= 5);
			}
		}
		Bitmap plain = Bitmap.createBitmap(300, 200, Bitmap.Config.RGB_565);
		plain.eraseColor(gray(128));
		int[] xy = new int[8];
		new DocImageSDK(300, 200).DocumentSelection(plain, xy, 1);
		// A flat grey frame has no page edge, and the result is the whole frame in the same TL,
		// TR, BL, BR order.
		assertArrayEquals(new int[] {0, 0, 300, 0, 0, 200, 300, 200}, xy);
	}

	@Test
	public void correctionGivesUprightPage() {
		// The page: four coloured quarters, red, green / blue, white, drawn in perspective.
		Bitmap sheet = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(sheet);
		Paint paint = new Paint();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			c.drawRect(i % 2 * 100, i / 2 * 140, i % 2 * 100 + 100, i / 2 * 140 + 140, paint);
		}
		int[] corners = {130, 60, 470, 90, 100, 420, 520, 390};
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		c = new Canvas(photo);
		c.drawColor(Color.BLACK);
		Matrix m = new Matrix();
		// setPolyToPoly maps the sheet's corners onto the same points later passed as corners, so
		// a correct rectification gives the 200×280 sheet back.
		m.setPolyToPoly(new float[] {0, 0, 200, 0, 0, 280, 200, 280}, 0,
				new float[] {130, 60, 470, 90, 100, 420, 520, 390}, 0, 4);
		c.drawBitmap(sheet, m, new Paint(Paint.FILTER_BITMAP_FLAG));

		Bitmap out = Bitmap.createBitmap(200, 280, Bitmap.Config.RGB_565);
		new DocImageSDK(640, 480).DocumentCorrection(photo, out, corners);
		// The first four probes sit in the middle of each quarter, and the last four sit 4 or 5 px
		// inside each corner. Probe i expects colors[i % 4], so (195,4) must be green.
		int[][] probes = {{50, 70}, {150, 70}, {50, 210}, {150, 210}, {4, 4}, {195, 4}, {4, 275}, {195, 275}};
		for (int i = 0; i < probes.length; i++) {
			int got = out.getPixel(probes[i][0], probes[i][1]);
			int want = colors[i % 4];
			// Shifts 0, 8 and 16 pick out blue, green and red; alpha is not checked, and each
			// channel may differ by up to 40.
			for (int s = 0; s < 24; s += 8)
				assertEquals("probe " + i, (want >> s) & 255, (got >> s) & 255, 40);
		}
	}

	@Test
	public void lightingFiltersEvenAndBrighten() {
		// Paper lit from 110 on the left to 230 on the right, ink 30.
		int w = 200, h = 120;
		// Used as a mask: 1 marks ink and 0 marks paper, before both are replaced by greys.
		int[] p = page(w, h, 0, 1);
		// i % w is the column, so the paper runs from 110 at x 0 to 110 + 120·195/200 = 227 at x
		// 195.
		for (int i = 0; i < p.length; i++)
			p[i] = gray(p[i] == 1 ? 30 : 110 + 120 * (i % w) / w);
		Bitmap bm = bitmap(p, w, h, Bitmap.Config.ARGB_8888);
		new DocImageSDK(w, h).BrightnessEqualization(bm, 0);
		int left = lum(bm.getPixel(5, 3)), right = lum(bm.getPixel(w - 5, 3));
		assertTrue(left + " " + right, left > 235 && right > 235 && Math.abs(left - right) < 15);
		// (20,7) and (180,7) are ink pixels near each side, and both must stay dark after the
		// evening-out.
		assertTrue(lum(bm.getPixel(20, 7)) < 90 && lum(bm.getPixel(w - 20, 7)) < 90);

		// A dark distant shot: paper at 60, ink at 20, noisy; it comes out light with dark ink.
		Random rnd = new Random(1);
		p = page(w, h, gray(60), gray(20));
		// Seed 1 makes the ±4 noise repeatable, and lum of a grey is that grey, so values stay
		// within 16..64.
		for (int i = 0; i < p.length; i++)
			p[i] = gray(lum(p[i]) + rnd.nextInt(9) - 4);
		bm = bitmap(p, w, h, Bitmap.Config.RGB_565);
		new DocImageSDK(w, h).SpyShot(bm);
		int paper = lum(bm.getPixel(w / 2, 3)), ink = lum(bm.getPixel(20, 7));
		// (100,3) is paper and (20,7) is ink; the ink must end at least 120 below the paper.
		assertTrue(paper + " " + ink, paper > 200 && ink < paper - 120);
	}

	@Test
	public void filtersOnPixelArrays() {
		int w = 100, h = 60;
		DocImageSDK sdk = new DocImageSDK(w, h);
		int[] p = page(w, h, gray(200), gray(40));
		sdk.CleanBackground(p, 125);
		assertEquals(0xffffffff, p[0]);
		// The 200 paper becomes opaque white, while the ink pixel at (20,6) is left exactly as it
		// was.
		assertEquals(gray(40), p[6 * w + 20]);

		int[] q = new int[w * h];
		for (int i = 0; i < q.length; i++)
			q[i] = gray(i % 2 == 0 ? 100 : 150);
		sdk.BrightnessContrast(q, 10, 30);
		int a = lum(q[0]), b = lum(q[1]);
		// The 100/150 pair starts 50 apart with a sum of 250; both figures must grow, giving more
		// contrast and a brighter mean.
		assertTrue(a + " " + b, b - a > 60 && a + b > 250);

		// A ramp from 80 at the first pixel to 159 at the last, which AutoEnhance must stretch to
		// nearly black and nearly white.
		for (int i = 0; i < q.length; i++)
			q[i] = gray(80 + 80 * i / q.length);
		sdk.AutoEnhance(q, 20, 30, 0);
		assertTrue(lum(q[0]) <= 5 && lum(q[q.length - 1]) >= 250);

		// Noise of +-8 on two flat halves, 40 and 220: the noise goes, the edge stays.
		Random rnd = new Random(2);
		for (int i = 0; i < q.length; i++)
			q[i] = gray((i % w < w / 2 ? 40 : 220) + rnd.nextInt(17) - 8);
		sdk.Denoise(q, 20, 0);
		double sum = 0, sq = 0;
		for (int y = 10; y < 50; y++) {
			for (int x = 10; x < 40; x++) {
				sum += lum(q[y * w + x]);
				sq += lum(q[y * w + x]) * lum(q[y * w + x]);
			}
		}
		// The 30×40 window lies in the left half, at least 10 px from the edge. The spread is the
		// square root of the mean square minus the squared mean.
		double mean = sum / 1200, sd = Math.sqrt(sq / 1200 - mean * mean);
		assertTrue("sd " + sd, Math.abs(mean - 40) < 3 && sd < 2.5);
		// Columns 49 and 50 of row 30 lie on either side of the edge, which must stay sharp.
		assertTrue(lum(q[30 * w + w / 2 - 1]) < 55 && lum(q[30 * w + w / 2]) > 205);
	}

	@Test
	public void filtersOnBitmaps() {
		int w = 120, h = 90;
		// Yellowish grey paper becomes white, the ink stays dark.
		Bitmap bm = bitmap(page(w, h, Color.rgb(200, 190, 160), gray(40)), w, h, Bitmap.Config.RGB_565);
		new DocImageSDK(w, h).Whitepaper(bm, 50, 25, 0);
		int c = bm.getPixel(3, 3);
		// Each channel must be near white, not just the luminance, so the yellow cast is gone.
		assertTrue(Integer.toHexString(c), Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245);
		assertTrue(lum(bm.getPixel(20, 7)) < 80);

		// Paper shaded from 150 to 230: only black and white are left, ink black, paper white.
		int[] p = page(w, h, 0, gray(60));
		// Only mask pixels (0) become shaded paper, from 150 at the left to 229 at the right; ink
		// stays gray(60) to be matched below.
		for (int i = 0; i < p.length; i++)
			if (p[i] == 0)
				p[i] = gray(150 + 80 * (i % w) / w);
		for (Bitmap.Config config : CONFIGS) {
			bm = bitmap(p, w, h, config);
			new DocImageSDK(w, h).ApplyThreshold(bm, 10, 0, 1);
			int[] out = new int[w * h];
			bm.getPixels(out, 0, w, 0, 0, w, h);
			for (int i = 0; i < out.length; i++) {
				assertTrue(out[i] == 0xff000000 || out[i] == 0xffffffff);
				// Every pixel is pure black exactly where the input was ink, and white across the
				// whole paper gradient.
				assertEquals(p[i] == gray(60) ? 0xff000000 : 0xffffffff, out[i]);
			}
		}
	}

	@Test
	public void presetsDoWhatTheirNamesSay() {
		int w = 120, h = 90;
		// Black-and-white document and receipt: a colour page comes out grey, paper light, ink dark.
		for (int k = 0; k < 2; k++) {
			int[] p = page(w, h, Color.rgb(190, 180, 150), Color.rgb(60, 40, 90));
			Bitmap bm = bitmap(p, w, h, Bitmap.Config.ARGB_8888);
			DocImageSDK sdk = new DocImageSDK(w, h);
			if (k == 0)
				sdk.BlackWhiteDocument(bm);
			else
				sdk.Receipt(bm);
			int[] out = new int[w * h];
			bm.getPixels(out, 0, w, 0, 0, w, h);
			// Equal channels everywhere show that the colour page came out grey.
			for (int c : out)
				assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
			// (3,3) is paper and (20,7) is ink in the page pattern.
			assertTrue("preset " + k, lum(out[3 * w + 3]) > 235 && lum(out[7 * w + 20]) < 100);
		}
		// Chalk (220) on a board (40) turns into dark writing on a light ground.
		Bitmap bm = bitmap(page(w, h, gray(40), gray(220)), w, h, Bitmap.Config.RGB_565);
		new DocImageSDK(w, h).LightTextsOnBlackBoard(bm);
		// Inverted: the board pixel (3,3) must turn light and the chalk pixel (20,7) dark.
		assertTrue(lum(bm.getPixel(3, 3)) > 235 && lum(bm.getPixel(20, 7)) < 60);
	}
}
