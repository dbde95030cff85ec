/*
 * Runs a license check at construction and tells the owner through SiftsInterface.onFinished when
 * access is refused. When Scanny.usePitLVL is set, the constructor creates a Handler on the
 * calling thread and starts a worker thread that builds an AndroidPitLicenseChecker and calls
 * checkAccess with an APLicenseCheckerCallback. Each refusal is posted through that handler before
 * onFinished is called. The owner must call onDestroy to release whichever checkers were created.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import de.androidpit.licensing.AndroidPitLicenseCheckCode;
import de.androidpit.licensing.AndroidPitLicenseChecker;
import de.androidpit.licensing.IAndroidPitLicenseCheckerCallback;

public class Sifts {
  private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkI68t/1wvXIaeiQmlafEQTvTAac4emZ4B4KkvVWeUfyKs4l9htyZ1fYl6m675AmsGfQ6ZS70UN1cfdtj1Bt/+pbmUWVMw9dMHWxuZkUc8rL1no75vcMw+/sn4kvqx1Uv5bj/8AQL4AuL/Owv158PXdCfixpk97QsUPEaYhk3V8mwiAXFTVLA3rVI4YavRmeMTRWdgbIV5+K86FEHA+oMlvPqMyOTlOfyMX9s3fBQ8qGKpLral/H6giNuPGL1POmcfu+hdljtPwobsfLgaT9d+EjOL+NgM8dJfY9AqX0DxC/9RLLsCYn/h5o4bwZBrXUASGk8PHe7japxiTtTUd5HXQIDAQAB";
  private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  /**
   * Activity that supplies the context and package name for the checker; its isFinishing state
   * makes the callbacks return early.
   */
  private Activity parent = null;
  /**
   * Receiver of onFinished; each posted Runnable checks it for null before calling it.
   */
  private SiftsInterface si = null;

  private LicenseChecker mChecker = null;
  private LicenseCheckerCallback mLicenseCheckerCallback;

  private AndroidPitLicenseChecker mPitChecker = null;
  private IAndroidPitLicenseCheckerCallback mPitLicenseCheckerCallback;

  /**
   * Set only when usePitLVL is true, so posted Runnables run on the looper of the thread that ran
   * the constructor.
   */
  private Handler mUIHandler;

  private static final String ANDROIDPIT_PUBLIC_KEY = "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAkaOBWdaS7+ZYzJCt8fDrQBx79ZxcrV8xfUnQ6s6y/yvda1z0+ZDSsxkm0dYtKUxE9s6QAj/GlG8+bSV7zB1PwRzOFbRNpColwTKYHnwS3136n7m6QrgQd9MnCrqUjxLsgFYTsTdbrYyA0O6BF6HduqA/acwDHLtZm0OiDiJI70V4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";

  public Sifts(Activity parent, SiftsInterface iface) {
    this.parent = parent;
    this.si = iface;

    if (Scanny.usePitLVL) {
      // new Handler() binds to the current thread's Looper, so the constructor has to run on a
      // thread that has one, normally the UI thread.
      mUIHandler = new Handler();

      // The checker is built and checkAccess is called on a separate thread, so the constructor
      // returns without waiting for them.
      Thread checkerThread = new Thread() {
        @Override
        public void run() {          
          // These fields are assigned from the worker thread; onDestroy releases mPitChecker only
          // if this assignment has already happened.
          mPitLicenseCheckerCallback = new APLicenseCheckerCallback();
          mPitChecker = new AndroidPitLicenseChecker(
            Sifts.this.parent, 
            Sifts.this.parent.getPackageName(), 
            ANDROIDPIT_PUBLIC_KEY
          );
          mPitChecker.checkAccess(mPitLicenseCheckerCallback);
        }
      };
      checkerThread.start();
    }
  }

  /**
   * Releases each checker that was created; the null checks skip any that were never built, for
   * example when usePitLVL is false.
   */
  public void onDestroy() {
    if (this.mChecker != null) this.mChecker.onDestroy();
    if (this.mPitChecker != null) this.mPitChecker.onDestroy();
  }

  /**
   * Callback for the Google Play licensing checker: allow does nothing beyond the finishing check,
   * and dontAllow finishes only for the one policy reason it tests.
   */
  private class SIFTCheckCallback implements LicenseCheckerCallback 
  {
    public void allow(int policyReason) {
      if (Sifts.this.parent.isFinishing()) {
        // Don't update UI if Activity is finishing.
        return;
      }
    }

    public void dontAllow(int policyReason) {
      if (Sifts.this.parent.isFinishing()) {
        // Don't update UI if Activity is finishing.
        return;
      }

      // Only this reason code leads to onFinished; any other refusal reason is ignored.
      if (policyReason == 9) {
        Sifts.this.mUIHandler.post(
          new Runnable() {
            public void run() {
              if (Sifts.this.si != null) {
                Sifts.this.si.onFinished();
              }
            }
          }
        );
      }
    }

    public void applicationError(int errorCode) {
      // do nothing
    }
  }

  /**
   * Receives the AndroidPit result: allow changes nothing, while dontAllow and two error codes end
   * the session through onFinished.
   */
  class APLicenseCheckerCallback implements IAndroidPitLicenseCheckerCallback {
    public void allow() {
      if (Sifts.this.parent.isFinishing()) {
        // Don't update UI if Activity is finishing.
        return;
      }
    }

    public void dontAllow() {
      if (Sifts.this.parent.isFinishing())
        return;

      // Posted to mUIHandler so that onFinished runs on the handler's thread rather than on the
      // thread that delivered the result.
      Sifts.this.mUIHandler.post(
        new Runnable() {
          public void run() {
            if (Sifts.this.si != null) {
              Sifts.this.si.onFinished();
            }
          }
        }
      );
    }

    /**
     * Only ERROR_NOT_AUTHENTICATED and NOT_LICENSED show a toast and finish; unlike dontAllow,
     * this path does not check isFinishing first.
     */
    public void applicationError(AndroidPitLicenseCheckCode code) {
      switch (code) {
        case ERROR_NOT_AUTHENTICATED: // fallthru
        case NOT_LICENSED: {
          Sifts.this.mUIHandler.post(
            new Runnable() {
              public void run() {
                Toast.makeText(Sifts.this.parent, "Authentification error!", Toast.LENGTH_LONG).show();
                if (Sifts.this.si != null) Sifts.this.si.onFinished();
              }
            }
          );
        }
          break;

        default:
          // do nothing
          break;
      }
    }
  }

  /**
   * Implemented by the owner to react when the license check refuses access.
   */
  public interface SiftsInterface {
    void onFinished();
  }
}
