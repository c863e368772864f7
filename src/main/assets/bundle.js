// Solrivia seed bundle: the JavaScript runtime the SDK starts when no newer bundle is cached.
// It answers the native calls (adService, adServiceRegistry, bidTokenService, flags, bridge) and
// reaches the device and the network through the native modules over the bridge.
var BUNDLE_VERSION = "1.0.0";
var CONFIG_URL = "https://sdk.adsdk.example/config.json";
var EXCHANGE_URL = "https://ortb.exchange.example/openrtb2/auction";
var EVENTS_URL = "https://events.exchange.example/v1/events";

var bridgeGlobal = this;

// ---- Bridge: calls to the native modules, over the message port (transport 2) or the pull queue.
var javaScriptEngineBridge = (function () {
  var nextId = 1;
  var pending = {};
  var queue = [];
  var waiter = null;
  var port = null;

  function settle(id, payload) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    if (payload && payload.error !== undefined && payload.error !== null) p.reject(new Error(String(payload.error)));
    else p.resolve(payload);
  }

  function drain() {
    var out = JSON.stringify(queue);
    queue = [];
    return out;
  }

  function send(message) {
    if (port) {
      port.postMessage(JSON.stringify({ t: "call", id: message.id, method: message.method, props: message.props }));
      return;
    }
    queue.push(message);
    if (waiter) {
      var w = waiter;
      waiter = null;
      w(drain());
    }
  }

  return {
    call: function (method, props) {
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        pending[id] = { resolve: resolve, reject: reject };
        send({ id: id, method: method, props: props || {} });
      });
    },
    // Transport 1: the native pump pulls the queued calls; an empty queue answers when a call comes.
    pullMessages: function () {
      if (queue.length > 0) return drain();
      return new Promise(function (resolve) { waiter = resolve; });
    },
    callResult: function (result) {
      settle(result.messageId, result.payload);
    },
    // Transport 2: calls and results travel over the named message port.
    activateMessagePort: function (name) {
      var p = bridgeGlobal[name];
      if (!p) throw new Error("message port " + name + " not found");
      p.onmessage = function (event) {
        var frame = JSON.parse(event.data);
        if (frame.t === "result") settle(frame.id, frame.payload);
      };
      port = p;
      var waiting = queue;
      queue = [];
      for (var i = 0; i < waiting.length; i++) send(waiting[i]);
      return "ok";
    }
  };
})();

function nativeCall(method, props) {
  return javaScriptEngineBridge.call(method, props);
}

function newId() {
  var s = "";
  for (var i = 0; i < 32; i++) {
    s += Math.floor(Math.random() * 16).toString(16);
    if (i === 7 || i === 11 || i === 15 || i === 19) s += "-";
  }
  return s;
}

function fetchJson(url, method, body) {
  return nativeCall("fetch", {
    url: url,
    method: method,
    headers: { "Content-Type": "application/json" },
    body: body === undefined ? null : JSON.stringify(body)
  }).then(function (payload) { return payload.data || payload; });
}

// ---- Flags: the remote configuration asked for at initialize.
var solriviaFlagsService = (function () {
  var flags = {};
  return {
    set: function (values) { flags = values || {}; },
    get: function (key) { return Object.prototype.hasOwnProperty.call(flags, key) ? String(flags[key]) : null; }
  };
})();

// ---- Events: queued and sent to the collector on flush.
var eventQueue = [];

function queueEvent(adId, name, errorCode, error, detail, ts, source) {
  eventQueue.push({
    adId: adId || null,
    name: name === undefined ? null : name,
    errorCode: errorCode === undefined ? null : errorCode,
    error: error === undefined ? null : error,
    detail: detail === undefined ? null : detail,
    ts: ts === undefined ? Date.now() : ts,
    source: source === undefined ? "js" : source
  });
}

function flushEvents() {
  if (eventQueue.length === 0) return Promise.resolve("0");
  var batch = eventQueue;
  eventQueue = [];
  return fetchJson(EVENTS_URL, "POST", { sdkVersion: BUNDLE_VERSION, events: batch })
    .then(function () { return String(batch.length); }, function (e) {
      eventQueue = batch.concat(eventQueue);
      throw e;
    });
}

// ---- Ads: one service per ad (or the global one for an ad with its own engine).
function AdServiceInstance(adId) {
  this.adId = adId;
  this.bids = {};
  this.displayed = null;
  this.commands = [];
  this.destroyed = false;
}

AdServiceInstance.prototype.props = function (extra) {
  var p = extra || {};
  if (this.adId) p.adId = this.adId;
  return p;
};

AdServiceInstance.prototype.sendEvent = function (name, errorCode, error, detail, ts, source) {
  queueEvent(this.adId, name, errorCode, error, detail, ts, source);
  return "ok";
};

AdServiceInstance.prototype.flushLogs = function () {
  return flushEvents();
};

AdServiceInstance.prototype.init = function (paramsJson) {
  var params = JSON.parse(paramsJson);
  this.key = params.key;
  this.pluginName = params.pluginName;
  return fetchJson(CONFIG_URL, "GET").then(function (response) {
    if (response.status === 200) solriviaFlagsService.set(JSON.parse(response.body).flags);
    return "ok";
  }, function () { return "ok"; });
};

function bidRequest(payload, app, device) {
  var size = payload.adSize || { width: 320, height: 480 };
  var privacy = payload.privacyParams || {};
  return {
    id: newId(),
    imp: [{
      id: "1",
      banner: { w: size.width, h: size.height },
      rwdd: payload.rewarded ? 1 : 0,
      bidfloor: payload.bidFloor || 0,
      tagid: payload.placementName || null
    }],
    app: app,
    device: device,
    user: { id: payload.userId || null, age: payload.age || null, gender: payload.gender || null },
    regs: { gdpr: privacy.gdprApplies === true ? 1 : privacy.gdprApplies === false ? 0 : null, us_privacy: privacy.usPrivacy || null },
    consent: privacy.iabConsentString || null,
    test: payload.testMode ? 1 : 0,
    ext: { customProps: payload.customProps || null, bidOnly: payload.bidOnly || false, mediationAdFormat: payload.mediationAdFormat || null }
  };
}

AdServiceInstance.prototype.load = function (payload) {
  var self = this;
  var app, device;
  return nativeCall("appDataService.getAppData", self.props())
    .then(function (a) { app = a.value || a.data || a; return nativeCall("deviceDataService.getDeviceData", self.props()); })
    .then(function (d) {
      device = d.value || d.data || d;
      return fetchJson(EXCHANGE_URL, "POST", bidRequest(payload, app, device));
    })
    .then(function (response) {
      if (response.status === 204) return JSON.stringify({ error: "no bid" });
      if (response.status !== 200) return JSON.stringify({ error: "bid request failed: " + response.status });
      var answer = JSON.parse(response.body);
      var bid = answer.seatbid && answer.seatbid[0] && answer.seatbid[0].bid && answer.seatbid[0].bid[0];
      if (!bid) return JSON.stringify({ error: "no bid" });
      var requestId = newId();
      self.bids[requestId] = { bidId: bid.id, price: bid.price, state: "loaded" };
      self.sendEvent("bid-success", undefined, undefined, "price=" + bid.price);
      var scene = {
        type: "WebView", html: bid.adm, clickBrowser: 1, elements: [{ type: "Button", action: "close" }],
        adChoicesUrl: "https://sdk.adsdk.example/adchoices.html"
      };
      return JSON.stringify({
        responseInfo: { price: bid.price, requestId: requestId, bidId: bid.id, expSec: bid.exp },
        scenes: [scene],
        fallbackScene: { type: "WebView", html: "<html><body style=\"margin:0;background:#1e5aa8\"></body></html>" }
      });
    })
    .then(null, function (e) { return JSON.stringify({ error: String(e && e.message ? e.message : e) }); });
};

AdServiceInstance.prototype.bidState = function (requestId, state) {
  var bid = this.bids[requestId];
  if (!bid) throw new Error("unknown bid " + requestId);
  bid.state = state;
  return state;
};

AdServiceInstance.prototype.setDisplayedBid = function (requestId) {
  this.displayed = requestId;
  this.sendEvent("bid-displayed", undefined, undefined, requestId);
  return this.bidState(requestId, "displayed");
};
AdServiceInstance.prototype.notifyBidWin = function (requestId) {
  this.sendEvent("bid-win", undefined, undefined, requestId);
  return this.bidState(requestId, "won");
};
AdServiceInstance.prototype.notifyBidLoss = function (winnerNetwork, winnerPrice, requestId) {
  this.sendEvent("bid-loss", undefined, undefined, winnerNetwork + ":" + winnerPrice);
  return this.bidState(requestId, "lost");
};
AdServiceInstance.prototype.releaseBid = function (requestId) {
  var state = this.bidState(requestId, "released");
  delete this.bids[requestId];
  return state;
};

AdServiceInstance.prototype.onAdError = function (error) { return this.sendEvent("ad-error", undefined, error); };
AdServiceInstance.prototype.onAdClick = function () { return this.sendEvent("ad-click"); };
AdServiceInstance.prototype.onAdClose = function () { return this.sendEvent("ad-close"); };
AdServiceInstance.prototype.onAdDisplay = function () { return this.sendEvent("ad-display"); };
AdServiceInstance.prototype.onAdLoad = function () { return this.sendEvent("ad-load"); };
AdServiceInstance.prototype.onSceneClick = function (sceneIndex, url) {
  return this.sendEvent("scene-click", undefined, undefined, sceneIndex + " " + url);
};
AdServiceInstance.prototype.onSceneElementClick = function (sceneIndex, elementIndex) {
  return this.sendEvent("scene-element-click", undefined, undefined, sceneIndex + " " + elementIndex);
};
AdServiceInstance.prototype.onSceneError = function (sceneIndex, error) {
  return this.sendEvent("scene-error", undefined, error, String(sceneIndex));
};

// Commands a creative sends through the web view channel; "close" dismisses the ad through its
// view controller, which banners and full-screen ads both wire.
AdServiceInstance.prototype.receiveWebViewCommand = function (action, payload) {
  this.commands.push({ action: action, payload: payload });
  this.sendEvent("webview-command", undefined, undefined, action);
  if (action === "close") {
    nativeCall("adViewController.dismiss", this.props());
  }
  return "ok";
};

AdServiceInstance.prototype.subscribe = function () {
  return nativeCall("webViewChannel.subscribe", this.props());
};

AdServiceInstance.prototype.onDestroy = function () {
  this.destroyed = true;
  this.sendEvent("ad-destroy");
  return flushEvents().then(null, function () { return "0"; });
};

var adService = new AdServiceInstance(null);

var webViewChannel = {
  receiveCommand: function (action, payload) { return adService.receiveWebViewCommand(action, payload); }
};

// Events of dialogs the bundle drives through the adDialog module.
var adDialogEvents = {
  dispatch: function (json) {
    var event = JSON.parse(json);
    queueEvent(null, "ad-dialog-" + event.event, undefined, event.error, event.url);
    return "ok";
  }
};

var adServiceRegistry = (function () {
  var instances = {};
  return {
    create: function (adId) {
      var instance = new AdServiceInstance(adId);
      instances[adId] = instance;
      instance.subscribe();
      return "ok";
    },
    get: function (adId) { return instances[adId]; },
    destroy: function (adId) {
      var instance = instances[adId];
      delete instances[adId];
      return instance ? instance.onDestroy() : "ok";
    }
  };
})();

// ---- Bid token: the params with the app and device data, as one opaque string.
var bidTokenService = {
  get: function (paramsJson) {
    var params = JSON.parse(paramsJson);
    var app;
    return nativeCall("appDataService.getAppData", {})
      .then(function (a) { app = a.value || a.data || a; return nativeCall("deviceDataService.getDeviceData", {}); })
      .then(function (d) {
        var token = { v: BUNDLE_VERSION, ts: Date.now(), params: params, app: app, device: d.value || d.data || d };
        return encodeURIComponent(JSON.stringify(token));
      });
  }
};

adService.subscribe();

var status = JSON.stringify({ loaded: true, version: BUNDLE_VERSION, bridge: { max: 2 } });
status;
