package com.BriteTor.Ta.MediaCodec

/** Video encoding settings the server gives at session entry (size, bit rate in kbps, key-frame interval, frames per second). */
class EncodingInfo {
    var wWidth: Short = 0
    var wHeight: Short = 0
    var wBitRate: Short = 0
    var wKeyFrame: Short = 0
    var wFramesPerSec: Short = 0
}
