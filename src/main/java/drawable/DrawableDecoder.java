/*
 * Plugs into Glide as a decoder from a Drawable source to a Drawable resource. It wraps the source
 * in DefaultDrawableResource and ignores width, height and options, so no resizing happens.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    // Every drawable source is accepted.
    @Override
    public boolean handles(@NonNull Drawable source, @NonNull Options options) {
        return true;
    }

    // Wraps the drawable as a resource without further decoding.
    @Nullable
    @Override
    public Resource<Drawable> decode(@NonNull Drawable source, int width, int height, @NonNull Options options) {
        // create returns null for a null drawable, which gives Glide no resource.
        return DefaultDrawableResource.create(source);
    }
}
