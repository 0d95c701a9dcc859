package com.alverio.qicoDirect;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Annotating an AppGlideModule with @GlideModule leads Glide to generate a GlideApp class based on the API of other LibraryGlideModules in your app.
 * empty class, it is used to generate GlideApp
 */
@GlideModule
public class PscGlideModule extends AppGlideModule {
}
