// Hands the app's reply [status, payload, type] to the bridge set up by OverrideBrowserPasskeyApis.js.
(function () {
  if (window.__passkeyBridge) window.__passkeyBridge.onReply(JSON.parse('jsonString'));
})();
