// Solrivia creative bridge: the creative's side of the SDK's SolriviaJsInterface. The SDK runs this
// script once the creative page has loaded (then fires a "solriviaready" window event); native
// commands arrive through solrivia.receiveCommand(action, payload).
(function (window) {
  if (window.solrivia) return;
  var bridge = window.SolriviaJsInterface;
  var listeners = [];

  window.solrivia = {
    // A command for the SDK's JS runtime; an object payload is sent as JSON text.
    sendCommand: function (action, payload) {
      if (payload !== undefined && payload !== null && typeof payload !== "string") payload = JSON.stringify(payload);
      bridge.sendCommand(action, payload === undefined ? null : payload);
    },
    switchScene: function (scene) { bridge.switchScene(scene); },
    close: function () { bridge.close(); },
    setNativeCloseVisible: function (visible) { bridge.setNativeCloseVisible(!!visible); },
    // listener(action, payload) receives the commands the SDK sends to the creative.
    addEventListener: function (event, listener) {
      if (event === "command" && typeof listener === "function") listeners.push(listener);
    },
    removeEventListener: function (event, listener) {
      for (var i = listeners.length - 1; i >= 0; i--) if (listeners[i] === listener) listeners.splice(i, 1);
    },
    receiveCommand: function (action, payload) {
      var current = listeners.slice();
      for (var i = 0; i < current.length; i++) {
        try { current[i](action, payload); } catch (e) { if (window.console) console.error(e); }
      }
    }
  };

  if (typeof window.dispatchEvent === "function" && typeof Event === "function") {
    window.dispatchEvent(new Event("solriviaready"));
  }
})(window);
