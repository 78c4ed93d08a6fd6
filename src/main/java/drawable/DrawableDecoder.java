package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import exception.e_2;

import exception.f_2;

import h.v_2;

/**
 * Passes drawables through as resources without decoding them.
 */
public class DrawableDecoder implements f_2<Drawable, Drawable> {
    // Every drawable source is accepted.
    @Override
    public boolean a(@NonNull Drawable source, @NonNull e_2 options) {
        return true;
    }

    // Wraps the drawable as a resource without further decoding.
    @Nullable
    @Override
    public v_2<Drawable> b(@NonNull Drawable source, int width, int height, @NonNull e_2 options) {
        // Size and options are ignored, and a null source gives a null resource.
        return DefaultDrawableResource.create(source);
    }
}
