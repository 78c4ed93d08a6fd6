package drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import b0.i_2;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import h.r_2;
import h.v_2;

public abstract class DrawableResource<T extends Drawable> implements v_2<T>, r_2 {
    protected final T drawable;

    public DrawableResource(T drawable) {
        this.drawable = (T) i_2.d(drawable);
    }

    // Prepares the underlying bitmap for drawing ahead of time.
    @Override
    public void a() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).e().prepareToDraw();
        }
    }


    @NonNull
    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // A new drawable from the constant state gives each caller its own copy. Without a
        // constant state, the shared wrapped drawable itself is returned.
        return constantState == null ? drawable : (T) constantState.newDrawable();
    }
}
