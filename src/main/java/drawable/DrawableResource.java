/*
 * Base Glide resource holding one non-null drawable. initialize warms the bitmap of bitmap and GIF
 * drawables before drawing. get hands each caller a new drawable from the constant state when one
 * exists, so per-caller changes such as bounds stay separate.
 */
package drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {
    protected final T drawable;

    public DrawableResource(T drawable) {
        // checkNotNull throws on null, so subclasses can rely on drawable being set.
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    // Prepares the underlying bitmap for drawing ahead of time.
    @Override
    public void initialize() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }


    @NonNull
    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state, every caller gets the same instance and shares its mutable
        // state.
        return constantState == null ? drawable : (T) constantState.newDrawable();
    }
}
