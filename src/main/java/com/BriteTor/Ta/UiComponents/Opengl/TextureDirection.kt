package com.BriteTor.Ta.UiComponents.Opengl

/** Where a texture's frames come from; picks its texture coordinates. */
enum class TextureDirection { Decoding, FrontFacingCamera, BackFacingCamera, TomskCamera }
