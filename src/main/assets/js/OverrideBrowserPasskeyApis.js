// Routes the page's navigator.credentials.create/get passkey calls to the app's
// AndroidPasskeyWebListener bridge; the app answers through ReplyToPasskeyRequest.js.
(function () {
  if (window.__passkeyBridge || !window.AndroidPasskeyWebListener || !navigator.credentials) return;
  var pending = null;
  function toB64Url(buffer) {
    var bytes = new Uint8Array(buffer.buffer ? buffer.buffer : buffer), s = '';
    for (var i = 0; i < bytes.length; i++) s += String.fromCharCode(bytes[i]);
    return btoa(s).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }
  function fromB64Url(text) {
    var s = atob(text.replace(/-/g, '+').replace(/_/g, '/')), bytes = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) bytes[i] = s.charCodeAt(i);
    return bytes.buffer;
  }
  function encode(value) {
    if (value instanceof ArrayBuffer || ArrayBuffer.isView(value)) return toB64Url(value);
    if (Array.isArray(value)) return value.map(encode);
    if (value && typeof value === 'object') {
      var out = {};
      for (var key in value) out[key] = encode(value[key]);
      return out;
    }
    return value;
  }
  function credentialOf(json) {
    var response = {};
    for (var key in json.response) {
      var v = json.response[key];
      response[key] = (typeof v === 'string' && key !== 'transports') ? fromB64Url(v) : v;
    }
    return {
      id: json.id, type: json.type, rawId: fromB64Url(json.rawId), response: response,
      authenticatorAttachment: json.authenticatorAttachment || null,
      getClientExtensionResults: function () { return json.clientExtensionResults || {}; }
    };
  }
  function ask(type, options, original) {
    if (!options || !options.publicKey) return original(options);
    return new Promise(function (resolve, reject) {
      pending = { resolve: resolve, reject: reject };
      window.AndroidPasskeyWebListener.onPasskeyRequest(JSON.stringify({ type: type, request: JSON.stringify(encode(options.publicKey)) }));
    });
  }
  var create = navigator.credentials.create.bind(navigator.credentials);
  var get = navigator.credentials.get.bind(navigator.credentials);
  navigator.credentials.create = function (options) { return ask('create', options, create); };
  navigator.credentials.get = function (options) { return ask('get', options, get); };
  window.__passkeyBridge = {
    // reply: [status, payload, type]; payload is the credential JSON or an error message.
    onReply: function (reply) {
      var p = pending;
      pending = null;
      if (!p) return;
      if (reply[0] === 'success') p.resolve(credentialOf(reply[1]));
      else p.reject(new DOMException(String(reply[1]), 'NotAllowedError'));
    }
  };
})();
