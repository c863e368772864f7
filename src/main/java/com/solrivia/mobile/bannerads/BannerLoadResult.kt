package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ResponseData

/** Outcome of [BannerView.load]: the winning bid's [ResponseData], or why no ad was loaded. */
sealed class BannerLoadResult

data class BannerLoadSuccess(val responseData: ResponseData) : BannerLoadResult()

data class BannerLoadFailure(val error: String) : BannerLoadResult()
