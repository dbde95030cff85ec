/*
 * Produces a perspective-corrected bitmap of a quadrilateral region of a source image, given four
 * corners in 0..10000 normalized units ordered top-left, top-right, bottom-right, bottom-left.
 * Corners covering the full frame skip warping and just copy the image. Otherwise
 * DocumentSizeEstimation checks the corners and picks an output size from GetAspectRatio, and each
 * constructor scales that size down to Scanny.maxResolution. The pixel-array constructor warps
 * with its own projective mapping and bilinear sampling; the Bitmap constructor passes clamped
 * pixel corners to DocImageSDK.DocumentCorrection. Callers read the result with getOutputBitmap,
 * which is null on any failure, and isBadParams.
 */
package com.mivora.scannypaid;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mivora.DocImageSDK.DocImageSDK;

public class Croper {
	public Croper(int[] pixelsIn, int wInit, int hInit, Point[] corn) {
		if (corn[0].x == 0 && corn[0].y == 0 && corn[1].x == 10000
				&& corn[1].y == 0 && corn[2].x == 10000 && corn[2].y == 10000
				&& corn[3].x == 0 && corn[3].y == 10000) {
			wrongParams = false;
			try {
				// A memory failure here leaves outBitmap null while wrongParams stays false.
				outBitmap = Bitmap.createBitmap(pixelsIn, wInit, hInit,
						Bitmap.Config.ARGB_8888);
			} catch (Exception | OutOfMemoryError e) {
				outBitmap = null;
			}
		} else {

			int[] size = new int[2];
			if (!DocumentSizeEstimation(wInit, hInit, corn, size)) {
				wrongParams = true;
				outBitmap = null;
			} else {
				// Normalized corners become pixels, e.g. x=5000 on an 800-wide image gives 400;
				// internal index 2 takes corn[3] (bottom-left) and index 3 takes corn[2]
				// (bottom-right).
				float X0 = corn[0].x * wInit / 10000;
				float Y0 = corn[0].y * hInit / 10000;
				float X1 = corn[1].x * wInit / 10000;
				float Y1 = corn[1].y * hInit / 10000;
				float X2 = corn[3].x * wInit / 10000;
				float Y2 = corn[3].y * hInit / 10000;
				float X3 = corn[2].x * wInit / 10000;
				float Y3 = corn[2].y * hInit / 10000;

				float alfa, beta;
				float gx, gy;
				float a, b, c, d, e, f;
				int R1, G1, B1;
				int R2, G2, B2;
				int R3, G3, B3;
				int R4, G4, B4;
				int R, G, B;

				int outW = size[0];
				int outH = size[1];
				// Scaling keeps the aspect ratio, e.g. 3000x2000 with a limit of 1500 becomes
				// 1500x1000.
				if (Scanny.maxResolution != 0
						&& (outW > Scanny.maxResolution || outH > Scanny.maxResolution)) {
					if (outW > outH) {
						outH = outH * Scanny.maxResolution / outW;
						outW = Scanny.maxResolution;
					} else {
						outW = outW * Scanny.maxResolution / outH;
						outH = Scanny.maxResolution;
					}
				}

				int[] pixelsOut;
				int wMax;
				int hMax;

				try {
					// pixelsOut holds one output row and is reused for every row.
					pixelsOut = new int[outW];
					outBitmap = Bitmap.createBitmap(outW, outH,
							Bitmap.Config.ARGB_8888);

					if (X3 - X1 == 0.0)
						X3 += 1.0f;
					if (Y1 - Y0 + Y2 - Y3 == 0.0)
						Y1 += 1.0f;
					// Output (x,y) maps to source ((a x + b y + c)/div, (d x + e y + f)/div) with
					// div = gx x + gy y + 1; with the coefficients below, (0,0) lands on X0,Y0,
					// (outW,0) on X1,Y1 and (0,outH) on X2,Y2, and alfa and beta are solved so
					// (outW,outH) lands on X3,Y3.
					beta = ((Y1 - Y0 + Y2 - Y3) * (X3 - X1) - (Y3 - Y1)
							* (X1 - X0 + X2 - X3))
							/ ((Y3 - Y2) * (X3 - X1) - (Y3 - Y1) * (X3 - X2));
					alfa = (Y1 - Y0 + Y2 - Y3 - (Y3 - Y2) * beta) / (Y3 - Y1);

					gx = alfa / outW;
					gy = beta / outH;
					a = (gx * X1 * outW - X0 + X1) / outW;
					d = (gx * Y1 * outW - Y0 + Y1) / outW;
					b = (gy * X2 * outH - X0 + X2) / outH;
					e = (gy * Y2 * outH - Y0 + Y2) / outH;
					c = X0;
					f = Y0;

					// Two less than the size, so the right and lower neighbours read at srcX+1 and
					// the next row stay inside pixelsIn.
					wMax = wInit - 2;
					hMax = hInit - 2;
				} catch (Exception | OutOfMemoryError ex) {
					outBitmap = null;
					return;
				}

				int adr1, adr2;// top row
				int adr3, adr4;// bottom row
				int srcX, srcY, in;
				float div, mul, xx, yy;
				int fracX, fracY;
				int invFracX, invFracY;

				for (int y = 0; y < outH; y++) {

					for (int x = 0; x < outW; x++) {
						div = gx * x + gy * y + 1;
						// A tiny offset keeps mul finite when the denominator is exactly zero.
						if (div == 0)
							div += 0.01f;
						mul = 1 / div;
						xx = (a * x + b * y + c) * mul;
						yy = (d * x + e * y + f) * mul;

						srcX = ((int) xx);
						srcY = ((int) yy);
						// Fractions are in 1/256 steps, e.g. xx=10.25 gives srcX=10, fracX=64,
						// invFracX=192.
						fracX = (int) (256 * (xx - srcX));
						fracY = (int) (256 * (yy - srcY));
						invFracX = 256 - fracX;
						invFracY = 256 - fracY;

						// Coordinates outside the source are clamped, so edge pixels are repeated.
						srcX = Math.max(0, Math.min(wMax, srcX));
						srcY = Math.max(0, Math.min(hMax, srcY));
						int srcX2 = srcX + 1;
						int rowStart = srcY * wInit;
						int row2Start = rowStart + wInit;

						adr1 = rowStart + srcX;
						adr2 = rowStart + srcX2;
						adr3 = row2Start + srcX;
						adr4 = row2Start + srcX2;

						in = pixelsIn[adr1];
						// Only the colour channels are read; the source alpha is not used.
						B1 = in & 0xFF;
						G1 = (in >> 8) & 0xFF;
						R1 = (in >> 16) & 0xFF;
						in = pixelsIn[adr2];
						B2 = in & 0xFF;
						G2 = (in >> 8) & 0xFF;
						R2 = (in >> 16) & 0xFF;
						in = pixelsIn[adr3];
						B3 = in & 0xFF;
						G3 = (in >> 8) & 0xFF;
						R3 = (in >> 16) & 0xFF;
						in = pixelsIn[adr4];
						B4 = in & 0xFF;
						G4 = (in >> 8) & 0xFF;
						R4 = (in >> 16) & 0xFF;

						// The four weights add up to 65536, so shifting by 16 renormalizes; e.g.
						// R1=100, R2=200, fracX=64, fracY=0 gives 32000*256>>16 = 125.
						R = ((invFracX * R1 + fracX * R2) * invFracY + (invFracX
								* R3 + fracX * R4)
								* fracY) >> 16;
						G = ((invFracX * G1 + fracX * G2) * invFracY + (invFracX
								* G3 + fracX * G4)
								* fracY) >> 16;
						B = ((invFracX * B1 + fracX * B2) * invFracY + (invFracX
								* B3 + fracX * B4)
								* fracY) >> 16;

						// Alpha is forced to fully opaque.
						pixelsOut[x] = (0xFFFFFFFF & 0xFF000000) | (R << 16)
								| (G << 8) | B;

					}

					// Each finished row is written to the bitmap before the next row overwrites
					// pixelsOut.
					outBitmap.setPixels(pixelsOut, 0, outW, 0, y, outW, 1);
				}

			}
		}
	}

	public Croper(Bitmap bmInit, Point[] corn) {
		if (corn[0].x == 0 && corn[0].y == 0 && corn[1].x == 10000
				&& corn[1].y == 0 && corn[2].x == 10000 && corn[2].y == 10000
				&& corn[3].x == 0 && corn[3].y == 10000) {
			wrongParams = false;
			try {
				// A full-frame selection keeps the source config; the warped path below always
				// makes RGB_565.
				outBitmap = bmInit.copy(bmInit.getConfig(), true);
			} catch (Exception | OutOfMemoryError e) {
				outBitmap = null;
			}
		} else {

			int[] size = new int[2];
			int wInit = bmInit.getWidth();
			int hInit = bmInit.getHeight();

			if (!DocumentSizeEstimation(wInit, hInit, corn, size)) {
				wrongParams = true;
				outBitmap = null;
			} else {

				int outW = size[0];
				int outH = size[1];
				if (Scanny.maxResolution != 0
						&& (outW > Scanny.maxResolution || outH > Scanny.maxResolution)) {
					if (outW > outH) {
						outH = outH * Scanny.maxResolution / outW;
						outW = Scanny.maxResolution;
					} else {
						outW = outW * Scanny.maxResolution / outH;
						outH = Scanny.maxResolution;
					}
				}

				try {
					outBitmap = Bitmap.createBitmap(outW, outH,
							Bitmap.Config.RGB_565);
				} catch (Exception | OutOfMemoryError e) {
					outBitmap = null;
					return;
				}

				// Pixel corners are clamped into the image and stored as x,y pairs in the order
				// top-left, top-right, bottom-left, bottom-right.
				int[] corners = new int[8];
				corners[0] = Math.min(
						Math.max(0, (corn[0].x * wInit) / 10000), wInit - 1);
				corners[1] = Math.min(
						Math.max(0, (corn[0].y * hInit) / 10000), hInit - 1);
				corners[2] = Math.min(
						Math.max(0, (corn[1].x * wInit) / 10000), wInit - 1);
				corners[3] = Math.min(
						Math.max(0, (corn[1].y * hInit) / 10000), hInit - 1);
				corners[4] = Math.min(
						Math.max(0, (corn[3].x * wInit) / 10000), wInit - 1);
				corners[5] = Math.min(
						Math.max(0, (corn[3].y * hInit) / 10000), hInit - 1);
				corners[6] = Math.min(
						Math.max(0, (corn[2].x * wInit) / 10000), wInit - 1);
				corners[7] = Math.min(
						Math.max(0, (corn[2].y * hInit) / 10000), hInit - 1);

				// The SDK receives the source image, the preallocated output bitmap and the corner
				// array.
				DocImageSDK sdk = new DocImageSDK(wInit, hInit);
				sdk.DocumentCorrection(bmInit, outBitmap, corners);
			}
		}
	}

	/**
	 * Set to true only when DocumentSizeEstimation rejects the corners; memory failures leave it
	 * false with a null bitmap.
	 */
	private boolean wrongParams = false;

	public boolean isBadParams() {
		return wrongParams;
	}

	private double sqr(double x) {
		return x * x;
	}

	

	/**
	 * Estimates the document proportion from the perspective of the corners, taking the image
	 * centre as the principal point. k2 and k3 are solved from the four centred points, f_squared
	 * is derived from them, and the ratio before inversion compares the top edge (corner 0 to
	 * corn[1]) with the left edge (corner 0 to corn[3]). DocumentSizeEstimation uses the returned
	 * value as h divided by w.
	 */
	private float GetAspectRatio(int wInit, int hInit, Point[] corn) {

		// 2. sdelaem tochechki otnositel'no centra kadra
		float X0 = corn[0].x * wInit / 10000;
		float Y0 = corn[0].y * hInit / 10000;
		float X1 = corn[1].x * wInit / 10000;
		float Y1 = corn[1].y * hInit / 10000;
		float X2 = corn[3].x * wInit / 10000;
		float Y2 = corn[3].y * hInit / 10000;
		float X3 = corn[2].x * wInit / 10000;
		float Y3 = corn[2].y * hInit / 10000;

		double u0 = (double) wInit / 2;
		double v0 = (double) hInit / 2;
		double m1x = X0 - u0;
		double m1y = Y0 - v0;
		double m2x = X1 - u0;
		double m2y = Y1 - v0;
		double m3x = X2 - u0;
		double m3y = Y2 - v0;
		double m4x = X3 - u0;
		double m4y = Y3 - v0;

		double k2 = ((m1y - m4y) * m3x - (m1x - m4x) * m3y + m1x * m4y - m1y
				* m4x)
				/ ((m2y - m4y) * m3x - (m2x - m4x) * m3y + m2x * m4y - m2y
						* m4x);
		double k3 = ((m1y - m4y) * m2x - (m1x - m4x) * m2y + m1x * m4y - m1y
				* m4x)
				/ ((m3y - m4y) * m2x - (m3x - m4x) * m2y + m3x * m4y - m3y
						* m4x);

		double f_squared = -((k3 * m3y - m1y) * (k2 * m2y - m1y) + (k3 * m3x - m1x)
				* (k2 * m2x - m1x))
				/ ((k3 - 1) * (k2 - 1));

		double whRatio = (sqr(k2 - 1) + sqr(k2 * m2y - m1y) / f_squared + sqr(k2
				* m2x - m1x) / f_squared)
				/ (sqr(k3 - 1) + sqr(k3 * m3y - m1y) / f_squared + sqr(k3 * m3x
						- m1x) / f_squared);
		whRatio = Math.sqrt(Math.abs(whRatio));
		// When k2 or k3 is within 0.01 of 1, the factor (k3-1)(k2-1) in f_squared is near zero, so
		// the ratio instead uses the top plus bottom edge lengths over the left plus right edge
		// lengths, scaled by sqrt(k3/k2).
		if (Math.abs(k2 - 1) < 0.01 || Math.abs(k3 - 1) < 0.01) {
			whRatio = Math.sqrt(k3 / k2)
					* (Math.sqrt(sqr(m2y - m1y) + sqr(m2x - m1x)) + Math
							.sqrt(sqr(m4y - m3y) + sqr(m4x - m3x)))
					/ (Math.sqrt(sqr(m3y - m1y) + sqr(m3x - m1x)) + Math
							.sqrt(sqr(m4y - m2y) + sqr(m4x - m2x)));
		}

		whRatio = 1 / whRatio; // document width/height ratio, where document
								// width - horizontal size, document height -
								// vertical size of the document "as is"

		return (float) whRatio;
	}

	/**
	 * Returns false and leaves size untouched for misordered or coincident corners; otherwise
	 * writes width and height into size[0] and size[1] and returns true.
	 */
	private boolean DocumentSizeEstimation(int wInit, int hInit, Point[] corn,
			int[] size) {
		float X0 = corn[0].x * wInit / 10000;
		float Y0 = corn[0].y * hInit / 10000;
		float X1 = corn[1].x * wInit / 10000;
		float Y1 = corn[1].y * hInit / 10000;
		float X2 = corn[3].x * wInit / 10000;
		float Y2 = corn[3].y * hInit / 10000;
		float X3 = corn[2].x * wInit / 10000;
		float Y3 = corn[2].y * hInit / 10000;
		
		boolean res;
		// Rejects corners where the top-left lies right of the top-right, the bottom-left right of
		// the bottom-right, or a top corner lies below the bottom corner on its side.
		if (X0 > X1 || X2 > X3 || Y0 > Y2 || Y1 > Y3) {
			res = false;
		}
		else {
			if ((X0 == X1 && Y0 == Y1) || (X0 == X2 && Y0 == Y2)
					|| (X0 == X3 && Y0 == Y3) || (X1 == X2 && Y1 == Y2)
					|| (X1 == X3 && Y1 == Y3) || (X2 == X3 && Y2 == Y3)) {
				res = false;
			} else {
				// 1. examine the borders
				int dW = Math.max(2, wInit / 200);
				int dH = Math.max(2, hInit / 200);
				if (X0 < dW && Y0 < dH && X1 >= wInit - dW && Y1 < dH
						&& X2 < dW && Y2 >= hInit - dH && X3 >= wInit - dW
						&& Y3 >= hInit - dH) {
					size[0] = wInit;
					size[1] = hInit;
					res = true;
				} else {
					{
						float proportion = GetAspectRatio(wInit, hInit, corn);
						// keep the area of the averaged quad (w * h) while
						// giving the result the estimated aspect ratio

						double w = (X3 + X1) / 2.0F - (X2 + X0) / 2.0F;
						double h = (Y3 + Y2) / 2.0F - (Y1 + Y0) / 2.0F;
						// Area is kept, e.g. a 400x300 average quad with proportion 1.0 gives w =
						// h = sqrt(120000), about 346.
						w = Math.sqrt((w * h) / (double) proportion);
						h = w * proportion;
						// Adding 0.5 rounds, and the size never exceeds the source dimensions.
						size[0] = Math.min(wInit, (int) (0.5 + w));
						size[1] = Math.min(hInit, (int) (0.5 + h));
						res = true;
					}
				}
			}
		}
		return res;
	}

	private Bitmap outBitmap;

	public Bitmap getOutputBitmap() {
		return outBitmap;
	}
}
