package com.BriteTor.Ta.Main2.SharePages

/** The meeting screen's tabs; the ordinal is the pager position. */
enum class TabButtons { Home, Gallery, Web, Share }
