// The page's side of the nemt bridge: a page registers a function and passes its id to a nemt call;
// the app answers with __event.fireEvent(id[, result]), which calls that function once and forgets it.
var __event = {
    _next: 1,
    _events: {},
    register: function (callback) {
        var id = this._next++;
        this._events[id] = callback;
        return id;
    },
    fireEvent: function (id, result) {
        var callback = this._events[id];
        delete this._events[id];
        if (callback) {
            callback(result);
        }
    }
};
