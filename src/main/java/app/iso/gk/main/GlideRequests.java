/*
 * Wraps Glide's request manager so every builder it hands out has the app's own types,
 * GlideRequest for single loads and GlideRequests for chained settings. The creation step `as`
 * builds a GlideRequest, and the typed overrides cast what the base methods return. The casts hold
 * only because the base class creates its requests through that overridden `as`. Default options
 * passed in are stored as GlideOptions, so later requests start from the app's options type.
 */
package app.iso.gk.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {return new GlideRequest<>(glide, this, resourceClass, context);}

    @NonNull
    @SuppressWarnings("CheckResult")
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {return (GlideRequests) super.applyDefaultRequestOptions(options);}

    @SuppressWarnings("CheckResult")
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {return (GlideRequests) super.setDefaultRequestOptions(options);}

    @NonNull
    @Override
    public synchronized GlideRequests clearOnStop() {return (GlideRequests) super.clearOnStop();}

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {return (GlideRequests) super.addDefaultRequestListener(listener);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {return (GlideRequest<Bitmap>) super.asBitmap();}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {return (GlideRequest<GifDrawable>) super.asGif();}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {return (GlideRequest<Drawable>) super.asDrawable();}

    @SuppressLint("CheckResult")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {return (GlideRequest<Drawable>) super.load(bitmap);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {return (GlideRequest<Drawable>) super.load(drawable);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {return (GlideRequest<Drawable>) super.load(string);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {return (GlideRequest<Drawable>) super.load(uri);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {return (GlideRequest<Drawable>) super.load(file);}

    @SuppressLint("CheckResult")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable @RawRes @DrawableRes Integer resourceId) {return (GlideRequest<Drawable>) super.load(resourceId);}

    @NonNull
    @CheckResult
    @Deprecated
    @Override
    public GlideRequest<Drawable> load(@Nullable URL url) {return (GlideRequest<Drawable>) super.load(url);}

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {return (GlideRequest<Drawable>) super.load(bytes);}

    /**
     * This is the catch-all for models that none of the typed overloads match.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {return (GlideRequest<Drawable>) super.load(model);}

    /**
     * The result is the cached file, not a decoded image, so each request here is typed to File.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {return (GlideRequest<File>) super.downloadOnly();}

    @Override @NonNull @CheckResult public GlideRequest<File> download(@Nullable Object model) {return (GlideRequest<File>) super.download(model);}

    @Override @NonNull @CheckResult public GlideRequest<File> asFile() {return (GlideRequest<File>) super.asFile();}

    @SuppressWarnings("NullableProblems")
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {if (toSet instanceof GlideOptions) super.setRequestOptions(toSet); else super.setRequestOptions(new GlideOptions().apply(toSet));}
}
