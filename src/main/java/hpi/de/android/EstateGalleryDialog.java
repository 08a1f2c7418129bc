/*
 * Dialog that pages through a real-estate object's thumbnail, site plan and map images with
 * previous and next buttons. The constructor keeps only the images that exist, wires each button
 * to move the selection by one, then selects the initial image. Every selection change goes
 * through setSelectedImage, which redraws the image and button states.
 */
package hpi.de.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hpi.de.android.model.BLCRealEstateObject;

import java.util.ArrayList;
import java.util.List;

public class EstateGalleryDialog extends Dialog {

    private List<Bitmap> mImages;
    private int mSelectedImage;

    public EstateGalleryDialog(Context context, BLCRealEstateObject realEstateObject, int initialImage) {
        super(context);
        mImages = new ArrayList<Bitmap>();

        setContentView(R.layout.dialog_estate_gallery);
        setTitle(context.getString(R.string.gallery));

        // Missing images are skipped, so indices shift: with no site plan, index 1 is the map
        // image.
        Bitmap bitmap = realEstateObject.getThumbnailImage();
        if (bitmap != null) {
            mImages.add(bitmap);
        }
        bitmap = realEstateObject.getSiteplanImage();
        if (bitmap != null) {
            mImages.add(bitmap);
        }
        bitmap = realEstateObject.getMapImage();
        if (bitmap != null) {
            mImages.add(bitmap);
        }

        Button prevButton = (Button) findViewById(R.id.previous_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedImage(mSelectedImage - 1);
            }
        });
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedImage(mSelectedImage + 1);
            }
        });

        // An out-of-range initialImage, or an empty list, leaves nothing selected and the image
        // and buttons in their layout state.
        setSelectedImage(initialImage);
    }

    public void setSelectedImage(int imageId) {
        // At index 0, previous asks for -1, which fails this check and changes nothing.
        if (imageId >= 0 && imageId < mImages.size()) {
            mSelectedImage = imageId;
            updateViews();
        }
    }

    public int getSelectedImage() {
        return mSelectedImage;
    }

    private void updateViews() {
        ImageView imageView = (ImageView)findViewById(R.id.imageview);
        imageView.setImageBitmap(mImages.get(mSelectedImage));

        Button prevButton = (Button) findViewById(R.id.previous_button);
        prevButton.setEnabled(mSelectedImage != 0);
        Button nextButton = (Button) findViewById(R.id.next_button);
        // With three images, next is enabled at 0 and 1 and disabled at 2.
        nextButton.setEnabled(mSelectedImage + 1 < mImages.size());
    }
}
