package com.solrivia.mobile

sealed class BidResult {
    data class Success(
        val responseData: ResponseData,
    ) : BidResult() {
        public var onExpired: (() -> Unit)? = null

        internal var notifyLossAction: ((String?, Double?) -> Unit)? = null
        internal var notifyWinAction: (() -> Unit)? = null

        /**
         * Call this when the bid was lost (another network won).
         *
         * @param winnerNetwork The name of the winning network
         * @param winnerPrice   The price of the winning bid
         */
        fun notifyLoss(winnerNetwork: String, winnerPrice: Double) {
            notifyLossAction?.invoke(winnerNetwork, winnerPrice)
        }

        /**
         * Call this when the bid was won.
         */
        fun notifyWin() {
            notifyWinAction?.invoke()
        }
    }

    data class Failure(
        public val error: String
    ) : BidResult()
}
