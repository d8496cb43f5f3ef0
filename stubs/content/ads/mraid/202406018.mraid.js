// MRAID 3 bridge for ads shown in this app's web views: state, placement, viewability and events.
(function () {
    if (window.mraid) return;
    var listeners = {};
    var state = "loading";
    var viewable = false;
    function fire(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }
    window.mraid = {
        getVersion: function () { return "3.0"; },
        getState: function () { return state; },
        getPlacementType: function () { return "inline"; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return listener !== undefined && l !== listener; });
        },
        open: function (url) { window.location.href = url; },
        close: function () { state = "hidden"; fire("stateChange", state); },
        supports: function () { return false; },
        _setReady: function () { state = "default"; fire("ready"); fire("stateChange", state); },
        _setViewable: function (value) { viewable = !!value; fire("viewableChange", viewable); }
    };
    if (document.readyState !== "loading") window.mraid._setReady();
    else document.addEventListener("DOMContentLoaded", function () { window.mraid._setReady(); });
})();
