package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

final class DefaultDrawableResource extends DrawableResource<Drawable> {
    private DefaultDrawableResource(Drawable drawable) {
        super(drawable);
    }

    @Nullable
    static Resource<Drawable> create(@Nullable Drawable drawable) {
        // A null drawable yields no resource rather than a wrapper.
        return drawable != null ? new DefaultDrawableResource(drawable) : null;
    }


    // Estimated size in bytes, four bytes per pixel, at least 1.
    @Override
    public int getSize() {
        // For example, 100 x 50 gives 20000. Drawables without an intrinsic size report -1, so the
        // floor keeps the result at least 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }


    // Runtime class of the wrapped drawable.
    @NonNull
    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
