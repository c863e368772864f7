package com.solrivia.mobile.ads

import com.solrivia.mobile.js.asJsTemplateHalf

/** The script that hands [command] to the creative's `solrivia.receiveCommand`, if solrivia.js is loaded. */
internal fun solriviaReceiveCommandScript(command: WebViewChannel.Command): String =
    "if (window.solrivia) { window.solrivia.receiveCommand(" +
        "`${command.action.asJsTemplateHalf()}`, `${command.payload.asJsTemplateHalf()}`); }"
