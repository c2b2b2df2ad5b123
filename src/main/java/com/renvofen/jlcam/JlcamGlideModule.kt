package com.renvofen.jlcam

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Makes Glide's annotation processor generate GlideApp, which the previews load images with.
 */
@GlideModule
class JlcamGlideModule : AppGlideModule()
