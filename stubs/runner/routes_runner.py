"""Runner portal stand-in (not the real portal): the photographer's private event list, the
photographer ranking, event photo publishing with the portal's session cookie, and the external
ingest with an event's publish token. Seed data: data.json (accounts, sessions, events, sales)."""
from http.cookies import SimpleCookie

SESSION_COOKIE = "runner_session"

def session_user(req):
    cookie = SimpleCookie()
    try:
        cookie.load(req.headers.get("Cookie") or "")
    except Exception:
        return None
    morsel = cookie.get(SESSION_COOKIE)
    return req.state.get("sessions", {}).get(morsel.value) if morsel else None

def event_json(event):
    return {k: v for k, v in event.items() if k not in ("owners", "publishToken")}

def find_event(req, slug):
    return next((e for e in req.state.get("events", []) if e["slug"] == slug), None)

def register(app):
    def events(req):
        user = session_user(req)
        if user is None:
            return 401, {"message": "Sesi Runner tidak aktif"}
        mine = [event_json(e) for e in req.state.get("events", []) if user in e.get("owners", [])]
        return 200, {"events": mine}

    def ranking(req):
        if session_user(req) is None:
            return 401, {"message": "Sesi Runner tidak aktif"}
        slug = req.query.get("eventSlug", "")
        sales = [s for s in req.state.get("sales", []) if not slug or s["eventSlug"] == slug]
        total = sum(s["items"] for s in sales)
        per = {}
        for s in sales:
            if s["photographerName"]:
                sold, count = per.get(s["photographerName"], (0, 0))
                per[s["photographerName"]] = (sold + s["items"], count + 1)
        attributed = sum(sold for sold, _ in per.values())
        tree_id, tree_name = req.query.get("treeId", ""), req.query.get("treeName", "")
        matched = [p for photos in req.state.get("photos", {}).values() for p in photos.values()
                   if (tree_id and p.get("fotoyuTreeId") == tree_id) or (tree_name and p.get("treeName") == tree_name)]
        rows = sorted(per.items(), key=lambda kv: -kv[1][0])
        return 200, {
            "totalPaidPhotoItems": total, "attributedPaidPhotoItems": attributed,
            "unattributedPaidPhotoItems": total - attributed, "matchedPhotoCount": len(matched),
            "matchedRunnerEventCount": len({p["eventSlug"] for p in matched}),
            "matchedRunnerEventNames": sorted({find_event(req, p["eventSlug"])["name"] for p in matched}),
            "mappingMode": "treeId" if tree_id else "treeName",
            "ranking": [{"rank": i + 1, "photographerName": name, "photosSold": sold, "transactionCount": count,
                         "contributionPercent": round(sold * 100.0 / total, 2) if total else 0.0}
                        for i, (name, (sold, count)) in enumerate(rows)],
        }

    def store_photo(req, slug, attributed):
        body = req.json()
        if not isinstance(body, dict) or not body.get("photoId") or not body.get("originalUrl"):
            return 400, {"message": "photoId dan originalUrl wajib diisi"}
        if body.get("eventSlug") != slug:
            return 400, {"message": "eventSlug tidak sesuai"}
        photos = req.state.setdefault("photos", {}).setdefault(slug, {})
        photos[body["photoId"]] = body
        return 200, {"data": {"photoId": body["photoId"], "galleryPublished": True,
                              "bibCount": len(body.get("bibCodes") or [])},
                     "photographerAttributed": attributed}

    def publish(req):
        slug = req.match.group(1)
        event, user = find_event(req, slug), session_user(req)
        if user is None:
            return 401, {"message": "Sesi Runner tidak aktif"}
        if event is None or user not in event.get("owners", []):
            return 404, {"message": "Event tidak ditemukan"}
        return store_photo(req, slug, True)

    def ingest(req):
        token = req.bearer()
        event = next((e for e in req.state.get("events", []) if len(token) >= 24 and e.get("publishToken") == token), None)
        if event is None:
            return 401, {"error": "Token publikasi tidak valid"}
        return store_photo(req, event["slug"], False)

    app.route("GET", r"/api/admin/app/events", events)
    app.route("GET", r"/api/admin/events", events)
    app.route("GET", r"/api/admin/photographer-ranking", ranking)
    app.route("POST", r"/api/admin/app/events/([a-z0-9-]+)/photos", publish)
    app.route("POST", r"/api/ingest/external", ingest)
