/*
 * Builds a fixed promotional layout out of a merchant logo, a partnership logo, a description
 * image, a tint colour and a row of payment-option images, and renders it to a square bitmap. init
 * inflates the layout and wires the adapter; callers fill the content through the setters and then
 * call createScreenshot. The inner content view is scaled to fit the smaller side of this view, on
 * its first global layout and again on every size change. This keeps the content's own pixel size
 * unchanged while it is shown on screen.
 */
package tap.gocollect.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tap.gocollect.Helpers.BitmapUtils;
import tap.gocollect.R;

/**
 *
 * A view that can be converted to a bitmap.
 */

public final class AnnouncementView extends ConstraintLayout {

    private ImageView descriptionImageView;

    private ImageView merchantLogoImageView;

    private ImageView partnershipLogoImageView;

    private ImageView blackGradientImageView;

    private ConstraintLayout contentView;

    private RecyclerView paymentOptionsRecyclerView;

    private PaymentOptionsAdapter paymentOptionsAdapter;

    private View rootView;

    /**
     * Width and height, in pixels, of the square bitmap that createScreenshot returns.
     */
    final private static int contentViewPixelSize = 1080;

    /**
     * Feeds the payment-option bitmaps to the RecyclerView, one ImageView cell per bitmap.
     */
    private final class PaymentOptionsAdapter extends RecyclerView.Adapter<PaymentOptionsAdapter.ViewHolder> {
        private ArrayList<Bitmap> images;

        PaymentOptionsAdapter(ArrayList<Bitmap> images) {
            setImages(images);
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            ViewHolder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }

            void setImage(Bitmap image) {
                imageView.setImageBitmap(image);
            }
        }

         /**
          * Replaces the whole list and redraws all cells. The list must not be null, because
          * getItemCount reads its size.
          */
         void setImages(ArrayList<Bitmap> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PaymentOptionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast needs the root element of payment_option_image_cell to be an ImageView.
            ImageView imageView = (ImageView)LayoutInflater.from(parent
                    .getContext())
                    .inflate(R.layout.payment_option_image_cell, parent, false);
            return new ViewHolder(imageView);
        }


        public void onBindViewHolder(@NonNull PaymentOptionsAdapter.ViewHolder holder, int position) {
                holder.setImage(this.images.get(position));
        }

        public int getItemCount() {
            // Shows no more than six images: with nine bitmaps only the first six are bound, and
            // with four all four are.
            return Math.min(images.size(), 6);
        }
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        merchantLogoImageView.setImageBitmap(merchantLogo);
    }

    public void setPartnershipLogo(Bitmap partnershipLogo) {
        partnershipLogoImageView.setImageBitmap(partnershipLogo);
    }

    public void setBackgroundTintColor(String colorHex) {
        // This colour is used when null is passed. Color.parseColor throws
        // IllegalArgumentException for any string it cannot parse.
        String finalColorHex = "#FF0031";
        if(colorHex != null) { finalColorHex = colorHex; }
        blackGradientImageView.setBackgroundColor(Color.parseColor(finalColorHex));
    }

    public void setPaymentOptionsImages(ArrayList<Bitmap> paymentOptionsImages) {
        paymentOptionsAdapter.setImages(paymentOptionsImages);
    }

    public void setDescriptionImage(int resourceId) {
        descriptionImageView.setImageResource(resourceId);
    }

    public Bitmap createScreenshot() {
        // The bitmap size comes from the content view's layout params, so these must be fixed
        // positive pixel sizes. Bitmap.createBitmap rejects zero or negative sizes, such as those
        // used by MATCH_PARENT or WRAP_CONTENT.
        Bitmap bitmap = Bitmap.createBitmap(
                contentView.getLayoutParams().width,
                contentView.getLayoutParams().height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Lays the content out at its full declared size before drawing, so the capture does not
        // depend on the on-screen scale or position.
        contentView.layout(0,0,
                contentView.getLayoutParams().width,
                contentView.getLayoutParams().height);
        contentView.draw(canvas);

        // Both dimensions are passed as 1080, whatever size the content view declares.
        return BitmapUtils.getResizedBitmap(bitmap, contentViewPixelSize, contentViewPixelSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rescales whenever this view's size changes, so the content keeps fitting the new bounds.
        updateContentScale();
    }

    public AnnouncementView(Context context) {
        super(context);
        init(context);
    }

    public AnnouncementView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnnouncementView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        rootView = inflate(context, R.layout.announcement_view, this);
        contentView = rootView.findViewById(R.id.contentView);

        merchantLogoImageView = rootView.findViewById(R.id.merchantLogoImageView);
        partnershipLogoImageView = rootView.findViewById(R.id.partnershipLogoImageView);
        descriptionImageView = rootView.findViewById(R.id.descriptionImageView);
        blackGradientImageView = rootView.findViewById(R.id.blackGradientImageView);
        paymentOptionsRecyclerView = rootView.findViewById(R.id.paymentOptionsRecyclerView);

        // Starting with an empty list means the RecyclerView can measure before any images are
        // set.
        paymentOptionsAdapter = new PaymentOptionsAdapter(new ArrayList<>());
        paymentOptionsRecyclerView.setAdapter(paymentOptionsAdapter);
        // The content width is zero until the first layout pass, so the first scale is computed
        // from this one-shot listener.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run only once; later resizes are handled by
                // onSizeChanged.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateContentScale();
            }
        });
    }

    private void updateContentScale() {
        // Scales to the smaller side so the square content fits. For example, with this view at
        // 540x720 and the content 1080 wide, minSize is 540 and the ratio is 0.5.
        float minSize = Math.min(getWidth(), getHeight());
        float contentViewSize = contentView.getWidth();

        //we need both the minSize and the contentViewSize to be non zero because
        //we are going to compute a ratio based on these two
        if(minSize * contentViewSize == 0) {
            return;
        }

        float ratio = minSize/contentViewSize;

        // The same ratio on both axes keeps the content's aspect ratio.
        contentView.setScaleX(ratio);
        contentView.setScaleY(ratio);
    }

}
