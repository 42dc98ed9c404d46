/*
 * Puts images and backgrounds on views, taken from bundled drawables, icon bytes in the
 * configuration or OTA images, and checks beforehand whether an icon exists. hasWalletImage and
 * setWalletImage resolve a name the same way: first as a drawable named "i" plus the lower-cased
 * name, then as raw icon data from GlobalHelper.getConfiguration(). get_proto_icon uses
 * hasWalletImage to fall back from a dataset's icon to its category's icon. showProgress hands
 * resource ids to the dialog through GlobalHelper fields before showDialog(0), and showMain picks
 * the start screen by GlobalHelper.hasWallet.
 */
package com.ralrador.android.common.business.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ralrador.android.client.BitmapHelper;
import com.ralrador.android.client.CachedDataHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.nativeapp.MainMenuActivity;
import com.ralrador.android.nativeapp.OtpActivity;
import com.ralrador.android.nativeapp.ui.component.ThumbItemView;

import java.io.File;
import java.util.Map;

public class UIHelper {
	@SuppressLint("DefaultLocale")
	public static boolean hasWalletImage(String pIconName, Resources res) {
		boolean result = true;

		if ("".equals(pIconName)) {
			result = false;
		} else {
			final String iprefix = "i";
			// Example: the name "Home" becomes the drawable name "ihome".
			String iName = iprefix + pIconName.toLowerCase();
			int resID = GlobalHelper.getResourceIdByName("drawable", iName);

			// Icon data is checked only when no drawable matches, and null, empty or data that
			// UtilityHelper.isAllZero accepts count as no image.
			if (resID == 0) {
				byte[] data = GlobalHelper.getConfiguration().getIcon(pIconName);
				if (data == null || data.length == 0 || UtilityHelper.isAllZero(data)) {
					result = false;
				}
			}
		}

		return result;
	}

	
	// check for an application ota icon: configured icon data first, then the cached icon table
	public static boolean hasAppImage(String iconParaName, String iconParaValue)
	{
		boolean result = true;

		if ("".equals(iconParaName)) {
			result = false;
		} else {
			// When configured icon data exists for iconParaValue, it decides the result alone.
			// Only an empty value or missing data falls through to the appicontab lookup by
			// iconParaName.
			if (!iconParaValue.equals("")){
				byte[] data = GlobalHelper.getConfiguration().getIcon(iconParaValue);
				if (data!=null)
				{
					if (data.length == 0 || UtilityHelper.isAllZero(data)) {
						return false;
					}
					return result;
				}
			}
			
			// search cached application ota icon
			Integer resId = CachedDataHelper.appicontab.get(iconParaName);
			if (resId == null)
			{
				result = false;
			}			
		}		
		return result;
	}
	
	public static boolean setWalletImage(ImageView imageView, String pIconName, Resources res) {
		boolean result = true;
		if (!"".equals(pIconName)) {
			final String iprefix = "i";
			String iName = iprefix + pIconName.toLowerCase();
			int resID = GlobalHelper.getResourceIdByName("drawable", iName);
			// Lookup order: the prefixed drawable, then the four fixed names mapped to unprefixed
			// drawables of the same name, then the configuration's icon bytes decoded as a bitmap.
			if (resID != 0) {
				imageView.setImageResource(resID);
				return result;
			} else if("icon_category".equals(pIconName)){
				imageView.setImageResource(GlobalHelper.getResourceIdByName("drawable", "icon_category"));
				return result;
			} else if("icon_prototype".equals(pIconName)){
				imageView.setImageResource(GlobalHelper.getResourceIdByName("drawable", "icon_prototype"));
				return result;
			} else if("icon_unread".equals(pIconName)){
				imageView.setImageResource(GlobalHelper.getResourceIdByName("drawable", "icon_unread"));
				return result;
			} else if("icon_read".equals(pIconName)){
				imageView.setImageResource(GlobalHelper.getResourceIdByName("drawable", "icon_read"));
				return result;
			}
			else {
				byte[] data = GlobalHelper.getConfiguration().getIcon(pIconName);
				if (data != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					imageView.setImageBitmap(bmp);
					return result;
				}
			}
		}
		// Reached for an empty name or when no source matched. The view is hidden and false is
		// returned, so callers can tell nothing was shown.
		imageView.setVisibility(View.GONE);
		return false;
	}
	
	
	public static void setAppImage(ImageView imageView, String pIconName, Resources res){

		// An empty name hides the view. Otherwise the OTA image is fetched with is_landscape false
		// and wrapped in a drawable.
		if (pIconName.equals("")) {
			imageView.setVisibility(View.GONE);
		} else {
			Bitmap bmp = OTAHelper.getAppImageByPara(pIconName, false, res);
			BitmapDrawable drawable = new BitmapDrawable(bmp);
			imageView.setImageDrawable(drawable);
		}
	}

	public static void setViewImage(Activity act, String paramName, int viewId, Resources res) {
		setViewImage(act, paramName, viewId, false, res);
	}
	
	public static void setViewImage(final Uri mOutputFileUri, ImageView pImageView, final Context pContext){
		 File imgFile = new  File(mOutputFileUri.getPath());
         if(imgFile.exists()){
        	 Bitmap myBitmap = BitmapHelper.decodeSampledBitmapFromResource(imgFile.getAbsolutePath(), 200, 200);
             pImageView.setImageBitmap(myBitmap);
             pImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
                          Intent intent = new Intent();
                          intent.setAction(android.content.Intent.ACTION_VIEW);
                          intent.setDataAndType(mOutputFileUri, "image/*"); 
                          pContext.startActivity(intent);
					}
				});
         }
	}
	
	public static void setViewImage(final Uri mOutputFileUri, ThumbItemView pImageView, final Context pContext){
		 File imgFile = new  File(mOutputFileUri.getPath());
		 final String ImageType = "image/*";
         if(imgFile.exists()){
             // Unlike the ImageView overload, no bitmap is set here. Only the tap handler that
             // opens the Uri is attached, and only if the file exists.
             pImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
                          Intent intent = new Intent();
                          intent.setAction(android.content.Intent.ACTION_VIEW);
                          intent.setDataAndType(mOutputFileUri, ImageType); 
                          pContext.startActivity(intent);
					}
				});
         }
	}
	
	public static void setViewImage(Activity act, String paramName, int viewId, boolean is_landscape, Resources res) {
		View view = act.findViewById(viewId);
		if (view != null) {
			Bitmap bmp = OTAHelper.getAppImageByPara(paramName, is_landscape, res);
			// Without an OTA image, the view falls back to the configured background.color.
			if (bmp == null) {
				int bgColor = OTAHelper.getColorByPara("background.color");
				view.setBackgroundColor(bgColor);
			} else {
				BitmapDrawable drawable = new BitmapDrawable(bmp);
				view.setBackgroundDrawable(drawable);
			}
		}
	}

	public static void setViewImage(Activity act, int imgResId, int viewId) {
		View view = act.findViewById(viewId);
		if (view!= null) {
			view.setBackgroundResource(imgResId);
		}
	}

	static Bitmap resizeImage(Bitmap bmp, int newWidth, int newHeight) {
		// Resize the bitmap
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		// The float cast avoids integer division, which would give 0 when shrinking. Example:
		// 400x200 to 100x100 gives factors 0.25 and 0.5.
		float scaleWidth = (float)newWidth / width;
		float scaleHeight = (float)newHeight / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * Class containing handler command id
	 * 
	 */
	public static class HandlerCommands {
		/**
		 * Show dialog
		 */
		public static int SHOW_DIALOG = 1;
		/**
		 * Show sync dialog
		 */
		public static int SHOW_SYNC_DIALOG = 2;
		/**
		 * Show hide confirm dialog
		 */
		public static int SHOW_HIDE_CONFIRM_DIALOG = 3;
	}
	
	public static void showProgress(Activity act, int title, int msg) {
		// showDialog takes only an id, so the title and message ids travel through these static
		// fields, and each call overwrites the previous ones.
		GlobalHelper.progress_title_res_id = title;
		GlobalHelper.progress_msg_res_id = msg;
		act.showDialog(0);
	}
	
	/**
	 * Show main menu or otp screen, depends on if a wallet exists.
	 * 
	 * @param activity
	 *            current activity
	 */
	public static void showMain(Activity activity) {
		Intent i = new Intent(activity, GlobalHelper.hasWallet ? MainMenuActivity.class : OtpActivity.class);
		// CLEAR_TOP removes any activities above the target if it is already in the task, and
		// finishing the caller keeps it off the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}

	public static String get_proto_icon(Dataset proto, Resources res){
		//Icon for proto
		String icon_name = "icon_prototype";
		// icon_prototype is kept unless the dataset or, failing that, its category has an image by
		// hasWalletImage. A DvException while loading the groups leaves the map null and skips the
		// category check.
		if (UIHelper.hasWalletImage(proto.getIcon(), res)) {
			icon_name = proto.getIcon();
		} else {
			//If Proto has no icon, use Cat icon
			Map<String, Datagroup> all_cat_map = null;
			try {
				all_cat_map = GlobalHelper.getVaultClient().getAllDatagroupsMap();
			} catch (DvException e) {
			}
			if (all_cat_map != null) {
				Datagroup cat = all_cat_map.get(proto.getCategoryUid());
				if (cat != null && UIHelper.hasWalletImage(cat.getIconName(), res)) {
					icon_name = cat.getIconName();
				}
			}
		}
		//End:  Icon for proto
		return icon_name;
	}
	
}
