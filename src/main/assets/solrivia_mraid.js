// Solrivia MRAID 3.0: the creative's mraid object over the SDK's MraidJsInterface. The SDK serves
// it as mraid.js after window.MRAID_ENV; getters are answered natively, and the SDK reports back
// through mraid.onReady/onError/onStateChange/onViewableChange/onSizeChange/onExposureChange and
// mraid.nativeCallComplete.
(function (window) {
  if (window.mraid) return;
  var bridge = window.MraidJsInterface;
  var state = "loading";
  var viewable = false;
  var listeners = {};
  var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };

  function parse(text) {
    try { return JSON.parse(text); } catch (e) { return {}; }
  }

  function fire(event, args) {
    var current = (listeners[event] || []).slice();
    for (var i = 0; i < current.length; i++) {
      try { current[i].apply(null, args); } catch (e) { if (window.console) console.error(e); }
    }
  }

  window.mraid = {
    getVersion: function () { return "3.0"; },
    addEventListener: function (event, listener) {
      if (typeof listener === "function") (listeners[event] = listeners[event] || []).push(listener);
    },
    // Without a listener, removes every listener of the event.
    removeEventListener: function (event, listener) {
      var current = listeners[event] || [];
      for (var i = current.length - 1; i >= 0; i--) if (!listener || current[i] === listener) current.splice(i, 1);
    },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () { return bridge.getPlacementType(); },
    open: function (url) { bridge.open(url); },
    close: function () { bridge.close(); },
    unload: function () { bridge.unload(); },
    expand: function (url) { if (url === undefined) bridge.expand(); else bridge.expand(url); },
    resize: function () { bridge.resize(); },
    playVideo: function (url) { bridge.playVideo(url); },
    storePicture: function (url) { bridge.storePicture(url); },
    createCalendarEvent: function (parameters) { bridge.createCalendarEvent(JSON.stringify(parameters)); },
    supports: function (feature) { return bridge.supports(feature); },
    getLocation: function () { return parse(bridge.getLocation()); },
    getMaxSize: function () { return parse(bridge.getMaxSize()); },
    getScreenSize: function () { return parse(bridge.getScreenSize()); },
    getCurrentPosition: function () { return parse(bridge.getCurrentPosition()); },
    getDefaultPosition: function () { return parse(bridge.getDefaultPosition()); },
    getCurrentAppOrientation: function () { return parse(bridge.getCurrentAppOrientation()); },
    getOrientationProperties: function () {
      return { allowOrientationChange: orientationProperties.allowOrientationChange, forceOrientation: orientationProperties.forceOrientation };
    },
    setOrientationProperties: function (properties) {
      if (properties && properties.allowOrientationChange !== undefined) orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
      if (properties && properties.forceOrientation !== undefined) orientationProperties.forceOrientation = properties.forceOrientation;
      bridge.onOrientationPropertiesChanged(JSON.stringify(orientationProperties));
    },

    // Called by the SDK.
    onReady: function () {
      state = "default";
      fire("ready", []);
    },
    onError: function (message, action) { fire("error", [message, action]); },
    onStateChange: function (newState) {
      state = newState;
      fire("stateChange", [newState]);
    },
    onViewableChange: function (isViewable) {
      viewable = isViewable;
      fire("viewableChange", [isViewable]);
    },
    onSizeChange: function (width, height) { fire("sizeChange", [width, height]); },
    onExposureChange: function (json) {
      var exposure = parse(json);
      fire("exposureChange", [exposure.exposedPercentage, exposure.visibleRectangle, exposure.occlusionRectangles]);
    },
    // Native calls answer synchronously; nothing waits for their completion.
    nativeCallComplete: function () {}
  };
})(window);
