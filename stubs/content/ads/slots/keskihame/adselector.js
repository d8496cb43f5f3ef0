// Slot ad selector of app "keskihame": one booked campaign, a house ad for every slot; the least shown enabled ad wins.
var adSelector = (function () {
    var ads = [{id: "house-ad", url: "{{base}}/ads/packages/house-ad.zip"}];
    var enabled = {};
    var shown = {};
    var instance = {
        getAdList: function () { return ads; },
        enableAd: function (id) { enabled[id] = true; },
        getAd: function (query) {
            var best = null;
            ads.forEach(function (ad) {
                var count = shown[query.slotName + ad.id] || 0;
                if (enabled[ad.id] && (best == null || count < best.count)) best = {id: ad.id, count: count};
            });
            return best && {id: best.id};
        },
        didShowAdForSlot: function (id, slot) { shown[slot + id] = (shown[slot + id] || 0) + 1; },
        didNotShowAdForSlot: function (id, slot) {},
        getState: function () { return JSON.stringify(shown); },
        setState: function (state) { shown = JSON.parse(state); }
    };
    return {getInstance: function () { return instance; }};
})();
