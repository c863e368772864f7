package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ResponseData

/** Outcome of [InterstitialAdBase.load]: the winning bid's [ResponseData], or why no ad was loaded. */
sealed class InterstitialLoadResult

data class InterstitialLoadSuccess(val responseData: ResponseData) : InterstitialLoadResult()

data class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()
