/*
 * Runs a store licence check in the background and, when access is refused, tells the owner
 * through SiftsInterface.onFinished on the thread that built this object. The constructor starts a
 * check only when Scanny.usePitLVL is set: it creates a Handler on the calling thread, then a
 * worker thread builds the AndroidPit checker with its callback and calls checkAccess. Each
 * callback path that reports back posts a Runnable to that Handler, and every callback returns
 * early once the Activity is finishing. The owner calls onDestroy during teardown to release
 * whichever checkers were created.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import de.androidpit.licensing.AndroidPitLicenseCheckCode;
import de.androidpit.licensing.AndroidPitLicenseChecker;
import de.androidpit.licensing.IAndroidPitLicenseCheckerCallback;

public class Sifts
{
	/**
	 * Implemented by the owner; onFinished is called when the licence check ends access.
	 */
	public static interface SiftsInterface
	{
		public void onFinished();
	}

	/**
	 * Passed to the AndroidPit checker built on the worker thread in the constructor.
	 */
	private static final String ANDROIDPIT_PUBLIC_KEY="rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAkaOBWdaS7+ZYzJCt8fDrQBx79ZxcrV8xfUnQ6s6y/yvda1z0+ZDSsxkm0dYtKUxE9s6QAj/GlG8+bSV7zB1PwRzOFbRNpColwTKYHnwS3136n7m6QrgQd9MnCrqUjxLsgFYTsTdbrYyA0O6BF6HduqA/acwDHLtZm0OiDiJI70V4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkI68t/1wvXIaeiQmlafEQTvTAac4emZ4B4KkvVWeUfyKs4l9htyZ1fYl6m675AmsGfQ6ZS70UN1cfdtj1Bt/+pbmUWVMw9dMHWxuZkUc8rL1no75vcMw+/sn4kvqx1Uv5bj/8AQL4AuL/Owv158PXdCfixpk97QsUPEaYhk3V8mwiAXFTVLA3rVI4YavRmeMTRWdgbIV5+K86FEHA+oMlvPqMyOTlOfyMX9s3fBQ8qGKpLral/H6giNuPGL1POmcfu+hdljtPwobsfLgaT9d+EjOL+NgM8dJfY9AqX0DxC/9RLLsCYn/h5o4bwZBrXUASGk8PHe7japxiTtTUd5HXQIDAQAB";

	private Activity parent;
	private SiftsInterface si = null;
	private LicenseChecker mChecker = null;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private AndroidPitLicenseChecker mPitChecker = null;
	private IAndroidPitLicenseCheckerCallback mPitLicenseCheckerCallback;
	/**
	 * Built on the constructor's thread, which must have a Looper for new Handler() to succeed;
	 * callback results are posted to it.
	 */
	private Handler mUIHandler;

	public Sifts(Activity p, SiftsInterface csi)
	{
		parent = p;
		si = csi;

		// A check starts only when this flag is set; otherwise no checker exists and no callback
		// fires.
		if (Scanny.usePitLVL)
		{
			// Created before the thread starts so it binds to the constructor's thread, not the
			// worker.
			mUIHandler = new Handler();
			// Building the checker and calling checkAccess on a worker thread lets the constructor
			// return at once.
			new Thread()
			{
				public void run()
				{
					mPitLicenseCheckerCallback = new APLicenseCheckerCallback();
					mPitChecker = new AndroidPitLicenseChecker(parent, parent.getPackageName(), ANDROIDPIT_PUBLIC_KEY);
					mPitChecker.checkAccess(mPitLicenseCheckerCallback);
				}
			}.start();
		}
	}

	/**
	 * Releases each checker that exists; null fields are skipped, so this works whether or not a
	 * check was started.
	 */
	public void onDestroy()
	{
		if (mChecker != null)
		{
			mChecker.onDestroy();
		}
		if (mPitChecker != null)
		{
			mPitChecker.onDestroy();
		}
	}
	
	/**
	 * LVL callback: allow does nothing beyond the finishing check, and dontAllow ends the session
	 * only for reason code 9; other denials are ignored.
	 */
	private class SIFTCheckCallback implements LicenseCheckerCallback
	{
		@Override
		public void allow(int reason)
		{
			if (parent.isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
		}

		@Override
		public void dontAllow(int reason)
		{
			if (parent.isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// only this reason ends the activity
			if (reason == 9)
			{
			    // Posting moves the onFinished call onto the Handler's thread.
			    mUIHandler.post(new Runnable()
			    {
					@Override
					public void run()
					{
						if (si != null)
						{
							si.onFinished();
						}
					}
			    });
			}
		}

		/**
		 * Errors from this checker are ignored and leave access unchanged.
		 */
		@Override
		public void applicationError(int errorCode)
		{
		}
	};	

	/**
	 * AndroidPit callback: every denial ends the session, and two error codes do too, with a
	 * message.
	 */
	class APLicenseCheckerCallback implements IAndroidPitLicenseCheckerCallback
	{
		@Override
		public void allow()
		{
			if (parent.isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
		}

		@Override
		public void dontAllow()
		{
			if (parent.isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// Any refusal from this checker ends the session, with no reason check.
			mUIHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (si != null)
					{
						si.onFinished();
					}
				}
			});
		}

		@Override
		public void applicationError(AndroidPitLicenseCheckCode errorCode)
		{
			// Only ERROR_NOT_AUTHENTICATED and NOT_LICENSED count as a refusal; other codes leave
			// access unchanged.
			switch (errorCode)
			{
				case ERROR_NOT_AUTHENTICATED:
				case NOT_LICENSED:
				{
				    mUIHandler.post(new Runnable()
				    {
						@Override
						public void run()
						{
							// The toast is shown before onFinished, so the message appears even if
							// the owner closes right after.
							Toast.makeText(parent, "Authentification error!", Toast.LENGTH_LONG).show();
							if (si != null)
							{
								si.onFinished();
							}
						}
				    });
					break;
				}
				default:
					break;
			}
		}
	}
}
