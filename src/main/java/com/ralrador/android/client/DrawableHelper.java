package com.ralrador.android.client;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableHelper {


  public static Drawable[] digit_tab = new Drawable[11];

  static Drawable errorIcon = null;
  static Drawable confirmIcon = null;
  static Drawable menuListSelector = null;

  static Drawable guestIcon = null;
  static Drawable addGuestIcon = null;
  static Drawable faxIcon = null;
  static Drawable emailIcon = null;
  static Drawable smsIcon = null;
  static Drawable aboutIcon = null;
  static Drawable mainIcon = null;
  static Drawable changePinIcon = null;

  static Drawable msgReadIcon = null;
  static Drawable msgUnreadIcon = null;

  static Drawable prog_bar = null;
  static Drawable prog_bar_bkg = null;

  static Drawable appLogo = null;

  // parameter names of the digit images, the last one is the background image
  final static String[] digit_pname_tab = {
      "otp.digit0.image", "otp.digit1.image", "otp.digit2.image", "otp.digit3.image",
      "otp.digit4.image", "otp.digit5.image", "otp.digit6.image", "otp.digit7.image",
      "otp.digit8.image", "otp.digit9.image", "otp.bkg.image"};

  /**
   * this method reads the error icon image "error.icon" from resources and return drawable
   * object ( as a performance this object is cached for as many future requests as possible )
   * 
   * @param res
   * @return
   */
  public static Drawable getErrorIcon(Resources res) {
    if (errorIcon != null) {// the icon in cache
      return errorIcon;
    }
    else {// reading from the resources
      final Context context = GlobalHelper.getApplicationContext();

      errorIcon = OTAHelper.getDrawableByPara("error.icon", context.getResources());
      return errorIcon;
    }
  }

  /**
   * this method reads the confirmation image "confirmation.icon" from resources and return
   * drawable object ( as a performance this object is cached for as many future requests as
   * possible )
   * 
   * @param res
   * @return
   */
  public static Drawable getConfirmIcon(Resources res) {
    if (confirmIcon != null) {
      return confirmIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      confirmIcon = OTAHelper.getDrawableByPara("confirmation.icon", context
          .getResources());
      return confirmIcon;
    }
  }

  /**
   * the menu bar highlight image used as list selector
   * 
   * @param res
   * @return
   */
  public static Drawable getListSelector(Resources res) {
    if (menuListSelector != null) {
      return menuListSelector;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      menuListSelector = OTAHelper.getDrawableByPara("menu.bar.highlight.image",
          context.getResources());
      return menuListSelector;
    }
  }

  public static Drawable getGuestIcon(Resources res) {
    if (guestIcon != null) {
      return guestIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      guestIcon = OTAHelper.getDrawableByPara("guestuser.icon", context.getResources());
      return guestIcon;
    }

  }

  public static Drawable getAddGuestIcon(Resources res) {
    if (addGuestIcon != null) {
      return addGuestIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      addGuestIcon = OTAHelper.getDrawableByPara("guestuser.add.icon", context
          .getResources());
      return addGuestIcon;
    }
  }

  public static Drawable getFaxIcon(Resources res) {
    if (faxIcon != null) {
      return faxIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      faxIcon = OTAHelper.getDrawableByPara("fax.icon", context.getResources());
      return faxIcon;
    }
  }

  public static Drawable getEmailIcon(Resources res) {
    if (emailIcon != null) {
      return emailIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      emailIcon = OTAHelper.getDrawableByPara("email.icon", context.getResources());
      return emailIcon;
    }
  }

  public static Drawable getSmsIcon(Resources res) {
    if (smsIcon != null) {
      return smsIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      smsIcon = OTAHelper.getDrawableByPara("sms.icon", context.getResources());
      return smsIcon;
    }
  }

  public static Drawable getChangePinIcon(Resources res) {
    if (changePinIcon != null) {
      return changePinIcon;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      changePinIcon = OTAHelper.getDrawableByPara("changepin.icon", context
          .getResources());
      return changePinIcon;
    }
  }

  /**
   * get a progress bar image.
   * 
   * @param res
   *          android sdk resource for current context.
   * 
   * @return drawable progress bar image
   */
  public static Drawable get_otp_prog_bar_img(Resources res) {
    if (prog_bar != null) {
      return prog_bar;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      prog_bar = OTAHelper.getDrawableByPara("otp.progressbar.image", context
          .getResources());
      return prog_bar;
    }
  }

  /**
   * get a progress bar background image.
   * 
   * @param res
   *          android sdk resource for current context.
   * 
   * @return drawable progress bar background image
   */
  public static Drawable get_otp_prog_bar_bkg_img(Resources res) {
    if (prog_bar_bkg != null) {
      return prog_bar_bkg;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      prog_bar_bkg = OTAHelper.getDrawableByPara("otp.progressbar.bkg.image", context
          .getResources());
      return prog_bar_bkg;
    }
  }

  /**
   * get the application logo image.
   * 
   * @param res
   *          android sdk resource for current context.
   * 
   * @return drawable application logo image
   */
  public static Drawable getAppLogo(Resources res) {
    if (appLogo != null) {
      return appLogo;
    }
    else {
      final Context context = GlobalHelper.getApplicationContext();

      appLogo = OTAHelper.getDrawableByPara("application.logo.image", context
          .getResources());
      return appLogo;
    }
  }

  /**
   * fill the digit image table with the otp digit images and the background image.
   * 
   * @param res
   *          android sdk resource for current context.
   * 
   * @return the digit image table
   */
  public static Drawable[] init_digit_tab(Resources res) {
    for (int i = 0; i < digit_pname_tab.length; i++) {
      final Context context = GlobalHelper.getApplicationContext();

      final String pname = digit_pname_tab[i];
      Bitmap tab;
      if ((tab = (OTAHelper.getAppImageByPara(pname, false, context.getResources()))) == null) {
        tab = OTAHelper.getAppImageFromResByPara(pname, false, context.getResources());
      }
      else if (i == digit_pname_tab.length - 1) {
        // resize the background image to specified size:
        // w =200 , h = 90
        tab = resizeImage(tab, 200, 90);
      }
      else
        tab = resizeImage(tab, 18, 30); // resize digit image

      final BitmapDrawable digit_tmp = new BitmapDrawable(tab);
      if (digit_tab[i] == null) digit_tab[i] = digit_tmp;
    }
    return digit_tab;
  }

  static void clear_digit_tab() {
    for (int i = 0; i < digit_tab.length; i++)
      digit_tab[i] = null;
  }

  /**
   * resize an image
   * 
   * @param bmp
   *          input image
   * @param newWidth
   * @param newHeight
   * @return
   */
  static Bitmap resizeImage(Bitmap bmp, int newWidth, int newHeight) {
    final int width = bmp.getWidth();
    final int height = bmp.getHeight();

    final float scaleWidth = ((float) newWidth) / width;
    final float scaleHeight = ((float) newHeight) / height;
    final Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);

    final Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    return resizedBitmap;
  }

}
