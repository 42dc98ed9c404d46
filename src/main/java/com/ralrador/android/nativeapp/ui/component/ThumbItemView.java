/*
 * Looks up the element's dataset definition to choose between two display paths. For a file
 * element, it shows a decrypted copy kept in the plain app folder, capped at 200 pixels. The
 * encrypted original is decrypted on first use. If that path places no image, the base64 thumbnail
 * is decoded into an 80x80 image instead. Either path appends an 80x80 "expander" icon when the
 * element has child elements.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.business.helper.UIHelper;

import java.io.File;

import org.bouncycastle.util.encoders.Base64;

/**
 * Shows a card element's image file, or its base64 encoded thumbnail when no file is available.
 */
@SuppressLint("ViewConstructor")
public class ThumbItemView extends LinearLayout 
{
	private CardElement mCardElement = null;
	/**
	 * Stays null until one of the two paths adds an image; setImage() reads it to decide whether
	 * the thumbnail fallback is needed.
	 */
	private ImageView mImage = null;
	private Context mContext = null;

	public ThumbItemView(Context context, CardElement element)
	{
		super(context);
		mCardElement = element;
        mContext = context;

		setOrientation(HORIZONTAL);

        setImage();
	}

    private void setImage()
    {
        DatasetElement datasetElement;

        try
        {
            // The definition is looked up by the prototype element uid. On DvException the method
            // returns before any view is added, so the row stays empty and even the thumbnail
            // fallback is skipped.
            datasetElement = GlobalHelper.getVaultClient().getDatasetElement(mCardElement.getPrototypeElementUid());
        }
        catch (DvException e)
        {
            return;
        }

        // field type 6 marks a file element
        boolean isFileElement = datasetElement.getFieldType() == 6;

        if (isFileElement)
        {
            // The element uid plus the file name forms one name that is used in both the encrypted
            // and the plain folder, so the plain copy can be found on later calls.
            String filename = mCardElement.getUid() + "_" + mCardElement.getFileName();

            File noBackupFilesDir = FileHelper.getApplicationFileFolderPlain(mContext);

            File outFile = new File(noBackupFilesDir, filename);

            // Decryption runs only when no plain copy exists yet. After that, the existing copy is
            // reused.
            if (!outFile.exists())
            {
                File inFile = new File(FileHelper.getApplicationFileFolderEncrypted(mContext), filename);

                FileHelper.decryptFile(inFile, outFile);
            }

            // Checked again because decryption may not produce the file. In that case mImage stays
            // null and the thumbnail path below runs.
            if (outFile.exists())
            {
                Uri photoUri = Uri.fromFile(outFile);

                ImageView tempImage = new ImageView(mContext);
                LayoutParams lpFile = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tempImage.setLayoutParams(lpFile);
                tempImage.setMaxHeight(200);
                tempImage.setMaxWidth(200);
                tempImage.setPadding(5, 5, 5, 5);

                UIHelper.setViewImage(photoUri, tempImage, mContext);

                mImage = tempImage;

                setGravity(Gravity.CENTER_HORIZONTAL);
                addView(mImage);

                if (mCardElement.getElements().isEmpty() == false)
                {
                    ImageView md_expander = new ImageView(mContext);
                    md_expander.setImageResource(GlobalHelper.getResourceIdByName("drawable", "expander"));
                    md_expander.setPadding(4, 2, 4, 2);
                    addView(md_expander, new LinearLayout.LayoutParams(80, 80));
                }
            }
        }

        // Also reached for any element whose field type is not 6.
        if (mImage == null)
        {
            setSimpleImage();
        }
    }
	
	private void setSimpleImage()
	{
		mImage = new ImageView(mContext);
		// setImage(CardElement) writes into mImage, so the ImageView must be created first.
		setImage(mCardElement);
		
		mImage.setPadding(4, 2, 4, 2);
		addView(mImage, new LinearLayout.LayoutParams(80, 80));
		
		if (mCardElement.getElements().isEmpty() == false)
		{
			ImageView md_expander = new ImageView(mContext);
			md_expander.setImageResource(GlobalHelper.getResourceIdByName("drawable", "expander"));
			md_expander.setPadding(4, 2, 4, 2);
			addView(md_expander, new LinearLayout.LayoutParams(80, 80));
		}
		
	}

	/**
	 * Public, but it requires mImage to be non-null. The thumbnail is base64-decoded into bytes.
	 * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which leaves the
	 * image view blank.
	 */
	public void setImage(CardElement element)
	{
		byte[] data = Base64.decode(element.getThumbnail().data);
		
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		mImage.setImageBitmap(bmp);
	}
}
